/*
 * Walks the folder named by the site property and publishes its files on an UpdateSite with a
 * DriveStandIn. Eligible lower-case paths go into the packed container and the rest into the
 * bootstrap archive. It then runs MainActivity, prints each status text and every file placed in
 * the data folder, and requests exit once the game has started, waiting for the activity to
 * finish.
 */
package com.dalsatra.client;

import android.text.Editable;
import android.text.TextWatcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see the README), kept out of the test run by its name: publishes the folder
 * named by -Dsite on the stand-ins, its eligible files in the container and the others in the
 * bootstrap archive, then runs MainActivity until the player quits.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test public void start() throws Exception {
        // Without -Dsite, getProperty returns null and the File constructor throws
        // NullPointerException.
        Path folder = new File(System.getProperty("site")).toPath();
        Map<String, byte[]> packed = new TreeMap<>(), archived = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Paths use '/' on every platform, because manifest paths are split and checked on
                // '/'.
                String path = folder.relativize(file).toString().replace(File.separatorChar, '/');
                // An eligible path with any upper-case letter still goes to the archive. The
                // TreeMaps keep both maps sorted by path.
                boolean eligible = ZipResources.eligible(path) && path.equals(path.toLowerCase(Locale.ROOT));
                (eligible ? packed : archived).put(path, Files.readAllBytes(file));
            }
        }
        try (DriveStandIn drive = new DriveStandIn(temp.newFolder("drive"));
             UpdateSite site = new UpdateSite(temp.newFolder("site"), drive)) {
            // Revision "1" has no loose files, so every file arrives through the container or the
            // bootstrap archive.
            site.publish("1", Map.of(), archived, packed);
            System.setProperty("m2.update.manifest", site.url("manifest.json").toString());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            // Each status change is echoed to standard output, so progress can be followed from
            // the command line.
            MainActivityTest.status(activity).addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable text) { System.out.println(text); }
            });
            MainActivityTest.await(() -> GameEngine.started != null);
            // started holds the folder MainActivity passed to GameEngine.start, which is its
            // getFilesDir.
            Path data = GameEngine.started.toPath();
            try (Stream<Path> paths = Files.walk(data)) {
                paths.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + data.relativize(file)));
            }
            System.out.println("Jogo iniciado");
            // The exit request lets the monitor post finish, and await idles the main looper until
            // that runs.
            GameEngine.requestExit();
            MainActivityTest.await(activity::isFinishing);
            System.out.println("Atividade encerrada");
        }
    }
}
