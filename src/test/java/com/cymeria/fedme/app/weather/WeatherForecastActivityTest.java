/*
 * Tests WeatherForecastActivity opened with a city id. The list shows one row per forecast day,
 * and a spinner switches between 3, 7 and 14 days. A notice appears when the server holds fewer
 * days than asked. The second test stops OwmStandIn and checks that the failure leaves an empty
 * list and a web button that starts nothing.
 */
package com.cymeria.fedme.app.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymeria.fedme.app.AppTestSupport;
import com.cymeria.fedme.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.OwmStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastActivityTest extends AppTestSupport {

	@Test
	public void forecastForThreeSevenAndFourteenDaysAndWebPage() {
		Intent i = new Intent(app(), WeatherForecastActivity.class).putExtra(WeatherForecastActivity.PARAM_KEY_CITY_ID, "2517117");
		WeatherForecastActivity f = Robolectric.buildActivity(WeatherForecastActivity.class, i).setup().get();
		ListView list = f.findViewById(R.id.listView);
		View aviso = f.findViewById(R.id.panelInfoIncompleta);
		// The adapter is set only once the answer arrives, with 3 rows for the spinner's first
		// choice.
		waitFor(() -> list.getAdapter() != null && list.getCount() == 3);
		assertEquals("Granada, ES", ((TextView) f.findViewById(R.id.lblPlace)).getText().toString());
		assertEquals(View.GONE, aviso.getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 shows min/max and day/night temperatures in whole degrees.
		assertEquals("Mín. 18\u00b0C / Máx. 29\u00b0C", ((TextView) row.findViewById(R.id.lblTempsMinMax)).getText().toString());
		assertEquals("Día 28\u00b0C / Noche 19\u00b0C", ((TextView) row.findViewById(R.id.lblTempsDayNight)).getText().toString());

		Spinner days = f.findViewById(R.id.spinnerDays);
		settle();
		// Position 1 asks for 7 days; false selects without animation.
		days.setSelection(1, false);
		waitFor(() -> list.getCount() == 7);
		assertEquals(View.GONE, aviso.getVisibility());

		// the stand-in holds 7 days: asked for 14, the notice says so
		settle();
		// Position 2 asks for 14 days; the list keeps 7 rows and the notice gives both counts.
		days.setSelection(2, false);
		waitFor(() -> aviso.getVisibility() == View.VISIBLE);
		assertEquals(7, list.getCount());
		assertEquals("No hay previsión para 14 días; se mostrarán 7 días.",
				((TextView) f.findViewById(R.id.lblInfoIncompleta)).getText().toString());

		f.findViewById(R.id.btnForecastWeb).performClick();
		Intent web = shadowOf(f).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The page address carries the city id and a forecast anchor.
		assertEquals("http://openweathermap.org/city/2517117#forecast", web.getDataString());
	}

	@Test
	public void serverFailingLeavesEmptyListAndWebButtonIdle() {
		OwmStandIn.stop();
		Intent i = new Intent(app(), WeatherForecastActivity.class).putExtra(WeatherForecastActivity.PARAM_KEY_CITY_ID, "2517117");
		WeatherForecastActivity f = Robolectric.buildActivity(WeatherForecastActivity.class, i).setup().get();
		// The loading panel hiding marks the end of the failed request.
		waitFor(() -> f.findViewById(R.id.panelCargandoListView).getVisibility() == View.GONE);
		assertEquals(0, ((ListView) f.findViewById(R.id.listView)).getCount());
		f.findViewById(R.id.btnForecastWeb).performClick();
		// With no data loaded, the web button starts no activity.
		assertNull(shadowOf(f).getNextStartedActivity());
	}
}
