/*
 * Tests ZipResources against a local update site and an HTTPS Drive endpoint. In start, the site
 * publishes three files, all in the packed container. Each test then calls ensure with the
 * container spec from that manifest. The tests cover a fresh install with extraction, resuming a
 * partial container download, and rejecting an index whose contents fail their own check while its
 * hash still matches the spec.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipResourcesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final MobileUpdater.Progress progress = (message, done, total) -> { };
    private final Map<String, byte[]> packed = new LinkedHashMap<>();
    private DriveStandIn drive;
    private UpdateSite site;
    private File data, work;
    private JSONObject manifest, spec;
    private URL url;

    @Before public void start() throws Exception {
        drive = new DriveStandIn(temp.newFolder("drive"));
        site = new UpdateSite(temp.newFolder("site"), drive);
        data = temp.newFolder("data");
        work = temp.newFolder("work");
        // Seeded random bytes are identical on each run and barely compress, while the repeated
        // text shrinks under deflate, so the two maps files cover both container codecs.
        byte[] noise = new byte[5000];
        new Random(1).nextBytes(noise);
        packed.put("maps/stored.dds", noise);
        packed.put("maps/deflated.tga", "texture ".repeat(1000).getBytes("UTF-8"));
        packed.put("readme.txt", "not eligible".getBytes("UTF-8"));
        manifest = site.publish("r1", Map.of(), Map.of(), packed);
        spec = manifest.getJSONObject("zipResources");
        url = site.url("manifest.json");
    }

    @After public void stop() throws IOException {
        site.close();
        drive.close();
    }

    /**
     * readme.txt sits in the container like the other two files, yet the test expects it to be
     * supplied without counting as packed.
     */
    @Test public void ensureInstallsAndExtractsContainer() throws Exception {
        ZipResources.ensure(data, spec, work, url, progress);
        assertTrue(new File(data, ".m2zip/installed.json").isFile());
        ZipResources zip = ZipResources.open(data);
        Map<String, MobileUpdater.Entry> entries = MobileUpdater.parse(manifest, data).files;
        for (String path : new String[] {"maps/stored.dds", "maps/deflated.tga"}) {
            File target = new File(work, path);
            zip.extract(entries.get(path), target);
            assertArrayEquals(path, packed.get(path), Files.readAllBytes(target.toPath()));
            assertTrue(zip.packed(entries.get(path)));
        }
        assertTrue(zip.supplies(entries.get("readme.txt")));
        assertFalse(zip.packed(entries.get("readme.txt")));
    }

    @Test public void ensureResumesPartialContainer() throws Exception {
        byte[] container = Files.readAllBytes(new File(drive.folder, spec.getString("driveFileId")).toPath());
        File root = new File(data, ".m2zip");
        root.mkdirs();
        // Leaves the first 100 container bytes in a .part file beside the name under which the
        // finished container is checked.
        Files.write(new File(root, spec.getString("containerSha256") + ".dza.part").toPath(), Arrays.copyOf(container, 100));
        ZipResources.ensure(data, spec, work, url, progress);
        // The Drive endpoint counts only body bytes, so length minus 100 shows that the rest was
        // fetched with a Range request.
        assertEquals(container.length - 100, drive.sent.get());
        assertArrayEquals(container, Files.readAllBytes(new File(root, spec.getString("containerSha256") + ".dza").toPath()));
    }

    @Test public void refusesIndexWithFlippedByte() throws Exception {
        byte[] index = Files.readAllBytes(new File(site.folder, "index.bin").toPath());
        // The last index byte lies in the name table, which the site's CRC at header offset 68
        // covers.
        index[index.length - 1] ^= 1;
        // Updates indexSha256 to the altered bytes, so the failure must come from checking the
        // index contents.
        spec.put("indexSha256", site.write("index.bin", index));
        IOException error = assertThrows(IOException.class, () -> ZipResources.ensure(data, spec, work, url, progress));
        assertEquals("Indice de dados corrompido", error.getMessage());
    }
}
