/*
 * Represents a point of interest as a Post with coordinates, and loads the points that fall inside
 * a map rectangle. loadPoisAsync sends the language and the corner coordinates through
 * WPAppServices.pois_map. It parses the "pois" array of the JSON reply and hands the list to a
 * PoiMapListListener. Each response path ends in at most one listener call, which comes after the
 * method has returned.
 */
package com.cymeria.fedme.app.common.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.common.wpapi.WPAppServices;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Poi extends Post {

    /**
     * Coordinates read with getDouble from the lat and lon keys of each reply item.
     */
    public double lat;
    public double lon;

    public interface PoiMapListListener {
        void onPoiMapListLoad(ArrayList<Poi> pois);

        void onPoiMapListLoadError(String error);
    }

    /**
     * The four corners are sent as text from String.valueOf, so topLat 40.5 becomes "40.5". lang
     * is added only when non-empty. Nothing here checks the relative order of the top and bottom
     * values.
     */
    public static void loadPoisAsync(VolleyServicesClient client, String lang, double topLat, double topLon, double bottomLat, double bottomLon, final PoiMapListListener listener) {
        HashMap<String, String> params = new HashMap<>();
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);
        params.put("topLat", String.valueOf(topLat));
        params.put("topLon", String.valueOf(topLon));
        params.put("bottomLat", String.valueOf(bottomLat));
        params.put("bottomLon", String.valueOf(bottomLon));

        WPAppServices.pois_map(client, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("")) {
                    Milog.d("Response: " + response);
                    try {
                        ArrayList<Poi> pois = new ArrayList<>();

                        // Si no empieza por '[' se descarta el primer caracter
                        if (!response.startsWith("[")) {
                            response = response.substring(1);
                        }

                        JSONObject dicRes = new JSONObject(response);
                        JSONArray arrayItems = dicRes.getJSONArray("pois");
                        // Each item needs id, title, lat and lon. A missing key or a non-numeric
                        // coordinate throws, and the whole list is replaced by the error callback.
                        // description and the dates keep their default values.
                        for(int i = 0; i < arrayItems.length(); i++) {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            String id = dicItem.getString("id");
                            String title = dicItem.getString("title");
                            double lat = dicItem.getDouble("lat");
                            double lon = dicItem.getDouble("lon");

                            Poi poi = new Poi();
                            poi.id = id;
                            poi.title = title;
                            poi.lat = lat;
                            poi.lon = lon;

                            pois.add(poi);
                        }

                        if (listener != null) {
                            listener.onPoiMapListLoad(pois);
                            // This return keeps the error callback below from also running.
                            return;
                        }

                    } catch (Exception e) {
                        Milog.d("Excepcion en loadPoisAsync "+e.toString());
                    }
                }

                // Reached on an empty body or a parse failure. The cause goes only to the log.
                if (listener != null) listener.onPoiMapListLoadError("Error al hacer loadPoisAsync");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) listener.onPoiMapListLoadError("Error al hacer loadPoisAsync");
            }
        });
    }
}
