/*
 * Base for the lap search tests, built on AppTestSupport, which supplies app() and waitFor. Before
 * each test both location providers are turned on, and after each test the web API failure switch
 * is cleared. Static helpers simulate the phone side: a GPS position, no network, or a request
 * queue that holds every request. Other helpers open LapSearchActivity, choose a menu item, read
 * the list's lap ids and install a lap, blocking through waitFor where the result comes later.
 */
package com.cymeria.fedme.app.trails.search;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.model.Lap;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;

import standins.WebApiStandIn;

/** Location providers on, helpers to open the search, pick from its menu, read the list and install a lap. */
abstract class LapSearchTestSupport extends AppTestSupport {

	@Before
	public void providersOn() {
		// Tests that need location off switch a provider off after this runs, as the map test does
		// with the network provider.
		shadowOf(lm()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void serverBack() {
		// The flag is static, so without this reset one test's server failure would carry into the
		// next test.
		WebApiStandIn.failing = false;
	}

	static LocationManager lm() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The phone gets a GPS fix. */
	static void locate(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		// The position goes to the listeners registered with the shadow LocationManager.
		shadowOf(lm()).simulateLocation(loc);
	}

	/** The phone loses its mobile and Wi-Fi networks. */
	static void networkOff() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int t : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// Each network type reports DISCONNECTED while its availability flag stays true, so
			// only the connection state changes.
			shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** A slow network: the web API's answers wait until the returned latch is counted down. */
	static CountDownLatch slowNetwork() {
		// A single count releases every request: after countDown, all waiting and later requests
		// pass straight through.
		final CountDownLatch slow = new CountDownLatch(1);
		// Reflection replaces the queue field of the app's Volley client with a new queue whose
		// HTTP stack waits on the latch.
		ReflectionHelpers.setField(app().volleyWPClient, "queue", Volley.newRequestQueue(app(), new HurlStack() {
			@Override
			public HttpResponse performRequest(Request<?> r, Map<String, String> headers) throws IOException, AuthFailureError {
				try {
					// An interrupt during the wait is rethrown as IOException, the exception type
					// performRequest declares.
					slow.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.performRequest(r, headers);
			}
		}));
		return slow;
	}

	static LapSearchActivity open() {
		return openController().get();
	}

	static ActivityController<LapSearchActivity> openController() {
		// The extra set to false keeps the search panel closed when the screen opens.
		Intent i = new Intent(app(), LapSearchActivity.class).putExtra(LapSearchActivity.PARAM_KEY_SHOW_SEARCH_PANEL_ON_OPEN, false);
		// setup takes the activity through create, start and resume up to a visible activity.
		return Robolectric.buildActivity(LapSearchActivity.class, i).setup();
	}

	static void menu(LapSearchActivity a, int itemId) {
		a.findViewById(R.id.navBarMenuButton).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		// The listener is called directly with the menu item, without going through the popup's
		// display.
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(itemId));
	}

	/** Ids of the laps in the list now showing, null before its first page. */
	static List<String> ids(LapSearchActivity a) {
		ListView list = a.findViewById(R.id.listViewRoutes);
		// Returns null while the list view is not inflated or has no adapter; the waits in callers
		// rely on that null.
		ListAdapter ad = list == null ? null : list.getAdapter();
		if (ad == null) return null;
		List<String> ids = new ArrayList<>();
		// Each adapter item is read as a Lap.
		for (int i = 0; i < ad.getCount(); i++) ids.add(((Lap) ad.getItem(i)).id);
		return ids;
	}

	static void install(String id) {
		final boolean[] done = {false};
		// An install error throws an AssertionError from the listener, and the success flag is
		// polled by waitFor until it is set.
		Lap.installLapAsync(id, app(), new Lap.LapInstallListener() {
			public void onLapInstall(Lap lap) { done[0] = true; }
			public void onLapInstallError(String error) { throw new AssertionError(error); }
		});
		waitFor(() -> done[0]);
	}
}
