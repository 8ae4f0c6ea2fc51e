/*
 * Drives the lap search screen in list mode under Robolectric, using the helpers in
 * LapSearchTestSupport and the WebApiStandIn.failing switch. The first test installs a lap and
 * pages the list from 20 to 25 rows by selecting its last row. It then checks that each row shows
 * either the uninstall or the download button, and that each button starts the matching activity
 * with the lap id. Finally it checks that a recycled row ignores a late answer for its previous
 * lap. The second test searches by text and radius around a simulated GPS position, then with a
 * text that matches nothing, then with the server failing.
 */
package com.cymeria.fedme.app.trails.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.trails.install_uninstall.LapDownloadActivity;
import com.cymeria.fedme.app.trails.install_uninstall.LapUninstallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class LapSearchListTest extends LapSearchTestSupport {

	@Test
	public void listPagesWithInstallOrUninstallPerRow() throws InterruptedException {
		// Installing before the screen opens means lap 1212 is already installed when the list
		// builds its rows.
		install("1212");
		LapSearchActivity a = open();
		a.findViewById(R.id.navBarListButton).performClick();
		// ids returns null until the adapter exists, so the null check guards the size call; the
		// first page holds 20 laps.
		waitFor(() -> ids(a) != null && ids(a).size() == 20);
		ListView list = a.findViewById(R.id.listViewRoutes);
		// Selecting row 19, the last row of the first page, leads to 5 more laps, 25 in all, with
		// 1225 as the last.
		list.setSelection(19);
		waitFor(() -> ids(a).size() == 25);
		assertEquals("1225", ids(a).get(24));

		// getView with a null convertView builds fresh rows: one for the installed lap and row 0
		// for a lap that is not installed. Their buttons are not set at once, so the test waits
		// for the visibility instead of reading it straight away.
		View installed = list.getAdapter().getView(ids(a).indexOf("1212"), null, list);
		View other = list.getAdapter().getView(0, null, list);
		waitFor(() -> installed.findViewById(R.id.btnDelete).getVisibility() == View.VISIBLE
				&& other.findViewById(R.id.btnDownload).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, installed.findViewById(R.id.btnDownload).getVisibility());
		assertEquals(View.INVISIBLE, other.findViewById(R.id.btnDelete).getVisibility());
		// The third row line stays hidden in this plain listing; the radius search in the second
		// test makes it visible with a distance.
		assertEquals(View.GONE, other.findViewById(R.id.fila3).getVisibility());

		// Delete and download use different extra keys for the id, and row 0 holds lap 1201.
		installed.findViewById(R.id.btnDelete).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LapUninstallActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1212", i.getStringExtra("param_key_id_trail_to_uninstall"));
		other.findViewById(R.id.btnDownload).performClick();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(LapDownloadActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1201", i.getStringExtra("param_key_id_lap_to_download"));

		// the installed lap's row reused at once for another lap: the first lap's late answer
		// leaves the row alone, the row's own lap sets its button
		View reused = list.getAdapter().getView(ids(a).indexOf("1212"), null, list);
		// Passing reused as convertView rebinds the view built for 1212 to row 0, lap 1201, while
		// the installed-state answer for 1212 may still be pending.
		list.getAdapter().getView(0, reused, list);
		// The loop runs the main looper one task at a time and asserts after each that delete is
		// not visible. A late answer for 1212 applied to the rebound row fails at once. The loop
		// ends when download shows for 1201, or fails after 20 seconds.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		while (reused.findViewById(R.id.btnDownload).getVisibility() != View.VISIBLE) {
			assertNotEquals(View.VISIBLE, reused.findViewById(R.id.btnDelete).getVisibility());
			assertTrue(System.currentTimeMillis() < end);
			// An idle looper means the answer is still on another thread, so the loop sleeps
			// briefly instead of spinning.
			if (main.isIdle()) Thread.sleep(5);
			else main.runOneTask();
		}
	}

	@Test
	public void searchNearYouShowsDistanceThenNoItemsThenError() {
		// The controller is kept so the activity can be paused and resumed in the middle of the
		// search.
		ActivityController<LapSearchActivity> c = openController();
		LapSearchActivity a = c.get();
		a.findViewById(R.id.navBarListButton).performClick();
		// Waiting for the first page means the search below replaces an existing list.
		waitFor(() -> ids(a) != null);
		a.findViewById(R.id.navBarSearchButton).performClick();
		waitFor(() -> a.findViewById(R.id.btnSearch) != null);
		((TextView) a.findViewById(R.id.tbSearchText)).setText("valdeosos");
		a.findViewById(R.id.checkBoxEnableRadioFilter).performClick();
		((android.widget.SeekBar) a.findViewById(R.id.seekBarRadio)).setProgress(3);
		a.findViewById(R.id.btnSearch).performClick();
		c.pause().resume(); // left and back before the fix: the search still waits for it
		// The GPS position comes only after the resume, so the radius search has to be still
		// waiting and must use this position.
		locate(40.30, -5.68);
		// The answer order is 1212, 1201, 1218, so row 1 read below is lap 1201.
		waitFor(() -> Arrays.asList("1212", "1201", "1218").equals(ids(a)));
		ListView list = a.findViewById(R.id.listViewRoutes);
		View fila = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, fila.findViewById(R.id.fila3).getVisibility());
		// The distance has one decimal with a comma as the separator.
		assertEquals("A 1,3 km de distancia", ((TextView) fila.findViewById(R.id.lblDistance)).getText().toString());

		a.findViewById(R.id.navBarSearchButton).performClick();
		// A second click unticks the radius filter, so only the text zzzz filters, and it matches
		// nothing.
		a.findViewById(R.id.checkBoxEnableRadioFilter).performClick();
		((TextView) a.findViewById(R.id.tbSearchText)).setText("zzzz");
		a.findViewById(R.id.btnSearch).performClick();
		// An empty answer shows panelNoHayElementos and leaves an adapter with zero laps rather
		// than null.
		waitFor(() -> a.findViewById(R.id.panelNoHayElementos).getVisibility() == View.VISIBLE);
		assertEquals(0, ids(a).size());

		// The flag is static; serverBack in the support class clears it after each test. This
		// search reuses the last text.
		WebApiStandIn.failing = true;
		a.findViewById(R.id.navBarSearchButton).performClick();
		a.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> a.findViewById(R.id.panelError).getVisibility() == View.VISIBLE);
		// The empty-list panel from the previous search is hidden again when the error panel
		// shows.
		assertEquals(View.GONE, a.findViewById(R.id.panelNoHayElementos).getVisibility());
	}
}
