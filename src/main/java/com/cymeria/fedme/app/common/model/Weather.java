/*
 * Fetches weather data from the OpenWeatherMap services through a shared Volley client and turns
 * the JSON replies into plain data holders for caller-supplied listeners. Each public static
 * method passes its arguments to one OWM service helper, along with two callbacks: a success
 * callback that parses the body and an error callback for network failures. Parsed results go into
 * Place, WeatherInfo or DaylyForecastWeatherInfo, whose public fields mostly keep the server's
 * values as strings, with temperatures cut to whole numbers. No method returns a result; the
 * outcome reaches the listener later through its load method or its error method.
 */
package com.cymeria.fedme.app.common.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.common.owmapi.OWMCurrentWeatherServices;
import com.cymeria.fedme.app.common.owmapi.OWMForecastServices;
import com.cymeria.fedme.app.common.owmapi.OWMSearchServices;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Weather {

    /**
     * Callback pair for city search. Load gets the parsed places, which can be an empty list when
     * the reply's list holds no object entries. Error gets a fixed message rather than the
     * underlying cause, which is only logged.
     */
    public interface WeatherSearchByCityListener {
        void onWeatherSearchByCityLoad(ArrayList<Place> places);
        void onWeatherSearchByCityError(String errorString);
    }
    /**
     * Callback pair for current weather by city id. The error string is the same fixed text
     * whether the network call failed or the reply could not be parsed.
     */
    public interface WeatherInfoByCityIDListener {
        void onWeatherInfoByCityIDLoad(WeatherInfo weatherInfo);
        void onWeatherInfoByCityIDError(String errorString);
    }
    /**
     * Same contract as the city-id listener, for lookups by coordinates.
     */
    public interface WeatherInfoByCoordsListener {
        void onWeatherInfoByCoordsLoad(WeatherInfo weatherInfo);
        void onWeatherInfoByCoordsError(String errorString);
    }
    /**
     * Forecast callbacks. Load receives the city, one entry per element of the reply's list, and
     * the reply's own cnt value. That value is passed through unchecked, so it may differ from the
     * list size.
     */
    public interface WeatherForecastByCityIDListener {
        void onWeatherForecastByCityIDLoad(Place place, ArrayList<DaylyForecastWeatherInfo> daylyForecastWeatherInfos, int cnt);
        void onWeatherForecastByCityIDError(String errorString);
    }

    /**
     * Looks up cities matching cityName and reports them as Place objects. org.json's get throws
     * when a key is absent. So a missing list, or a missing id, name, sys or coord in any entry,
     * sends the whole call to the error callback instead of dropping just that entry.
     */
    public static void searchCitiesByName(VolleyServicesClient volleyServicesClient, String openWeatherMapAppID, String cityName, final WeatherSearchByCityListener listener){
        OWMSearchServices.cityName(volleyServicesClient, openWeatherMapAppID, cityName, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Milog.d("Respuesta: " + response);
                // A null or empty body cannot be parsed, so it skips straight to the error
                // callback below.
                if (response != null && ! response.equals("")) {
                    try {
                        ArrayList<Place> places = new ArrayList<>();
                        JSONObject dicRes = new JSONObject(response);
                        Object objList = dicRes.get("list");
                        // Compares the exact class, so only a real JSONArray is walked. If list is
                        // some other type, places stays empty and the load callback still fires
                        // with no items.
                        if (objList != null && objList.getClass().equals(JSONArray.class)) {
                            JSONArray arrayObjs = (JSONArray)objList;
                            for(int i=0; i < arrayObjs.length(); i++){
                                Object obj = arrayObjs.get(i);
                                // Entries that are not JSON objects, such as JSON null, are
                                // skipped without failing the search.
                                if (obj != null && obj.getClass().equals(JSONObject.class)){
                                    JSONObject objDic = (JSONObject)obj;
                                    String id = objDic.getString("id");
                                    String name = objDic.getString("name");

                                    String country = "";
                                    Object objSys = objDic.get("sys");
                                    // When sys is present but not an object, country keeps the
                                    // empty string instead of aborting.
                                    if (objSys != null && objSys.getClass().equals(JSONObject.class)) {
                                        JSONObject dicSys = (JSONObject)objSys;
                                        country = dicSys.getString("country");
                                    }

                                    JSONObject dicCoords = objDic.getJSONObject("coord");
                                    double lat = dicCoords.getDouble("lat");
                                    double lon = dicCoords.getDouble("lon");

                                    Place place = new Place();
                                    place.cityId = id;
                                    place.cityName = name;
                                    // The single country value from sys fills both countryName and
                                    // countryCode.
                                    place.countryName = country;
                                    place.countryCode = country;
                                    place.lat = lat;
                                    place.lon = lon;

                                    places.add(place);
                                }
                            }
                        }
                        // The load callback sits inside the try, so an exception thrown by the
                        // listener itself is caught below, and the listener then also receives the
                        // error callback. The return keeps a successful call from falling through
                        // to the error call. With a null listener the parse still runs but nobody
                        // is told.
                        if (listener != null) {
                            listener.onWeatherSearchByCityLoad(places);
                            return;
                        }
                    } catch (Exception e) {
                        Milog.d("Excepcion en searchCitiesByName " + e.toString());
                    }
                }
                // Reached on an empty body or on any parse exception. With a null listener it does
                // nothing.
                if (listener != null) {
                    listener.onWeatherSearchByCityError("Error al hacer searchCitiesByName");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley-level failures, such as no connection or an HTTP error status, end here
                // with the same fixed message as parse failures.
                Milog.d("Error: " + error);
                if (listener != null) {
                    listener.onWeatherSearchByCityError("Error al hacer searchCitiesByName");
                }
            }
        });
    }

    /**
     * Fetches current conditions for one city id in the given language and builds a WeatherInfo
     * with its Place. Every read uses a throwing getter. So a reply missing id, name, sys, coord,
     * main, weather, wind or any key read from them goes to the error callback.
     */
    public static void weatherInfoByCityID(VolleyServicesClient volleyServicesClient, String openWeatherMapAppID, String cityId, String lang, final WeatherInfoByCityIDListener listener){
        OWMCurrentWeatherServices.cityId(volleyServicesClient, openWeatherMapAppID, cityId, lang, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Milog.d("Respuesta: " + response);
                if (response != null && ! response.equals("")) {
                    try {
                        JSONObject dicRes = new JSONObject(response);
                        String id = dicRes.getString("id");
                        String name = dicRes.getString("name");

                        String country = "";
                        Object objSys = dicRes.get("sys");
                        if (objSys != null && objSys.getClass().equals(JSONObject.class)) {
                            JSONObject dicSys = (JSONObject)objSys;
                            country = dicSys.getString("country");
                        }

                        JSONObject dicCoords = dicRes.getJSONObject("coord");
                        double lat = dicCoords.getDouble("lat");
                        double lon = dicCoords.getDouble("lon");

                        JSONObject dicMain = dicRes.getJSONObject("main");
                        // Temperatures are read as doubles and cast to int, which truncates toward
                        // zero: 21.7 becomes "21" and -3.6 becomes "-3". Negative values therefore
                        // move up, not down.
                        String temp = String.valueOf((int)dicMain.getDouble("temp"));
                        // Pressure and humidity keep the server's own text, so a fractional value
                        // keeps its decimals, unlike the temperatures.
                        String pressure = dicMain.getString("pressure");
                        String humidity = dicMain.getString("humidity");
                        String temp_min = String.valueOf((int)dicMain.getDouble("temp_min"));
                        String temp_max = String.valueOf((int)dicMain.getDouble("temp_max"));

                        // Only the first element of the weather array is used. An empty array
                        // throws, and the call reports an error.
                        JSONObject dicWeather = dicRes.getJSONArray("weather").getJSONObject(0);
                        String textMain = dicWeather.getString("main");
                        String textDescription = dicWeather.getString("description");
                        String icon = dicWeather.getString("icon");

                        JSONObject dicWind = dicRes.getJSONObject("wind");
                        // Only wind speed is read. The direction, gust, cloud and rain fields of
                        // WeatherInfo are left null by this parser.
                        String windSpeed = dicWind.getString("speed");

                        Place place = new Place();
                        place.cityId = id;
                        place.cityName = name;
                        place.countryName = country;
                        place.countryCode = country;
                        place.lat = lat;
                        place.lon = lon;

                        WeatherInfo weatherInfo = new WeatherInfo();
                        weatherInfo.place = place;
                        weatherInfo.temp = temp;
                        weatherInfo.pressure = pressure;
                        weatherInfo.humidity = humidity;
                        weatherInfo.tempMin = temp_min;
                        weatherInfo.tempMax = temp_max;
                        weatherInfo.weatherMain = textMain;
                        weatherInfo.weatherDescription = textDescription;
                        weatherInfo.weatherIcon = icon;
                        weatherInfo.windSpeed = windSpeed;

                        if (listener != null) {
                            listener.onWeatherInfoByCityIDLoad(weatherInfo);
                            return;
                        }
                    } catch (Exception e) {
                        Milog.d("Excepcion en weatherInfoByCityID " + e.toString());
                    }
                }
                if (listener != null) {
                    listener.onWeatherInfoByCityIDError("Error al hacer weatherInfoByCityID");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) {
                    listener.onWeatherInfoByCityIDError("Error al hacer weatherInfoByCityID");
                }
            }
        });
    }

    /**
     * Same parse as weatherInfoByCityID, but the request is keyed by latitude and longitude
     * strings. The returned Place carries the city id, name and coordinates from the reply, not
     * the lat and lon passed in.
     */
    public static void weatherInfoByCoords(VolleyServicesClient volleyServicesClient, String openWeatherMapAppID, String lat, String lon, String lang, final WeatherInfoByCoordsListener listener){
        OWMCurrentWeatherServices.latLon(volleyServicesClient, openWeatherMapAppID, lat, lon, lang, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Milog.d("Respuesta: " + response);
                if (response != null && ! response.equals("")) {
                    try {
                        JSONObject dicRes = new JSONObject(response);
                        String id = dicRes.getString("id");
                        String name = dicRes.getString("name");

                        String country = "";
                        Object objSys = dicRes.get("sys");
                        if (objSys != null && objSys.getClass().equals(JSONObject.class)) {
                            JSONObject dicSys = (JSONObject)objSys;
                            country = dicSys.getString("country");
                        }

                        JSONObject dicCoords = dicRes.getJSONObject("coord");
                        // These locals shadow the lat and lon string parameters. From here on, lat
                        // and lon are the reply's doubles.
                        double lat = dicCoords.getDouble("lat");
                        double lon = dicCoords.getDouble("lon");

                        JSONObject dicMain = dicRes.getJSONObject("main");
                        String temp = String.valueOf((int)dicMain.getDouble("temp"));
                        String pressure = dicMain.getString("pressure");
                        String humidity = dicMain.getString("humidity");
                        String temp_min = String.valueOf((int)dicMain.getDouble("temp_min"));
                        String temp_max = String.valueOf((int)dicMain.getDouble("temp_max"));

                        JSONObject dicWeather = dicRes.getJSONArray("weather").getJSONObject(0);
                        String textMain = dicWeather.getString("main");
                        String textDescription = dicWeather.getString("description");
                        String icon = dicWeather.getString("icon");

                        JSONObject dicWind = dicRes.getJSONObject("wind");
                        String windSpeed = dicWind.getString("speed");

                        Place place = new Place();
                        place.cityId = id;
                        place.cityName = name;
                        place.countryName = country;
                        place.countryCode = country;
                        place.lat = lat;
                        place.lon = lon;

                        WeatherInfo weatherInfo = new WeatherInfo();
                        weatherInfo.place = place;
                        weatherInfo.temp = temp;
                        weatherInfo.pressure = pressure;
                        weatherInfo.humidity = humidity;
                        weatherInfo.tempMin = temp_min;
                        weatherInfo.tempMax = temp_max;
                        weatherInfo.weatherMain = textMain;
                        weatherInfo.weatherDescription = textDescription;
                        weatherInfo.weatherIcon = icon;
                        weatherInfo.windSpeed = windSpeed;

                        if (listener != null) {
                            listener.onWeatherInfoByCoordsLoad(weatherInfo);
                            return;
                        }
                    } catch (Exception e) {
                        Milog.d("Excepcion en weatherInfoByCityID " + e.toString());
                    }
                }
                if (listener != null) {
                    listener.onWeatherInfoByCoordsError("Error al hacer weatherInfoByCoords");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) {
                    listener.onWeatherInfoByCoordsError("Error al hacer weatherInfoByCoords");
                }
            }
        });
    }

    /**
     * Fetches a daily forecast for a city id, asking for numDays days, and reports the city plus
     * one DaylyForecastWeatherInfo per day. The day count is sent as text, so 5 becomes "5". No
     * range check is done here, so zero or negative values reach the service unchanged.
     */
    public static void weatherForecastByCityID(VolleyServicesClient volleyServicesClient, String openWeatherMapAppID, String cityId, int numDays, String lang, final WeatherForecastByCityIDListener listener){
        String numDaysStr = String.valueOf(numDays);
        OWMForecastServices.cityId(volleyServicesClient, openWeatherMapAppID, cityId, numDaysStr, lang, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Milog.d("Respuesta: " + response);
                if (response != null && ! response.equals("")) {
                    // The list is built inside the response callback, so each reply gets a fresh
                    // list. A failed parse discards any days already added.
                    ArrayList<DaylyForecastWeatherInfo> infos = new ArrayList<>();
                    try {
                        JSONObject dicRes = new JSONObject(response);

                        JSONObject dicCity = dicRes.getJSONObject("city");
                        String id = dicCity.getString("id");
                        String name = dicCity.getString("name");
                        // Unlike the current-weather parsers, country is read straight from city.
                        // A missing country therefore makes the whole forecast fail.
                        String country = dicCity.getString("country");
                        JSONObject dicCoords = dicCity.getJSONObject("coord");
                        double lat = dicCoords.getDouble("lat");
                        double lon = dicCoords.getDouble("lon");

                        // cnt is taken from the reply, not counted. The loop below walks the
                        // actual list length instead.
                        int cnt = dicRes.getInt("cnt");
                        JSONArray arrayList = dicRes.getJSONArray("list");
                        for(int i=0; i < arrayList.length(); i++) {
                            // A direct cast: a list element that is not an object throws
                            // ClassCastException, which the catch-all turns into an error
                            // callback. The search parser, by contrast, skips such entries.
                            JSONObject dicItem = (JSONObject)arrayList.get(i);

                            // The timestamp stays as the server's text. The formatting helpers on
                            // DaylyForecastWeatherInfo later parse it as seconds since the epoch.
                            String dt = dicItem.getString("dt");

                            JSONObject dicTemp = dicItem.getJSONObject("temp");
                            // Each of the six temperatures is truncated to int as in the
                            // current-weather parse, so 14.9 becomes 14 and -0.5 becomes 0.
                            int tempDayInt = (int)dicTemp.getDouble("day");
                            int tempNightInt = (int)dicTemp.getDouble("night");
                            int tempEveInt = (int)dicTemp.getDouble("eve");
                            int tempMornInt = (int)dicTemp.getDouble("morn");
                            int tempMinInt = (int)dicTemp.getDouble("min");
                            int tempMaxInt = (int)dicTemp.getDouble("max");

                            String pressure = dicItem.getString("pressure");
                            String humidity = dicItem.getString("humidity");

                            JSONObject dicWeather = dicItem.getJSONArray("weather").getJSONObject(0);
                            String textMain = dicWeather.getString("main");
                            String textDescription = dicWeather.getString("description");
                            String icon = dicWeather.getString("icon");

                            // In this reply format, speed sits directly on each day item rather
                            // than inside a wind object.
                            String windSpeed = dicItem.getString("speed");

                            DaylyForecastWeatherInfo info = new DaylyForecastWeatherInfo();
                            info.dateTime = dt;
                            info.tempDay = String.valueOf(tempDayInt);
                            info.tempNight = String.valueOf(tempNightInt);
                            info.tempEvening = String.valueOf(tempEveInt);
                            info.tempMorning = String.valueOf(tempMornInt);
                            info.tempMin = String.valueOf(tempMinInt);
                            info.tempMax = String.valueOf(tempMaxInt);
                            info.pressure = pressure;
                            info.humidity = humidity;
                            info.weatherMain = textMain;
                            info.weatherDescription = textDescription;
                            info.weatherIcon = icon;
                            info.windSpeed = windSpeed;

                            infos.add(info);
                        }

                        // The Place is built only after every day has parsed, so it is never
                        // delivered with a partial forecast.
                        Place place = new Place();
                        place.cityId = id;
                        place.cityName = name;
                        place.countryName = country;
                        place.countryCode = country;
                        place.lat = lat;
                        place.lon = lon;

                        if (listener != null) {
                            listener.onWeatherForecastByCityIDLoad(place, infos, cnt);
                            return;
                        }
                    } catch (Exception e) {
                        Milog.d("Excepcion en weatherForecastByCityID " + e.toString());
                    }
                }
                if (listener != null) {
                    listener.onWeatherForecastByCityIDError("Error al hacer weatherForecastByCityID");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) {
                    listener.onWeatherForecastByCityIDError("Error al hacer weatherForecastByCityID");
                }
            }
        });
    }

    /**
     * Location record filled from a reply. cityId is kept as text, the same form the city-id
     * requests take as their key.
     */
    public static class Place {
        public String cityId;
        public String cityName;
        public String countryName;
        public String countryCode;
        public double lat;
        public double lon;

        @Override
        public String toString() {
            // With no city name, the result is the country alone, which can itself be null.
            // Otherwise it reads like "Madrid, ES".
            String s = countryName;
            if (cityName != null && cityName.length() != 0) {
                s = cityName + ", " + countryName;
            }
            return s;
        }
    }

    /**
     * Current-conditions record whose temperatures hold whole numbers as text. dateTime, windDeg,
     * windGust, cloudsAll and rain3h are not set by either parser in this class.
     */
    public static class WeatherInfo {
        public Place place;
        public String temp;
        public String pressure;
        public String humidity;
        public String tempMin;
        public String tempMax;
        public String weatherMain;
        public String weatherDescription;
        public String weatherIcon;
        public String windSpeed;
        public String dateTime;
        public String windDeg;
        public String windGust;
        public String cloudsAll;
        public String rain3h;
    }

    /**
     * One forecast day. dateTime holds the reply's timestamp in seconds as text, which the two
     * methods below convert for display.
     */
    public static class DaylyForecastWeatherInfo {
        public String dateTime;
        public String tempDay;
        public String tempNight;
        public String tempEvening;
        public String tempMorning;
        public String tempMin;
        public String tempMax;
        public String pressure;
        public String humidity;
        public String weatherMain;
        public String weatherDescription;
        public String weatherIcon;
        public String windSpeed;

        /**
         * Formats dateTime as day/month/year in the device's default time zone. The seconds value
         * is multiplied by 1000 because Date counts milliseconds, so "86400" becomes 86400000 ms.
         * A null or non-numeric dateTime throws inside the try and leaves the placeholder "--".
         */
        public String getFormattedDate() {
            String s = "--";
            try {
                // A fresh formatter per call avoids sharing one, since SimpleDateFormat instances
                // are not thread-safe.
                DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                long timestampLong = Long.parseLong(dateTime) * 1000L;
                Date netDate = (new Date(timestampLong));
                s = sdf.format(netDate);
            } catch (Exception e) {
            }
            return s;
        }

        /**
         * Describes dateTime relative to the current clock, using Android's localized wording.
         * DAY_IN_MILLIS is the smallest unit, so spans shorter than a day come out at day
         * resolution. Parse failures return "--" as in getFormattedDate.
         */
        public String getFormattedRelativeDate(Context context) {
            String s = "--";
            try {
                long timestampLong = Long.parseLong(dateTime) * 1000L;
                CharSequence chS = DateUtils.getRelativeTimeSpanString(timestampLong, (new Date()).getTime(), DateUtils.DAY_IN_MILLIS);
                s = chS.toString();
            } catch (Exception e) {
            }
            return s;
        }
    }
}
