package com.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MobileUpdaterTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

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

    @Test public void downloadRefusesWrongHashAndLeavesNoFile() throws Exception {
        try (UpdateSite site = new UpdateSite(temp.newFolder("site"), null)) {
            site.write("file.bin", "body".getBytes("UTF-8"));
            File work = temp.newFolder("work");
            assertThrows(IOException.class, () -> MobileUpdater.download(site.url(""), "file.bin", "00".repeat(32), 4, work,
                    (message, done, total) -> { }));
            assertEquals(0, work.list().length);
        }
    }
}
