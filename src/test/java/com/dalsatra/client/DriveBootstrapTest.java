/*
 * Tests DriveBootstrap.install against an UpdateSite built with a DriveStandIn. It checks three
 * things: only the entries left in the local map are written, and a completion record in work
 * stops a second run from reaching the drive; an archive holding a file that its own bootstrap
 * manifest does not list is refused; and allowed rejects URLs whose scheme, host or port differ
 * from the accepted ones.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveBootstrapTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final MobileUpdater.Progress progress = (message, done, total) -> { };
    private final Map<String, byte[]> archived = new LinkedHashMap<>();
    private DriveStandIn drive;
    private UpdateSite site;
    private File data, work;

    /**
     * Each test gets fresh drive, site, data and work folders and two archived files, one of them
     * inside a subfolder.
     */
    @Before public void start() throws Exception {
        drive = new DriveStandIn(temp.newFolder("drive"));
        site = new UpdateSite(temp.newFolder("site"), drive);
        data = temp.newFolder("data");
        work = temp.newFolder("work");
        archived.put("a/one.txt", "one".getBytes("UTF-8"));
        archived.put("two.txt", "two".getBytes("UTF-8"));
    }

    @After public void stop() throws IOException {
        site.close();
        drive.close();
    }

    @Test public void installWritesWantedFilesOnce() throws Exception {
        // The maps passed to publish are loose, archived and packed, so here both files exist only
        // in the bootstrap archive.
        JSONObject manifest = site.publish("r1", Map.of(), archived, Map.of());
        Map<String, MobileUpdater.Entry> local = MobileUpdater.parse(manifest, data).files;
        local.remove("two.txt");
        DriveBootstrap.install(manifest, site.url("manifest.json"), local, data, work, progress);
        assertArrayEquals(archived.get("a/one.txt"), Files.readAllBytes(new File(data, "a/one.txt").toPath()));
        assertFalse(new File(data, "two.txt").exists());
        assertEquals("r1", MobileUpdater.json(new File(work, "drive-bootstrap-complete.json")).getString("revision"));
        // The drive's request count is taken before the second call. An unchanged count shows that
        // the "r1" completion record made install return without fetching anything.
        int requests = drive.requests.get();
        DriveBootstrap.install(manifest, site.url("manifest.json"), local, data, work, progress);
        assertEquals(requests, drive.requests.get());
    }

    @Test public void refusesArchiveFileMissingFromItsManifest() throws Exception {
        JSONObject manifest = site.publish("r1", Map.of(), archived, Map.of());
        archived.remove("two.txt");
        // The new bootstrap manifest lists only a/one.txt while the archive still holds two.txt.
        // The value site.write returns becomes manifestSha256, so the manifest itself is accepted
        // and the extra archive entry is what fails.
        manifest.getJSONObject("driveBootstrap").put("manifestSha256", site.write("bootstrap.json",
                new JSONObject().put("files", UpdateSite.rows(archived)).toString().getBytes("UTF-8")));
        IOException error = assertThrows(IOException.class, () -> DriveBootstrap.install(manifest,
                site.url("manifest.json"), MobileUpdater.parse(manifest, data).files, data, work, progress));
        assertEquals("Arquivo inesperado ou duplicado no pacote do Drive", error.getMessage());
    }

    @Test public void allowedRefusesOtherSchemesHostsAndPorts() {
        // Each URL differs from the accepted form in one way: plain http, a host that only begins
        // with the allowed name, or the explicit port 8443.
        for (String url : new String[] {"http://drive.google.com/x", "https://drive.google.com.example.com/x",
                "https://drive.google.com:8443/x"})
            assertThrows(url, IOException.class, () -> DriveBootstrap.allowed(new URL(url)));
    }
}
