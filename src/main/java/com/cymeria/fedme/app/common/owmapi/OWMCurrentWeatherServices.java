/*
 * Builds query paths for current-weather requests by city name, by coordinates or by city id. Each
 * path always adds metric units, the language and the app id. Each is sent as a GET through the
 * given client, untagged and with no params. The listeners are passed straight through to Volley.
 */
package com.cymeria.fedme.app.common.owmapi;

import android.net.Uri;

import com.android.volley.Response;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;

public class OWMCurrentWeatherServices {

    public static void cityName(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String cityName,
            String countryCode,
            String lang,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The city name is URL-encoded, so spaces or '&' in it stay inside the q value.
        String partialUrl = "2.5/weather?q="+Uri.encode(cityName);
        // A null or empty country code is skipped; for "San Sebastian" and "es" the path becomes
        // "2.5/weather?q=San%20Sebastian,es".
        if(countryCode!=null && countryCode.length()>0) {
        partialUrl = partialUrl.concat(","+countryCode);
        }
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&lang=" + lang);
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        // The params are null because the whole query is already in the path; the client prefixes
        // its base URL.
        client.get(null, partialUrl, null, responseListener, errorListener);
    }

    public static void latLon(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String lat,
            String lon,
            String lang,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The coordinates go into the query exactly as the caller formatted them.
        String partialUrl = "2.5/weather?lat="+lat+"&lon="+lon;
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&lang=" + lang);
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        client.get(null, partialUrl, null, responseListener, errorListener);
    }

    public static void cityId(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String cityId,
            String lang,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The city id is appended as given.
        String partialUrl = "2.5/weather?id="+cityId;
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&lang=" + lang);
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        client.get(null, partialUrl, null, responseListener, errorListener);
    }
}
