package com.dalsatra.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.Locale;

/**
 * Shows the update's progress, runs the update on a worker thread, then starts the game session
 * and finishes when the game asks to exit.
 */
public final class MainActivity extends Activity {
    private TextView status;
    private Thread worker;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        status = new TextView(this);
        setContentView(status);
        File data = getFilesDir(), work = new File(getCacheDir(), "update");
        BundledArchive.Source bundled = BuildConfig.M2_DATA_BUNDLED ? getAssets()::open : null;
        // The system property points runs and tests at another update site.
        String manifest = System.getProperty("m2.update.manifest", BuildConfig.M2_UPDATE_MANIFEST_URL);
        worker = new Thread(() -> {
            try {
                MobileUpdater.update(new URL(manifest), data, work, bundled, this::show);
            } catch (Exception e) {
                show(e.getMessage() != null ? e.getMessage() : e.toString(), 0, 0);
                return;
            }
            GameEngine.start(data);
            // The worker goes on as the session's exit monitor.
            new GameExitMonitor(new GameExitMonitor.State() {
                @Override public boolean isCurrentSession() { return !isDestroyed(); }
                @Override public boolean wasExitRequested() { return GameEngine.exitRequested(); }
                @Override public void dispatchExit() { runOnUiThread(MainActivity.this::finish); }
            }).run();
        });
        worker.start();
    }

    // The percent is shown only when the total is known.
    private void show(String message, long done, long total) {
        String text = total > 0 ? String.format(Locale.ROOT, "%s %d%%", message, done * 100 / total) : message;
        runOnUiThread(() -> status.setText(text));
    }

    @Override protected void onDestroy() {
        worker.interrupt();
        super.onDestroy();
    }
}
