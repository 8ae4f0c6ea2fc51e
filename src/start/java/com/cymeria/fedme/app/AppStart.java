/*
 * Starts WebApiStandIn and OwmStandIn on their PORT constants before the launcher activity is
 * built, so the requests it makes at startup get answers. The finally block stops both even when
 * the run fails. The launcher is found from the manifest, and the view tree is drawn to a file and
 * printed.
 */
package com.cymeria.fedme.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standins.OwmStandIn;
import standins.WebApiStandIn;

/**
 * The start: the host's part of what a phone does. Robolectric creates MainApp from the manifest, then the launcher
 * activity is started from the manifest's launcher intent; the screen is written to target/home.png and its texts
 * are printed. Run with: mvn -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebApiStandIn.start(WebApiStandIn.PORT);
		OwmStandIn.start(OwmStandIn.PORT);
		try {
			MainApp app = (MainApp) RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// asSubclass throws if the launcher class named in the manifest is not an Activity.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// Runs 100 rounds of idle plus a 20 ms sleep, about two seconds, so answers from
			// background threads are posted to and handled on the main looper.
			for (int i = 0; i < 100; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View root = activity.getWindow().getDecorView();
			// The decor view needs a size here, because createBitmap throws for a width or height
			// of zero.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The path is relative to the working directory, so the target folder must already
			// exist.
			try (FileOutputStream out = new FileOutputStream("target/home.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen " + launcher.getSimpleName() + " (picture: target/home.png):");
			print(root);
		} finally {
			WebApiStandIn.stop();
			OwmStandIn.stop();
		}
	}

	/**
	 * Walks the tree depth-first; an INVISIBLE or GONE view is skipped together with all its
	 * children, and TextViews with empty text print nothing.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
