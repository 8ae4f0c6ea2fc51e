/*
 * Checks the weather model through the app's weather API client: city search by name, current
 * weather by city id and by coordinates, multi-day forecasts, and refused requests. Each call
 * passes the app's key, or an empty one, and most pass the language code "sp". Each answer is
 * caught by a fresh Rec and awaited.
 */
package com.cymeria.fedme.app.common.model;

import static org.junit.Assert.assertEquals;

import com.cymeria.fedme.app.common.ModelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends ModelTestSupport {

	/**
	 * Returns every argument of the forecast callback: the place, the list of days and the number
	 * of days requested.
	 */
	Object[] forecast(String cityId, int days) {
		Rec r = new Rec();
		Weather.weatherForecastByCityID(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, cityId, days, "sp", r.of(Weather.WeatherForecastByCityIDListener.class));
		return r.await("onWeatherForecastByCityIDLoad");
	}

	@Test
	public void citySearchCurrentWeatherAndForecast() {
		Rec r = new Rec();
		Weather.searchCitiesByName(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, "Gran", r.of(Weather.WeatherSearchByCityListener.class));
		// The partial name "Gran" matches a single place.
		ArrayList<Weather.Place> places = r.first("onWeatherSearchByCityLoad");
		assertEquals(1, places.size());
		assertEquals("Granada, ES", places.get(0).cityName + ", " + places.get(0).countryCode);

		r = new Rec();
		Weather.weatherInfoByCityID(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, places.get(0).cityId, "sp", r.of(Weather.WeatherInfoByCityIDListener.class));
		Weather.WeatherInfo info = r.first("onWeatherInfoByCityIDLoad");
		assertEquals("24 cielo claro 01d", info.temp + " " + info.weatherDescription + " " + info.weatherIcon);

		// a tap near Sevilla gives Sevilla's weather
		r = new Rec();
		// Coordinates are passed as strings, and a point near Sevilla is answered with that city's
		// weather.
		Weather.weatherInfoByCoords(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, "37.4", "-6.0", "sp", r.of(Weather.WeatherInfoByCoordsListener.class));
		assertEquals("Sevilla", r.<Weather.WeatherInfo>first("onWeatherInfoByCoordsLoad").place.cityName);

		Object[] tres = forecast("2517117", 3);
		assertEquals("Granada", ((Weather.Place) tres[0]).cityName);
		assertEquals(3, ((ArrayList<?>) tres[1]).size());
		// more days than the data holds: the days there are, and the count asked
		Object[] catorce = forecast("2517117", 14);
		assertEquals(7, ((ArrayList<?>) catorce[1]).size());
		assertEquals(14, catorce[2]);
	}

	@Test
	public void refusedWithoutKeyAndUnknownCity() {
		Rec r = new Rec();
		// An empty key is refused and reported through the error callback.
		Weather.searchCitiesByName(app.volleyOWMClient, "", "Gran", r.of(Weather.WeatherSearchByCityListener.class));
		r.await("onWeatherSearchByCityError");
		r = new Rec();
		// City id "1" is unknown, so the lookup ends in the error callback.
		Weather.weatherInfoByCityID(app.volleyOWMClient, app.OPENWEATHERMAP_API_KEY, "1", "sp", r.of(Weather.WeatherInfoByCityIDListener.class));
		r.await("onWeatherInfoByCityIDError");
	}
}
