package com.dalsatra.client;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the native rename behind android.system.Os.rename, which Robolectric otherwise
 * turns into a no-op: it moves the file in one step on the host's file system. It extends
 * Robolectric's own shadow of the class, whose stat and mkdir it would otherwise displace.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxRenameShadow extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.EIO);
        }
    }
}
