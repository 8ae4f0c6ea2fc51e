/*
 * Builds query paths for daily-forecast requests by city name, by coordinates or by city id, and
 * sends each as an untagged GET through the given client. Each adds a day count in cnt, metric
 * units, the language and the app id, in that order, with all values in the query string. The
 * listeners are passed straight through to Volley.
 */
package com.cymeria.fedme.app.common.owmapi;

import com.android.volley.Response;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;

public class OWMForecastServices {

    public static void cityName(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String cityName,
            String countryCode,
            String numDays,
            String lang,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {

        // The city name is appended as given, without URL encoding.
        String partialUrl = "2.5/forecast/daily?q="+cityName;
        // With a country code the query becomes "name,code", e.g. "q=Madrid,es"; a null or empty
        // code leaves just the name.
        if(countryCode!=null && countryCode.length()>0) {
        partialUrl = partialUrl.concat(","+countryCode);
        }
        // numDays is a string and goes in unchanged, so "7" gives "&cnt=7".
        partialUrl = partialUrl.concat("&cnt="+numDays);
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&lang=" + lang);
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        // Null params: everything the server needs travels in the URL built above.
        client.get(null, partialUrl, null, responseListener, errorListener);
    }

    public static void latLon(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String lat,
            String lon,
            String numDays,
            String lang,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The coordinates are placed as given, e.g. lat "40.4" and lon "-3.7" give
        // "lat=40.4&lon=-3.7".
        String partialUrl = "2.5/forecast/daily?lat="+lat+"&lon="+lon;
        partialUrl = partialUrl.concat("&cnt="+numDays);
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&lang=" + lang);
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        client.get(null, partialUrl, null, responseListener, errorListener);
    }

    public static void cityId(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String cityId,
            String numDays,
            String lang,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The city id is appended as given, followed by the same cnt, units, lang and APPID
        // parameters.
        String partialUrl = "2.5/forecast/daily?id="+cityId;
        partialUrl = partialUrl.concat("&cnt="+numDays);
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&lang=" + lang);
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        client.get(null, partialUrl, null, responseListener, errorListener);
    }
}
