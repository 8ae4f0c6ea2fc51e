package com.cymeria.fedme.app.common.owmapi;

import android.net.Uri;

import com.android.volley.Response;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;

public class OWMSearchServices {

    public static void cityName(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String cityName,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        // type=like requests a partial match on the city name rather than an exact match.
        // The typed name is URL-encoded, so spaces and query delimiters stay inside the q value.
        String partialUrl = "2.5/find?q="+Uri.encode(cityName);
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&type=like");
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        // log without the app id
        Milog.d("Call to " + partialUrl.substring(0, partialUrl.lastIndexOf("&APPID=")));
        client.get(null, partialUrl, null, responseListener, errorListener);
    }

    public static void latLon(
            VolleyServicesClient client,
            String openWeatherMapAppID,
            String lat,
            String lon,
            Response.Listener<String> responseListener,
            Response.ErrorListener errorListener
    ) {
        String partialUrl = "2.5/find?lat="+lat+"&lon="+lon;
        partialUrl=partialUrl+"&units=metric";
        partialUrl = partialUrl.concat("&type=like");
        partialUrl = partialUrl.concat("&APPID=" + openWeatherMapAppID);
        // log without the app id
        Milog.d("Call to " + partialUrl.substring(0, partialUrl.lastIndexOf("&APPID=")));
        client.get(null, partialUrl, null, responseListener, errorListener);
    }
}
