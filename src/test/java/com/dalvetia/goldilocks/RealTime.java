package com.dalvetia.goldilocks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets a screen test wait for the app's background work (links, servers, tasks): real time and the
 * main looper's clock run together, so timers, delayed posts and sockets all progress.
 */
public final class RealTime {
    private RealTime() {
    }

    /** Runs the main looper for this long, in real time. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        for (long t = 0; t < timeoutMs && !condition.getAsBoolean(); t += 50) {
            idle(50);
        }
        assertTrue("timed out waiting for: " + what, condition.getAsBoolean());
    }
}
