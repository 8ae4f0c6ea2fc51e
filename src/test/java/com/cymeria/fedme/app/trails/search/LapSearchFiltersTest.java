/*
 * Tests the lap search screen with helpers from LapSearchTestSupport. The search panel's controls
 * filter the list and reset to their defaults, the panel can be shown at start, and the menu
 * switches between installed and all laps. Itineraries and aspects fill the panel from the
 * network, so the tests wait on the child counts of their groups. Offline, only installed laps are
 * listed.
 */
package com.cymeria.fedme.app.trails.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymeria.fedme.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LapSearchFiltersTest extends LapSearchTestSupport {

	@Test
	public void panelFiltersSearchAndReset() {
		LapSearchActivity a = open();
		a.findViewById(R.id.navBarListButton).performClick();
		a.findViewById(R.id.navBarSearchButton).performClick();
		// The panel's views are waited for before use, since it comes up after the button tap.
		waitFor(() -> a.findViewById(R.id.radioGroupItinerarioSendero) != null);
		RadioGroup itis = a.findViewById(R.id.radioGroupItinerarioSendero);
		LinearLayout aspectos = a.findViewById(R.id.layoutAspectosInteres);
		// Two itineraries and six aspects must have arrived before any filter is set.
		waitFor(() -> itis.getChildCount() == 2 && aspectos.getChildCount() == 6);
		assertEquals("Circular", ((RadioButton) itis.getChildAt(1)).getText().toString());
		assertEquals("Para hacer con niños", ((CheckBox) aspectos.getChildAt(5)).getText().toString());

		((EditText) a.findViewById(R.id.tbSearchText)).setText("sl-");
		((SeekBar) a.findViewById(R.id.seekBarLongitud)).setProgress(5);
		((SeekBar) a.findViewById(R.id.seekBarDesnivelPos)).setProgress(280);
		((SeekBar) a.findViewById(R.id.seekBarDesnivelNeg)).setProgress(300);
		((SeekBar) a.findViewById(R.id.seekBarTiempoEstimado)).setProgress(2);
		// Every filter set here applies at once; together they leave only lap 1219.
		itis.getChildAt(1).performClick();
		aspectos.getChildAt(5).performClick();
		a.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> Collections.singletonList("1219").equals(ids(a)));

		// Reopens the panel to reach its reset button.
		a.findViewById(R.id.navBarSearchButton).performClick();
		a.findViewById(R.id.btnReset).performClick();
		assertEquals("", ((EditText) a.findViewById(R.id.tbSearchText)).getText().toString());
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekBarLongitud)).getProgress());
		// The length label follows its seek bar back to 0.
		assertEquals("0 Kms.", ((TextView) a.findViewById(R.id.lblLongitudSel)).getText().toString());
		assertFalse(((RadioButton) itis.getChildAt(1)).isChecked());
		// Reset unchecks the group but keeps its buttons, so an itinerary can be chosen again.
		itis.getChildAt(1).performClick();
		assertTrue(((RadioButton) itis.getChildAt(1)).isChecked());
		assertFalse(((CheckBox) aspectos.getChildAt(5)).isChecked());
		a.findViewById(R.id.btnSearch).performClick();
		// With only the second itinerary checked, eight laps match.
		waitFor(() -> Arrays.asList("1212", "1215", "1216", "1219", "1221", "1222", "1223", "1225").equals(ids(a)));
	}

	@Test
	public void openedWithThePanelItShowsAndLeavingBeforeItsListsComeIsHarmless() {
		// The latch holds back the network answers until the test counts it down.
		CountDownLatch slow = slowNetwork();
		Intent i = new Intent(app(), LapSearchActivity.class).putExtra(LapSearchActivity.PARAM_KEY_SHOW_SEARCH_PANEL_ON_OPEN, true);
		ActivityController<LapSearchActivity> c = Robolectric.buildActivity(LapSearchActivity.class, i).setup();
		LapSearchActivity a = c.get();
		// With the extra set, the panel shows at once, while the list container and map button
		// stay hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchPanel).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.mainFragmentContainer).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.navBarMapButton).getVisibility());
		assertEquals("Búsqueda", ((TextView) a.findViewById(R.id.navBarSubtitle)).getText().toString());
		RadioGroup itis = a.findViewById(R.id.radioGroupItinerarioSendero);
		LinearLayout aspectos = a.findViewById(R.id.layoutAspectosInteres);
		// the user leaves before the itineraries and aspects come
		c.pause().stop().destroy();
		slow.countDown();
		waitFor(() -> itis.getChildCount() == 2 && aspectos.getChildCount() == 6);
	}

	@Test
	public void installedAndAllFromMenuAndOfflineOnlyInstalled() {
		install("1212");
		LapSearchActivity a = open();
		a.findViewById(R.id.navBarListButton).performClick();
		// The full list has 20 laps; the installed entry narrows it to 1212.
		waitFor(() -> ids(a) != null && ids(a).size() == 20);
		menu(a, R.id.installed_trails);
		waitFor(() -> Arrays.asList("1212").equals(ids(a)));
		assertEquals("Instalados", ((TextView) a.findViewById(R.id.navBarSubtitle)).getText().toString());
		menu(a, R.id.all_trails);
		waitFor(() -> ids(a) != null && ids(a).size() == 20);
		assertEquals("Todos", ((TextView) a.findViewById(R.id.navBarSubtitle)).getText().toString());

		// a phone with no mobile radio, on Wi-Fi: all trails still
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null mobile info stands for a phone without a mobile radio; with Wi-Fi connected, the
		// screen must not treat the device as offline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LapSearchActivity wifi = open();
		wifi.findViewById(R.id.navBarListButton).performClick();
		waitFor(() -> ids(wifi) != null && ids(wifi).size() == 20);

		// Offline, the list falls back to installed laps only.
		networkOff();
		LapSearchActivity off = open();
		off.findViewById(R.id.navBarListButton).performClick();
		waitFor(() -> Arrays.asList("1212").equals(ids(off)));
	}
}
