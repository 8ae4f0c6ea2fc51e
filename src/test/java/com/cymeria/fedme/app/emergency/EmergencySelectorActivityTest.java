/*
 * Drives the emergency screen from Home's button with simulated location providers, network state
 * and location fixes. Before each test IncidentStandIn is started and emptied, and open swaps the
 * screen's Volley queue for one whose StandInStack sends incident requests to it, so each notice
 * can be counted there. A fix must reach the screen, making the SMS button visible, before any
 * notice is sent. With a phone number and a network the notice goes to the server; without a
 * number the screen offers the profile screen; without a network it prepares an SMS; with location
 * off it asks for the settings.
 */
package com.cymeria.fedme.app.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.my_profile.MyProfileActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standins.IncidentStandIn;

@RunWith(RobolectricTestRunner.class)
public class EmergencySelectorActivityTest extends AppTestSupport {

	/** Routes the incident API's address to its stand-in, as a phone's network would; nothing else. */
	static class StandInStack extends HurlStack {
		/**
		 * The rewriter replaces only the incident API's base address with the local port; any
		 * other URL passes through unchanged.
		 */
		StandInStack() {
			super(url -> url.replace("https://server.alpify.com:3005/", "http://127.0.0.1:" + IncidentStandIn.PORT + "/"));
		}
	}

	LocationManager lm;
	/**
	 * Time of the last simulated fix in milliseconds; each fix moves it forward so that the screen
	 * sees a newer fix each time.
	 */
	long fixTime = System.currentTimeMillis();

	@Before
	public void startIncidents() throws Exception {
		IncidentStandIn.start(IncidentStandIn.PORT);
		// The incidents are emptied so that the counts checked by notice start at zero in every
		// test.
		IncidentStandIn.clear();
		lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void stopIncidents() {
		IncidentStandIn.stop();
	}

	/** Robolectric's networks have no type name, which the screen reads: MOBILE and WIFI, connected or not. */
	static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// Each network is created as available and as connected or not, as requested; the type
			// name is set by reflection afterwards.
			NetworkInfo ni = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
			ReflectionHelpers.setField(ni, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, ni);
		}
	}

	void locationOn(boolean on) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	EmergencySelectorActivity open(String phone, boolean connected) {
		// A null phone leaves the preference unset, which the profile test relies on.
		if (phone != null) app().preferences.edit().putString(app().SETTING_KEY_EMERGENCY_PHONE_NUMBER, phone).commit();
		network(connected);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnAlpify).performClick();
		EmergencySelectorActivity a = Robolectric.buildActivity(EmergencySelectorActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The screen's own queue is stopped and replaced, so every request the screen sends from
		// here goes through StandInStack.
		a.queue.stop();
		a.queue = Volley.newRequestQueue(a, new StandInStack());
		return a;
	}

	void fix(EmergencySelectorActivity a) {
		fix(a, 40.4168, -3.7038);
		// The label rounds to three decimals: 40.4168 shows as 40.417 and -3.7038 as -3.704.
		assertEquals("lat:40.417; long:-3.704;", ((TextView) a.findViewById(R.id.lblCoordenadas)).getText().toString());
	}

	void fix(EmergencySelectorActivity a, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(fixTime += 2000); // a fix every two seconds: GPS asks for one a second at most
		// Elapsed time comes from the same clock in nanoseconds, so a fix 2000 ms later is
		// 2,000,000,000 ns later.
		l.setElapsedRealtimeNanos(fixTime * 1000000);
		shadowOf(lm).simulateLocation(l);
		// Waits until the screen both shows the SMS button and holds this fix's latitude, so that
		// a second fix at new coordinates is not mistaken for the first.
		waitFor(() -> a.findViewById(R.id.btnSMS).getVisibility() == View.VISIBLE && a.lastLat == lat);
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so checks made after a dismiss get null until a new
		// dialog shows.
		return d != null && d.isShowing() ? d : null;
	}

	@Test
	public void coordinatesCall112AndNoticeSent() {
		locationOn(true);
		EmergencySelectorActivity a = open("600111222", true);
		fix(a);
		a.findViewById(R.id.btn112).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:112", call.getAction() + " " + call.getDataString());

		// The first notice carries the fix's unrounded coordinates.
		notice(a, 1, "600111222 40.4168 -3.7038");
		dialog().dismiss();
		fix(a, 42.5, -0.5);
		notice(a, 2, "600111222 42.5 -0.5");
		dialog().dismiss();
		// sent, and the screen closed before the answer: nothing is shown on the closed screen
		a.findViewById(R.id.btnSMS).performClick();
		a.findViewById(R.id.btnCerrar).performClick();
		// Waits for the third incident to arrive; settle then lets the answer be handled before
		// the check that no dialog appeared.
		waitFor(() -> IncidentStandIn.incidents().size() == 3);
		settle();
		assertNull(dialog());
	}

	/** Sends the notice from the screen: the stand-in gets it (phone, lat, long) and the screen says so. */
	void notice(EmergencySelectorActivity a, int count, String phoneLatLong) {
		a.findViewById(R.id.btnSMS).performClick();
		waitFor(() -> dialog() != null);
		// The dialog shows only once the server has the incident, so the count and the last entry
		// can be checked right away.
		assertEquals(count, IncidentStandIn.incidents().size());
		Map<String, String> sent = IncidentStandIn.incidents().get(count - 1);
		assertEquals(phoneLatLong, sent.get("phone") + " " + sent.get("lat") + " " + sent.get("long"));
		assertEquals("Su aviso se ha enviado correctamente:\nHa indicado que su número es\ntfn: 600111222", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void withoutPhoneOffersMyProfile() {
		locationOn(true);
		EmergencySelectorActivity a = open(null, true);
		fix(a);
		a.findViewById(R.id.btnSMS).performClick();
		// Without a stored phone, the error dialog is already showing after the click, with no
		// wait, and nothing is sent.
		assertEquals("No se ha podido enviar su aviso.\n¿Ha introducido sus datos de perfil?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button posted, which starts the profile screen
		// for a result.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MyProfileActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(IncidentStandIn.incidents().isEmpty());
	}

	@Test
	public void withoutNetworkSendsSms() {
		locationOn(true);
		EmergencySelectorActivity a = open("600111222", false);
		fix(a);
		a.findViewById(R.id.btnSMS).performClick();
		// Without a connection the notice becomes an SMS intent whose body holds the rounded
		// coordinates and the language.
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:+34600000000", sms.getAction() + " " + sms.getDataString());
		assertEquals("lat:40.417; long:-3.704; language:en", sms.getStringExtra("sms_body"));
	}

	@Test
	public void locationOffAsksForSettings() {
		locationOn(false);
		EmergencySelectorActivity a = open("600111222", true);
		// With both providers off, the screen asks right away for location to be turned on.
		assertEquals(a.getString(R.string.emergencia_esta_busqueda_utiliza_servicios_de_localizacion), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		locationOn(true);
		// The providers are turned on before the settings result is delivered, so the screen can
		// then take a fix as usual.
		shadowOf(a).receiveResult(settings, 0, null);
		fix(a);
	}
}
