/*
 * Tests MobileUpdater against an UpdateSite with no drive attached. The tests cover path checks,
 * the hash format, cleanup after a failed download, a second update that fetches only what changed
 * and prunes obsolete files, and bundled assets that are unpacked once per data version.
 * site.served lists the names the site returned, which is how the tests count fetches.
 */
package com.dalsatra.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileUpdaterTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final MobileUpdater.Progress progress = (message, done, total) -> { };
    private UpdateSite site;
    private File data, work;
    private URL url;

    @Before public void start() throws Exception {
        site = new UpdateSite(temp.newFolder("site"), null);
        data = temp.newFolder("data");
        work = temp.newFolder("work");
        url = site.url("manifest.json");
    }

    @After public void stop() {
        site.close();
    }

    @Test public void safeRefusesPathsOutsideTheRoot() {
        // "../x" fails the ".." name check, "/x" is absolute, and "a//b" has an empty name between
        // its slashes. Each one throws in validatePath before any file is resolved.
        for (String path : new String[] {"../x", "/x", "a//b"})
            assertThrows(path, IOException.class, () -> MobileUpdater.safe(data, path));
    }

    @Test public void digestAcceptsOnly64HexDigits() throws Exception {
        // Upper-case digits are accepted and lowered. 62 digits fail the length check, and "z" is
        // not a hex digit.
        assertEquals("ab".repeat(32), MobileUpdater.digest("AB".repeat(32)));
        assertThrows(IOException.class, () -> MobileUpdater.digest("ab".repeat(31)));
        assertThrows(IOException.class, () -> MobileUpdater.digest("zz".repeat(32)));
    }

    @Test public void downloadRefusesWrongHashAndLeavesNoFile() throws Exception {
        site.write("file.bin", "body".getBytes(UTF_8));
        // The size 4 equals the body's length, so the hash comparison is what throws. download's
        // catch then deletes its .part temp file, leaving work empty.
        assertThrows(IOException.class, () -> MobileUpdater.download(url, "file.bin", "00".repeat(32), 4, work, progress));
        assertEquals(0, work.list().length);
    }

    @Test public void secondUpdateFetchesOnlyTheChangedFileAndPrunesObsolete() throws Exception {
        Map<String, byte[]> loose = new LinkedHashMap<>();
        loose.put("a.txt", "one".getBytes(UTF_8));
        loose.put("b.txt", "two".getBytes(UTF_8));
        loose.put("old.txt", "old".getBytes(UTF_8));
        site.publish("r1", loose, Map.of(), Map.of());
        // The first update downloads a.txt, b.txt and old.txt and records each hash and verified
        // mtime in .m2verified.json.
        MobileUpdater.update(url, data, work, null, progress);
        // The obsolete row for old.txt is built from its contents as they are removed from loose,
        // so revision r2 no longer lists the file.
        JSONArray obsolete = UpdateSite.rows(Map.of("old.txt", loose.remove("old.txt")));
        loose.put("b.txt", "changed".getBytes(UTF_8));
        JSONObject manifest = site.publish("r2", loose, Map.of(), Map.of());
        site.write("manifest.json", manifest.put("obsolete", obsolete).toString().getBytes(UTF_8));
        // Clearing served leaves only the second update's fetches to compare.
        site.served.clear();
        MobileUpdater.update(url, data, work, null, progress);
        // a.txt keeps its size and recorded mtime, so it is neither hashed nor fetched. Only the
        // manifest and the changed b.txt are served.
        assertEquals(List.of("manifest.json", "b.txt"), site.served);
        assertArrayEquals(loose.get("b.txt"), Files.readAllBytes(new File(data, "b.txt").toPath()));
        assertFalse(new File(data, "old.txt").exists());
        // a.txt is still one of the manifest's files, so naming it as obsolete makes the third
        // update refuse to clean it up.
        manifest.put("obsolete", UpdateSite.rows(Map.of("a.txt", loose.get("a.txt"))));
        site.write("manifest.json", manifest.toString().getBytes(UTF_8));
        IOException error = assertThrows(IOException.class, () -> MobileUpdater.update(url, data, work, null, progress));
        assertEquals("Limpeza de recurso ativo recusada", error.getMessage());
    }

    @Test public void bundledDataIsUnpackedOncePerVersion() throws Exception {
        Map<String, byte[]> files = Map.of("locale/a.txt", "alpha".getBytes(UTF_8), "b.txt", "beta".getBytes(UTF_8));
        File assets = temp.newFolder("assets");
        // The test zip is split at its midpoint into two asset parts. m2data.json carries the
        // zip's size and sha256, the two part lengths under "parts" (which feed BundledArchive)
        // and the file rows under "files" (which feed parse).
        byte[] zip = UpdateSite.zip(files);
        int half = zip.length / 2;
        Files.write(new File(assets, "m2data.000.part").toPath(), Arrays.copyOf(zip, half));
        Files.write(new File(assets, "m2data.001.part").toPath(), Arrays.copyOfRange(zip, half, zip.length));
        Files.write(new File(assets, "m2data.json").toPath(), new JSONObject().put("size", zip.length)
                .put("sha256", UpdateSite.sha(zip)).put("parts", new JSONArray().put(half).put(zip.length - half))
                .put("files", UpdateSite.rows(files)).toString().getBytes(UTF_8));
        List<String> opened = new ArrayList<>();
        // The source records each asset name it opens, so the second run can show that no asset
        // was read.
        BundledArchive.Source source = name -> {
            opened.add(name);
            return new FileInputStream(new File(assets, name));
        };
        // The site serves the files too; only the manifest may be fetched from it.
        site.publish("r1", files, Map.of(), Map.of());
        MobileUpdater.update(url, data, work, source, progress);
        // With a bundled source, update skips the Drive bootstrap. The extracted files already
        // match their size and hash, so the manifest is the only thing the site serves.
        assertEquals(List.of("manifest.json"), site.served);
        assertArrayEquals(files.get("locale/a.txt"), Files.readAllBytes(new File(data, "locale/a.txt").toPath()));
        // This record in work is what the next run compares with BuildConfig.M2_DATA_VERSION.
        assertEquals(BuildConfig.M2_DATA_VERSION, MobileUpdater.json(new File(work, "bundled-data.json")).getInt("version"));
        opened.clear();
        MobileUpdater.update(url, data, work, source, progress);
        // The version now matches, so neither m2data.json nor any part is opened again.
        assertEquals(List.of(), opened);
    }
}
