package com.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class MobileUpdaterTest {
    @Test public void safeRefusesPathsOutsideTheRoot() {
        File root = new File("target/root");
        for (String path : new String[] {"../x", "/x", "a//b"})
            assertThrows(path, IOException.class, () -> MobileUpdater.safe(root, path));
    }

    @Test public void digestAcceptsOnly64HexDigits() throws Exception {
        String upper = "AB".repeat(32);
        assertEquals("ab".repeat(32), MobileUpdater.digest(upper));
        assertThrows(IOException.class, () -> MobileUpdater.digest("ab".repeat(31)));
        assertThrows(IOException.class, () -> MobileUpdater.digest("zz".repeat(32)));
    }
}
