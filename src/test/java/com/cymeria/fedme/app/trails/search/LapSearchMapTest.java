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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LapSearchMapTest extends LapSearchTestSupport {

	@Test
	public void mapShowsLapsAndPoisTapOpensDetailLayersChooser() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btnBuscarSenderos).performClick();
		LapSearchActivity a = Robolectric.buildActivity(LapSearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		MapView map = a.findViewById(R.id.mapView);
		locate(40.30, -5.68);
		waitFor(() -> map.getLayers().length == 2 && layer(map, 0).getGraphicIDs().length == 25 && !pois(map).isEmpty());
		GraphicsLayer laps = layer(map, 0);
		Graphic lap = null;
		for (int id : laps.getGraphicIDs()) if ("1212".equals(laps.getGraphic(id).getAttributes().get("id"))) lap = laps.getGraphic(id);
		Point marker = (Point) lap.getGeometry();
		Point where = GeometryEngine.project(-5.67722, 40.3087, map.getSpatialReference());
		assertEquals(where.getX(), marker.getX(), 50);
		assertEquals(where.getY(), marker.getY(), 50);
		assertTrue(pois(map).contains("Mirador de las Águilas"));
		assertFalse(pois(map).contains("Chozo de pastores del Rebollar"));

		// drag the map to the east: after the pause the POIs of the new area load
		long t = 1000;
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
		waitFor(() -> !pois(map).contains("Ermita de la Cruz"));
		assertTrue(pois(map).contains("Chozo de pastores del Rebollar"));

		// back on the lap, tap its marker: callout with its title, which opens the detail
		map.centerAt(marker, false);
		waitFor(() -> Math.abs(map.toScreenPoint(marker).getX() - map.getWidth() / 2.0) < 1);
		Point s = map.toScreenPoint(marker);
		touch(map, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 5000);
		touch(map, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 5050);
		View callout = map.getChildAt(0);
		assertEquals("PR-AV 41 Ruta de los Molinos", ((TextView) callout.findViewById(R.id.lblNombre)).getText().toString());
		callout.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(TrailDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1212", detail.getStringExtra("param_key_id_lap"));

		menu(a, R.id.layers);
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(3, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(2);
		assertEquals("Satélite", app().mapsBaseLayer.nombre);
	}

	@Test
	public void locationOffAsksForSettingsAndCancelCloses() {
		shadowOf(lm()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		LapSearchActivity a = open();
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
		waitFor(a::isFinishing);
	}

	static GraphicsLayer layer(MapView map, int i) {
		return (GraphicsLayer) map.getLayers()[i];
	}

	static Set<String> pois(MapView map) {
		Set<String> titles = new HashSet<>();
		for (int id : layer(map, 1).getGraphicIDs()) titles.add((String) layer(map, 1).getGraphic(id).getAttributes().get("title"));
		return titles;
	}

	static void touch(MapView map, int action, float x, float y, long time) {
		MotionEvent ev = MotionEvent.obtain(0, time, action, x, y, 0);
		map.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
