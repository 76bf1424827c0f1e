/*
 * Runs MainActivity under Robolectric against a local UpdateSite, with the manifest URL passed
 * through the m2.update.manifest property that onCreate reads. The first test updates from loose,
 * archived and packed files, checks that GameEngine.start gets the files folder, and checks that
 * the activity finishes only after GameEngine.requestExit. The second test points at a closed port
 * and expects the error text on screen and no game start.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Before public void reset() {
        // GameEngine.started is static and outlives each test, so it is cleared here; otherwise a
        // start from an earlier test would satisfy the await.
        GameEngine.started = null;
    }

    // Runs the main looper until the condition holds, for at most two minutes.
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 2400) throw new AssertionError("Tempo esgotado");
            // Idling the main looper runs the tasks the worker posts with runOnUiThread, such as
            // the status text and finish. Without this step, the conditions that depend on them
            // would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static TextView status(MainActivity activity) {
        // MainActivity sets a bare TextView as its content view, so that view is the only child of
        // the content frame.
        return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void startUpdatesThenRunsTheGameUntilExit() throws Exception {
        // The fixed seed 2 makes the 3000-byte texture the same on every run.
        byte[] texture = new byte[3000];
        new Random(2).nextBytes(texture);
        Map<String, byte[]> packed = Map.of("maps/field.dds", texture);
        Map<String, byte[]> archived = Map.of("locale/text.txt", "ola".getBytes("UTF-8"));
        // The space in the folder name makes update encode it as %20 in the download URL, since
        // the "+" that URLEncoder writes is replaced.
        Map<String, byte[]> loose = Map.of("only loose/config.cfg", "cfg".getBytes("UTF-8"));
        try (DriveStandIn drive = new DriveStandIn(temp.newFolder("drive"));
             UpdateSite site = new UpdateSite(temp.newFolder("site"), drive)) {
            site.publish("r1", loose, archived, packed);
            // The property overrides BuildConfig.M2_UPDATE_MANIFEST_URL and must be set before
            // create, because onCreate reads it once.
            System.setProperty("m2.update.manifest", site.url("manifest.json").toString());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            File data = activity.getFilesDir();
            // A loose copy of a packed file is pruned once the container supplies it.
            new File(data, "maps").mkdirs();
            Files.write(new File(data, "maps/field.dds").toPath(), texture);
            await(() -> GameEngine.started != null);
            assertEquals(data, GameEngine.started);
            assertArrayEquals(archived.get("locale/text.txt"), Files.readAllBytes(new File(data, "locale/text.txt").toPath()));
            assertArrayEquals(loose.get("only loose/config.cfg"), Files.readAllBytes(new File(data, "only loose/config.cfg").toPath()));
            assertFalse(new File(data, "maps/field.dds").exists());
            // The published manifest is parsed again to get the texture's entry, which the opened
            // container reports as packed.
            assertTrue(ZipResources.open(data).packed(MobileUpdater.parse(MobileUpdater.json(new File(site.folder, "manifest.json")), data).files.get("maps/field.dds")));
            // show adds a percent only when the total is positive, so this text comes from a step
            // with a known total, which ends at done * 100 / total = 100.
            assertTrue(status(activity).getText().toString().endsWith("100%"));
            // The game has started, but the activity stays open until exit is requested. The
            // monitor then posts finish, which the await below waits for.
            assertFalse(activity.isFinishing());
            GameEngine.requestExit();
            await(activity::isFinishing);
        }
    }

    @Test public void showsTheErrorAndStartsNoGameWithoutASite() throws Exception {
        int port;
        // Port 0 yields a free port that is closed again at once, so nothing listens there and the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("m2.update.manifest", "http://127.0.0.1:" + port + "/manifest.json");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        await(() -> status(activity).getText().length() > 0);
        // The worker's catch shows the exception message and returns before GameEngine.start, so
        // started stays null.
        assertTrue(status(activity).getText().toString().contains("refused"));
        assertNull(GameEngine.started);
    }
}
