package com.cymeria.fedme.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standins.OwmStandIn;
import standins.WebApiStandIn;

/** Starts the stand-ins on the settings' ports and waits on the main looper for Volley and AsyncTask answers. */
public abstract class AppTestSupport {

	@Before
	public void startStandIns() throws Exception {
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

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
