/*
 * Tests following an installed lap from its detail screen with TrackService, hosted by
 * ServiceHost. host.deliver is called after each action that starts, binds or stops the service,
 * and it returns the TrackService instance. installedDetail installs lap 1212 and opens its
 * detail, and the position helper simulates GPS positions. The first test covers distance from the
 * route, the off-route notification, the incident report position and stopping. The second covers
 * GPS turned off and then on again through the settings.
 */
package com.cymeria.fedme.app.trails.track_svc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.common.model.Lap;
import com.cymeria.fedme.app.trails.detail.TrailDetailActivity;
import com.cymeria.fedme.app.trails.install_uninstall.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FollowTrailTest extends AppTestSupport {

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own host.
	 */
	final ServiceHost<TrackService> host = new ServiceHost<>(TrackService.class);
	final LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

	/** Detail of lap 1212 once installed (its route starts at 40.29, -5.64). */
	TrailDetailActivity installedDetail() {
		final boolean[] done = {false};
		Lap.installLapAsync("1212", app(), new Lap.LapInstallListener() {
			public void onLapInstall(Lap lap) { done[0] = true; }
			// Install errors are ignored here, so a failed install shows up only as the wait below
			// never being met.
			public void onLapInstallError(String error) { }
		});
		waitFor(() -> done[0]);
		final TrailDetailActivity d = Robolectric.buildActivity(TrailDetailActivity.class,
				new Intent().putExtra(TrailDetailActivity.PARAM_KEY_ID_LAP, "1212")).setup().get();
		// The visibility of the follow panel is taken as the sign that the detail has finished
		// loading.
		waitFor(() -> d.findViewById(R.id.panelSeguirSendero).getVisibility() == View.VISIBLE);
		return d;
	}

	void fix(double lat, double lon, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		// Elapsed realtime is set in nanoseconds from the same milliseconds, so 1000 ms becomes 1
		// 000 000 000 ns and both clocks of the position agree.
		l.setElapsedRealtimeNanos(time * 1000000);
		shadowOf(lm).simulateLocation(l);
	}

	@Test
	public void followMeasuresTheDistanceWarnsWhenAwayAndStops() {
		TrailDetailActivity d = installedDetail();
		d.findViewById(R.id.panelSeguirSendero).performClick();
		final TrackService s = host.deliver();
		// polylines being set shows the route is loaded; a position sent earlier would have
		// nothing to measure against.
		waitFor(() -> s.trackDistanceChecker.polylines != null);
		final TextView lbl = d.findViewById(R.id.lblDistanciaSendero);
		// 0.01 degrees of latitude south of the route start at 40.29, -5.64, which is about 1.1
		// km.
		fix(40.28, -5.64, 1000);
		waitFor(() -> lbl.getVisibility() == View.VISIBLE);
		assertEquals("Estás a 1,1 km del sendero", lbl.getText().toString());
		// At that distance the service also posts a warning under WARN_NOTIF_ID.
		Notification warn = shadowOf(nm).getNotification(TrackService.WARN_NOTIF_ID);
		assertEquals("Te estás alejando del sendero (1,1 km)", warn.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		d.findViewById(R.id.btnReportarIncidencia).performClick();
		// The incident report gets the latitude of the last position.
		assertEquals(40.28, shadowOf(d).getNextStartedActivity().getDoubleExtra("param_key_lat", 0), 0);

		// Back at the route start 59 s later, the label reads 0 m and the warning is cancelled.
		fix(40.29, -5.64, 60000);
		waitFor(() -> lbl.getText().toString().equals("Estás a 0 m del sendero"));
		assertNull(shadowOf(nm).getNotification(TrackService.WARN_NOTIF_ID));
		d.findViewById(R.id.btnDejarDeSeguir).performClick();
		// Once the stop is delivered, the service stops itself, no notification remains and the
		// follow panel is offered again.
		host.deliver();
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size()); // released: it can stop
		assertEquals(0, shadowOf(nm).size());
		assertEquals(View.VISIBLE, d.findViewById(R.id.panelSeguirSendero).getVisibility());
	}

	@Test
	public void withGpsOffTheDetailOffersTheSettings() {
		// GPS is turned off before the detail opens, and the network provider is left untouched.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final TrailDetailActivity d = installedDetail();
		d.findViewById(R.id.panelSeguirSendero).performClick();
		TrackService s = host.deliver();
		// The dialog comes only after deliver, so the test waits for it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.routes_activa_el_gps_para_seguir_el_sendero), shadowOf(dlg).getMessage());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The settings are started for a result, so the detail hears when the user comes back.
		waitFor(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		Intent settings = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		// GPS turned on in the settings: back on the detail, following starts again
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Result code 0 is RESULT_CANCELED, yet following resumes, so the detail checks the
		// provider state rather than the result code.
		shadowOf(d).receiveResult(settings, 0, null);
		host.deliver();
		// Exactly one GPS request shows that following started once.
		assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
		d.findViewById(R.id.btnDejarDeSeguir).performClick();
		host.deliver();
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}
