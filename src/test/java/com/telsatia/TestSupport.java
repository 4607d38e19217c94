/*
 * Polls a condition until it holds, failing after about ten seconds. Between checks it advances
 * the Robolectric main looper's clock by 10 ms, which runs delayed posts, and sleeps 10 ms of real
 * time so worker threads can finish and post back.
 */
package com.telsatia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper, delayed posts included, until a condition holds, for results that
 * workers post to it.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				// idleFor only runs main-looper tasks, so this real sleep is what gives worker
				// threads time to progress.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
