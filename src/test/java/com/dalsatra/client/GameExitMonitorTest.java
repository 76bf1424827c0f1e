/*
 * Drives GameExitMonitor through a FakeState whose flags the tests set by hand and which counts
 * dispatchExit calls.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameExitMonitorTest {
    static final class FakeState implements GameExitMonitor.State {
        boolean current = true, exit;
        int dispatched;
        @Override public boolean isCurrentSession() { return current; }
        @Override public boolean wasExitRequested() { return exit; }
        @Override public void dispatchExit() { dispatched++; }
    }

    @Test public void dispatchesExitOnce() {
        FakeState state = new FakeState();
        GameExitMonitor monitor = new GameExitMonitor(state);
        // poll returns true while no exit is requested. Once exit is set it dispatches and returns
        // false, and a further poll does not dispatch again, so the count stays at 1.
        assertTrue(monitor.poll());
        state.exit = true;
        assertFalse(monitor.poll());
        assertFalse(monitor.poll());
        assertEquals(1, state.dispatched);
    }

    @Test public void stopsWithoutDispatchWhenSessionEnds() {
        FakeState state = new FakeState();
        state.current = false;
        state.exit = true;
        // run returns at once for a session that is no longer current, even though exit was
        // requested.
        new GameExitMonitor(state).run();
        assertEquals(0, state.dispatched);
    }
}
