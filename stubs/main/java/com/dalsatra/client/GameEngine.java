package com.dalsatra.client;

import java.io.File;

/**
 * Stand-in for the native game engine, which this project doesn't hold. It draws nothing: start()
 * only opens a session on the data folder, and requestExit() is what the engine does when the
 * player quits.
 */
final class GameEngine {
    // The data folder of the session that was started last, or null.
    static volatile File started;
    private static volatile boolean exit;

    static void start(File data) {
        started = data;
        exit = false;
    }

    static void requestExit() {
        exit = true;
    }

    static boolean exitRequested() {
        return exit;
    }
}
