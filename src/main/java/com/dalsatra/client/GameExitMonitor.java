/*
 * Polls a session State every 250 ms while run executes and calls dispatchExit once when an exit
 * is requested for the current session.
 */
package com.dalsatra.client;

final class GameExitMonitor implements Runnable {
    interface State {
        boolean isCurrentSession();
        boolean wasExitRequested();
        void dispatchExit();
    }

    private final State state;
    private boolean dispatched;

    GameExitMonitor(State state) {
        this.state = state;
    }

    /**
     * Returns false to stop the loop once exit has been dispatched or the session is no longer
     * current. The dispatched flag keeps dispatchExit to a single call per monitor.
     */
    boolean poll() {
        if (dispatched || !state.isCurrentSession()) return false;
        if (!state.wasExitRequested()) return true;
        dispatched = true;
        state.dispatchExit();
        return false;
    }

    @Override public void run() {
        while (poll()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException ignored) {
                return;
            }
        }
    }
}
