/*
 * Drives the lap search screen in map mode under Robolectric with the ArcGIS MapView the screen
 * lays out. Layer 0 holds lap markers whose id attribute is the lap id, and layer 1 holds points
 * of interest read by their title attribute. layer and pois read these layers, while touch and tap
 * send synthetic MotionEvents to the map. The first test checks markers and POIs around a
 * simulated position, then reloads the POIs after a drag and a double tap. It goes on to open a
 * lap's detail from its callout and pick a base layer. The second test compares installed-lap
 * markers online and offline, and the third turns location off.
 */
package com.cymeria.fedme.app.trails.search;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cymeria.fedme.app.R;
import com.cymeria.fedme.app.home.HomeActivity;
import com.cymeria.fedme.app.trails.detail.TrailDetailActivity;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standins.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class LapSearchMapTest extends LapSearchTestSupport {

	@Test
	public void mapShowsLapsAndPoisTapOpensDetailLayersChooser() {
		// Opening through the home screen's button uses the intent HomeActivity builds, unlike
		// open() in the support class, which adds its own extra.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnBuscarSenderos).performClick();
		ActivityController<LapSearchActivity> c = Robolectric.buildActivity(LapSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		LapSearchActivity a = c.get();
		MapView map = a.findViewById(R.id.mapView);
		c.pause().resume(); // left and back before the first fix: the search still waits for it
		locate(40.30, -5.68);
		// The map counts as ready once it has exactly two layers, 25 lap markers and at least one
		// POI.
		waitFor(() -> map.getLayers().length == 2 && layer(map, 0).getGraphicIDs().length == 25 && !pois(map).isEmpty());
		GraphicsLayer laps = layer(map, 0);
		Graphic lap = null;
		// Graphic ids are assigned by the layer, so the lap is found through its id attribute.
		for (int id : laps.getGraphicIDs()) if ("1212".equals(laps.getGraphic(id).getAttributes().get("id"))) lap = laps.getGraphic(id);
		Point marker = (Point) lap.getGeometry();
		// The lap's longitude and latitude are projected into the map's spatial reference, and the
		// marker must lie within 50 map units of that point on each axis.
		Point where = GeometryEngine.project(-5.67722, 40.3087, map.getSpatialReference());
		assertEquals(where.getX(), marker.getX(), 50);
		assertEquals(where.getY(), marker.getY(), 50);
		// Near the start position the POI layer holds the Mirador but not the Chozo.
		assertTrue(pois(map).contains("Mirador de las Águilas"));
		assertFalse(pois(map).contains("Chozo de pastores del Rebollar"));

		// drag the map to the east: after the pause the POIs of the new area load
		long t = 1000;
		// The gesture moves 300 px to the left in two steps of 150 px, 50 ms apart, and each event
		// carries its own time.
		touch(map, MotionEvent.ACTION_DOWN, 300, 200, t);
		touch(map, MotionEvent.ACTION_MOVE, 150, 200, t + 50);
		touch(map, MotionEvent.ACTION_MOVE, 0, 200, t + 100);
		touch(map, MotionEvent.ACTION_UP, 0, 200, t + 150);
		waitFor(() -> pois(map).contains("Chozo de pastores del Rebollar"));
		assertFalse(pois(map).contains("Mirador de las Águilas"));
		assertTrue(pois(map).contains("Ermita de la Cruz"));

		// double tap zooms in: the POIs of the smaller area replace them
		for (long d : new long[]{2000, 2100}) {
			touch(map, MotionEvent.ACTION_DOWN, 160, 207, d);
			touch(map, MotionEvent.ACTION_UP, 160, 207, d + 20);
		}
		// The wait ends when Ermita drops out, while the Chozo stays.
		waitFor(() -> !pois(map).contains("Ermita de la Cruz"));
		assertTrue(pois(map).contains("Chozo de pastores del Rebollar"));

		// back on the lap, tap its marker: callout with its title, which opens the detail
		tap(map, marker);
		// The callout is the map's first child view, and the lap's title is in lblNombre.
		View callout = map.getChildAt(0);
		assertEquals("PR-AV 41 Ruta de los Molinos", ((TextView) callout.findViewById(R.id.lblNombre)).getText().toString());
		callout.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(TrailDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1212", detail.getStringExtra("param_key_id_lap"));

		// The layers item opens a chooser with three entries; clicking item 2 stores Satélite as
		// the app's mapsBaseLayer.
		menu(a, R.id.layers);
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(3, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(2);
		assertEquals("Satélite", app().mapsBaseLayer.nombre);
	}

	@Test
	public void installedLapsMarkersOnTheirRoutesOnlineAndOfflineTapOpensDetail() {
		// Two laps are installed so that the installed-laps view holds exactly these two.
		install("1212");
		install("1221");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnBuscarSenderos).performClick();
		LapSearchActivity a = Robolectric.buildActivity(LapSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The online search, with 25 markers, gives the reference positions for both later views.
		Map<String, Point> online = markers(mapWith(a, 25));

		// "installed" from the menu, then the map: each marker where the online map puts it, on its route
		menu(a, R.id.installed_trails);
		// The installed choice shows the list first, and it must hold just the two laps before the
		// map button is pressed.
		waitFor(() -> ids(a) != null && ids(a).size() == 2);
		a.findViewById(R.id.navBarMapButton).performClick();
		assertSameMarkers(online, markers(mapWith(a, 2)));

		// with no network the search shows the installed laps on the map, and a tap opens the detail
		networkOff();
		WebApiStandIn.stop();
		home.findViewById(R.id.btnBuscarSenderos).performClick();
		// A new activity is built, so the offline choice is made when the screen starts rather
		// than on a screen that has already loaded.
		LapSearchActivity off = Robolectric.buildActivity(LapSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		MapView map = mapWith(off, 2);
		Map<String, Point> offline = markers(map);
		assertSameMarkers(online, offline);
		// This test taps 1221, where the first test used 1212, so a second lap is shown to open
		// its own detail.
		Point marker = offline.get("1221");
		tap(map, marker);
		map.getChildAt(0).performClick();
		assertEquals("1221", shadowOf(off).getNextStartedActivity().getStringExtra("param_key_id_lap"));
	}

	/** The screen's map, once it is up and the phone has a fix, showing this many lap markers. */
	static MapView mapWith(Activity a, int laps) {
		// The position is given only after the map view exists, because the search waits for a
		// position before placing markers.
		waitFor(() -> a.findViewById(R.id.mapView) instanceof MapView);
		locate(40.30, -5.68);
		// The view is read again on each poll, and the wait passes only with two layers and
		// exactly laps markers in layer 0.
		waitFor(() -> a.findViewById(R.id.mapView) instanceof MapView && ((MapView) a.findViewById(R.id.mapView)).getLayers().length == 2
				&& layer(a.findViewById(R.id.mapView), 0).getGraphicIDs().length == laps);
		return a.findViewById(R.id.mapView);
	}

	/**
	 * Maps each marker's id attribute to its geometry; two graphics with the same id would leave
	 * only the later one.
	 */
	static Map<String, Point> markers(MapView map) {
		Map<String, Point> markers = new HashMap<>();
		for (int id : layer(map, 0).getGraphicIDs()) {
			Graphic g = layer(map, 0).getGraphic(id);
			markers.put((String) g.getAttributes().get("id"), (Point) g.getGeometry());
		}
		return markers;
	}

	static void assertSameMarkers(Map<String, Point> online, Map<String, Point> installed) {
		// Both views must hold exactly laps 1212 and 1221, each within one map unit of its online
		// position.
		assertEquals(new HashSet<>(Arrays.asList("1212", "1221")), installed.keySet());
		for (String id : installed.keySet()) {
			assertEquals(online.get(id).getX(), installed.get(id).getX(), 1);
			assertEquals(online.get(id).getY(), installed.get(id).getY(), 1);
		}
	}

	@Test
	public void locationOffAsksForSettingsAndCancelCloses() {
		// Only the network provider is turned off and GPS stays on from providersOn, yet the
		// screen still asks for the location settings.
		shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LapSearchActivity a = open();
		// The dialog appears during setup, so it is already the latest dialog when open returns.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(a.getString(R.string.routes_esta_busqueda_utiliza_servicios_de_localizacion), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// back from the settings with location still off: asked again, and cancel closes the search
		shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotSame(dialog, again);
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative button ends the search, and the wait passes once finish has been called.
		waitFor(a::isFinishing);
	}

	static GraphicsLayer layer(MapView map, int i) {
		// The cast holds for index 0 and index 1, the two graphics layers these tests read.
		return (GraphicsLayer) map.getLayers()[i];
	}

	static Set<String> pois(MapView map) {
		Set<String> titles = new HashSet<>();
		// A set, so POIs that share a title count once.
		for (int id : layer(map, 1).getGraphicIDs()) titles.add((String) layer(map, 1).getGraphic(id).getAttributes().get("title"));
		return titles;
	}

	/** Centres the map on the marker and taps it. */
	static void tap(MapView map, Point marker) {
		// The map is centred without animation, and the wait checks that the marker's screen x is
		// within one pixel of the middle before tapping.
		map.centerAt(marker, false);
		waitFor(() -> Math.abs(map.toScreenPoint(marker).getX() - map.getWidth() / 2.0) < 1);
		Point s = map.toScreenPoint(marker);
		// DOWN and UP 50 ms apart at the marker's screen point make a single tap.
		touch(map, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 5000);
		touch(map, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 5050);
	}

	static void touch(MapView map, int action, float x, float y, long time) {
		// downTime is 0 and the given time is the event time; the event goes back to the pool once
		// dispatch returns.
		MotionEvent ev = MotionEvent.obtain(0, time, action, x, y, 0);
		map.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
