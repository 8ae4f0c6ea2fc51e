/*
 * Tests the current weather screen under Robolectric with native graphics, so bitmaps and map
 * drawing produce real pixels. start switches both location providers on or off and waits for the
 * map loading panel to go, and waitClock moves the main looper's clock on while polling. The tests
 * cover the weather for a GPS position with its icon, map pin and forecast link, a failing server,
 * and a city chosen by map tap or by name. A further test covers the base layer chooser.
 * OwmStandIn.stop is used where the weather requests must fail.
 */
package com.cymeria.fedme.app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import standins.OwmStandIn;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CurrentWeatherActivityTest extends AppTestSupport {

	/**
	 * Set by start; text reads its views, so start must run first.
	 */
	CurrentWeatherActivity a;

	/** waitFor moving the clock on: Picasso hands its results over with a message delayed 200 ms on its own thread. */
	static void waitClock(BooleanSupplier cond) {
		waitFor(() -> {
			// Each poll moves the clock 50 ms, so a 200 ms delay has passed after four polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.getAsBoolean();
		});
	}

	CurrentWeatherActivity start(boolean locationOn) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the screen has no location source and asks for one at start.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
		a = Robolectric.buildActivity(CurrentWeatherActivity.class).setup().get();
		// The map loading panel hiding marks the screen as ready.
		waitClock(() -> a.findViewById(R.id.panelCargandoMapa).getVisibility() == View.GONE);
		return a;
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void locationFixShowsNearestCityWithIconPinAndForecast() {
		start(true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(37.25);
		loc.setLongitude(-3.7);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		ImageView icon = a.findViewById(R.id.imageViewWeather);
		// Both the city name and the icon are awaited, since the icon arrives separately through
		// Picasso.
		waitClock(() -> text(R.id.lblCity).equals("Granada, ES") && icon.getDrawable() instanceof BitmapDrawable);
		// Temperatures are whole degrees, while the wind keeps one decimal with a dot.
		assertEquals("24\u00b0C", text(R.id.lblCurrentTemp));
		assertEquals("Mín. 22\u00b0C / Máx. 26\u00b0C", text(R.id.lblMinMaxTemp));
		assertEquals("Humedad 34%", text(R.id.lblHumidity));
		assertEquals("Viento 1.2 m/s", text(R.id.lblWindSpeed));
		assertEquals("Presión 1019 mmHg", text(R.id.lblPressure));
		assertEquals("clear sky", text(R.id.lblWeatherTextMain));
		// the icon served for 01d: a disc in #f2b705
		Bitmap b = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// Pixel 25,25 is expected to fall inside the disc.
		assertEquals(0xFFF2B705, b.getPixel(25, 25));
		// the pin, where the fix is
		assertEquals(1, a.capaGeometrias.getGraphicIDs().length);
		Point pin = (Point) a.capaGeometrias.getGraphic(a.capaGeometrias.getGraphicIDs()[0]).getGeometry();
		// Only x is compared, within one map unit of the projected position.
		assertEquals(GeometryEngine.project(-3.7, 37.25, a.mapView.getSpatialReference()).getX(), pin.getX(), 1);

		a.findViewById(R.id.btnForecast).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WeatherForecastActivity.class.getName(), next.getComponent().getClassName());
		// The forecast gets the city id that came with the weather answer.
		assertEquals("2517117", next.getStringExtra(WeatherForecastActivity.PARAM_KEY_CITY_ID));
	}

	@Test
	public void serverFailingLeavesDashesAndNoForecast() {
		start(true);
		// The server is stopped only after start, so the screen loads before the requests begin to
		// fail.
		OwmStandIn.stop();
		// A network-provider position with no time set still leads to a weather request.
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(40.4);
		loc.setLongitude(-3.7);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// After the failure the loading panel hides and each part of the city label becomes a
		// dash.
		waitClock(() -> a.findViewById(R.id.panelCargandoInfoTiempo).getVisibility() == View.GONE && text(R.id.lblCity).equals("-,-"));
		assertEquals("-", text(R.id.lblCurrentTemp));
		// The location button stays enabled after the failure.
		assertTrue(a.findViewById(R.id.btnCurrentLocation).isEnabled());
		a.findViewById(R.id.btnForecast).performClick();
		// With no city loaded, the forecast button starts nothing.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void locationOffOffersSettingsOrManualCityThenMapTapAndSearch() {
		start(false);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Localización", shadowOf(d).getTitle().toString());
		// Idling afterwards runs the dismissal posted by the click.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // manual city
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		// a tap on the map where Oviedo is
		MapView map = a.mapView;
		// Oviedo's longitude and latitude are projected into the map and turned into a screen
		// point for the tap.
		Point s = map.toScreenPoint(GeometryEngine.project(-5.8448, 43.3603, map.getSpatialReference()));
		long t = SystemClock.uptimeMillis();
		// DOWN and UP 50 ms apart at that point make one tap on the map.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) s.getX(), (float) s.getY(), 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) s.getX(), (float) s.getY(), 0));
		// The city found goes both to the city label and to the search box, and a single pin
		// replaces any earlier one.
		waitClock(() -> text(R.id.lblCity).equals("Oviedo, ES"));
		assertEquals("Oviedo, ES", text(R.id.searchTv));
		assertEquals(1, a.capaGeometrias.getGraphicIDs().length);

		// typing a name: the list offers the matches, choosing one loads its weather
		AutoCompleteTextView search = a.findViewById(R.id.searchTv);
		search.setText("");
		// Appending one letter at a time fires the text watcher for each character; after Barc the
		// list holds one match.
		for (String c : new String[]{"B", "a", "r", "c"}) search.append(c);
		waitClock(() -> search.isPopupShowing() && search.getAdapter().getCount() == 1
				&& search.getAdapter().getItem(0).toString().equals("Barcelona, ES"));
		// Choosing the item fills the box and loads that city's weather.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		assertEquals("Barcelona, ES", search.getText().toString());
		waitClock(() -> text(R.id.lblCity).equals("Barcelona, ES"));
		assertEquals("23\u00b0C", text(R.id.lblCurrentTemp));
		// a name with a space
		search.setText("San S");
		search.append("e");
		waitClock(() -> search.isPopupShowing() && search.getAdapter().getCount() == 1
				&& search.getAdapter().getItem(0).toString().equals("San Sebastián, ES"));

		// the location button asks again; its other choice opens the location settings
		a.findViewById(R.id.btnCurrentLocation).performClick();
		// The positive button opens the location settings for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void layersChooserAppliesTheChosenBaseMap() {
		start(false);
		// The location dialog is cancelled first so that the chooser becomes the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		a.findViewById(R.id.navBarMenuButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// performIdentifierAction runs the layers item without showing the popup.
		menu.getMenu().performIdentifierAction(R.id.layers, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		shadowOf(chooser).clickOnItem(2); // Satélite
		// The clock is advanced until the chooser has closed.
		waitClock(() -> !chooser.isShowing());
		// The map is drawn into a bitmap the size of the view, and one pixel 5 px in from the
		// right edge at mid height must have the expected colour.
		Bitmap b = Bitmap.createBitmap(a.mapView.getWidth(), a.mapView.getHeight(), Bitmap.Config.ARGB_8888);
		a.mapView.draw(new Canvas(b));
		assertEquals(0xFF4B5D43, b.getPixel(b.getWidth() - 5, b.getHeight() / 2));
	}
}
