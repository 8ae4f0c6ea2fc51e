package com.cymeria.fedme.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standins.OwmStandIn;
import standins.WebApiStandIn;

/** Starts the stand-ins on the settings' ports and waits on the main looper for Volley and AsyncTask answers. */
public abstract class AppTestSupport {

	@Before
	public void startStandIns() throws Exception {
		// Started before each test and stopped after it, so no test sees another's server state.
		WebApiStandIn.start(WebApiStandIn.PORT);
		OwmStandIn.start(OwmStandIn.PORT);
	}

	@After
	public void stopStandIns() {
		WebApiStandIn.stop();
		OwmStandIn.stop();
	}

	protected static MainApp app() {
		return (MainApp) RuntimeEnvironment.getApplication();
	}

	/** Lets the screen settle, as a user pauses between two actions. */
	protected static void settle() {
		// Real time with the looper running throughout; the condition is always false until the
		// time is up.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds; fails after twenty seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Advances the paused looper's clock by 20 ms, running posted and delayed tasks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The looper runs at least once even when the condition already holds.
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				// A real sleep lets network and background threads finish and post their results.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
