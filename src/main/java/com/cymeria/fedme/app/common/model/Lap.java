/*
 * Lists, loads, installs and uninstalls trail stages (etapas). Data comes either from remote
 * services called through WPAppServices with a VolleyServicesClient, or from the local SQLite
 * tables etapas, senderos, terms, terms_etapas, terms_senderos and recursos. The list and map
 * queries read their filters from MainApp preferences, and they use the local tables only when the
 * show-only-installed preference is set. A single stage is read locally only when an etapas row
 * with its id exists. Installing loads the stage with its Trail and terms, then writes them with
 * insert-if-absent statements in one DBTransaction; uninstalling loads it the same way, deletes
 * its map file and removes its rows. The public ...Async methods return nothing: database work
 * runs in AsyncTask background threads, and results reach callers through the nested listener
 * interfaces.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.db.DBManager;
import com.cymeria.fedme.app.common.db.DBTransaction;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.common.utils.Util;
import com.cymeria.fedme.app.common.utils.WKTUtil;
import com.cymeria.fedme.app.common.wpapi.WPAppServices;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one stage. Which fields are filled depends on the loader that built it: list loaders set
 * only summary fields, map loaders set id, title and marker coordinates, and the single-stage
 * loaders fill nearly everything, including the parent trail.
 */
public class Lap extends Post {
    /**
     * Parent trail. loadOnlineLapAsync builds it from the sendero object, and getInstalledLap
     * loads it through Trail.getInstalledTrail when id_sendero is not null. The list and map
     * loaders leave it null.
     */
    public Trail trail;
    /**
     * Comes from posicion in the stage response or from etapas.posicion, and is written back with
     * %d on install.
     */
    public int posicion;
    public double longitud;
    /**
     * Both elevation values come from desnivel_pos and desnivel_neg. Install writes them with %f,
     * which keeps six decimals.
     */
    public double desnivelPositivo;
    public double desnivelNegativo;
    public String observaciones;
    public String web;
    public String restriccionesMedioambientales;
    /**
     * The online loader sets this only when capa_base is a JSON object. getInstalledLap always
     * sets it, taking fileName and url from subqueries that give NULL when no matching recursos
     * row exists.
     */
    public Resource map; // Capa base
    /**
     * Route geometry as WKT text, stored in etapas.wkt. getMapInstalledLaps parses it through
     * WKTUtil to place the map marker.
     */
    public String wkt;
    public String recorrido;
    /**
     * Stage-type terms. Online it stays null when tipos_etapa is empty; locally it holds whatever
     * LapTypeTerm.getLapTypesForLocalLap returns.
     */
    public ArrayList<LapTypeTerm> tiposEtapa;
    public String matricula;
    /**
     * Read with getDouble from tiempo_estimado. In the local loader, a parse failure leaves it at
     * 0.
     */
    public double tiempoEstimado;
    public String origen;
    public String destino;
    public String denominacion;
    /**
     * Never read from a response: both single-stage loaders set it to true only when at least one
     * stage-type term was found.
     */
    public boolean homologado;
    /**
     * Marker coordinates. They come from the latitud and longitud strings of the laps_map
     * response, or from the middle route vertex in getMapInstalledLaps, and stay 0 when neither
     * applies.
     */
    public float latit;
    public float longit;
    /**
     * Filled only by the remote list loader, from the distancia key. Local lists leave it at 0.
     */
    public int distanciaUsuarioMetros;
    /**
     * Both are kept as plain text exactly as received, from homologacion and renovacion online or
     * from the etapas columns locally, and are never parsed.
     */
    public String primeraHomologacion;
    public String fechaRenovacion;

    /**
     * Receives one loaded stage. The local path can pass null to onLapItemLoad when no etapas row
     * matches, while the online path reports its problems only through onLapItemLoadError.
     */
    public interface LapItemListener {
        public void onLapItemLoad(Lap lap);
        public void onLapItemLoadError(String error);
    }

    /**
     * onLapInstall receives the stage as it was loaded, after the insert statements have run.
     * onLapInstallError only relays a failure to load the stage.
     */
    public interface LapInstallListener {
        public void onLapInstall(Lap lap);
        public void onLapInstallError(String error);
    }

    /**
     * onLapUninstall receives the stage as it was loaded before its rows were deleted.
     * onLapUninstallError only relays a load failure.
     */
    public interface LapUninstallListener {
        public void onLapUninstall(Lap lap);
        public void onLapUninstallError(String error);
    }

    /**
     * Receives one page of summary stages. The local path reports only through onLapListLoad,
     * never through onLapListLoadError.
     */
    public interface LapListListener {
        public void onLapListLoad(ArrayList<Lap> arrayLaps);
        public void onLapListLoadError(String error);
    }

    /**
     * Receives stages carrying only id, title and coordinates, meant for drawing markers. Like the
     * list listener, the local path calls only the success method.
     */
    public interface LapMapListListener {
        public void onLapMapListLoad(ArrayList<Lap> arrayLaps);
        public void onLapMapListLoadError(String error);
    }

    /**
     * hasMap and mapSize are copied unchanged from has_map and map_size in the install-info
     * response.
     */
    public interface LapInstallInfoListener {
        public void onLapInstallInfoLoad(boolean hasMap, long mapSize);
        public void onLapInstallInfoError(String error);
    }

    /**
     * The id asked about is passed back, so one listener can tell apart the answers to several
     * checks.
     */
    public interface LapInstallCheckerListener {
        public void isLapInstalled(String idLap, boolean installed);
    }

    /**
     * Turns a value into an SQL literal. Null becomes the bare keyword NULL; anything else is
     * single-quoted by DatabaseUtils.sqlEscapeString with inner quotes doubled, so 12 becomes '12'
     * and it's becomes 'it''s'. The id values in the SQL below are built with it.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Indica si la etapa está instalada de forma asíncrona
     *
     * @param idLap
     * @param a Necesaria para acceder a MainApp
     * @param listener
     */
    public static void checkIfLapIsInstalledAsync(final String idLap, final Application a, final LapInstallCheckerListener listener) {
        // The database check runs in doInBackground, off the main thread, and the listener is
        // called from onPostExecute on the main thread. isLapInstalled returns a primitive, so the
        // unboxed result is never null.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return isLapInstalled(idLap, a);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    listener.isLapInstalled(idLap, result);
                }
            }
        }.execute();
    }

    /**
     * Carga una lista de etapas de forma asíncrona
     * La etapa define un sendero completo.
     *
     * @param a Necesa para acceder a la clase MainApp
     * @param c Cliente para realizar la consulta al servidor
     * @param n Para filtrar el número de etapas
     * @param p Para filtrar por página
     * @param lang Para filtrar el idioma
     * @param listener
     */
    public static void loadLapListAsync(final Application a, final VolleyServicesClient c, final int n, final int p, final String lang, final LapListListener listener) {
        /* Recuperar configuración de filtros de la aplicación */
        MainApp app = (MainApp) a;
        // The filters come from MainApp preferences, not from parameters. Unset ones fall back to
        // false, 0, 0f or an empty string, and those defaults are still sent to the server in the
        // remote branch below.
        boolean activateGeoSearch = app.preferences.getBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, false);
        int radiousKms = app.preferences.getInt(app.FILTER_KEY_LAP_RADIO_SEARCH_KMS, 0);
        float userLat = app.preferences.getFloat(app.FILTER_KEY_LAP_USER_LATITUDE, 0f);
        float userLon = app.preferences.getFloat(app.FILTER_KEY_LAP_USER_LONGITUDE, 0f);
        String searchText = app.preferences.getString(app.FILTER_KEY_LAP_SEARCH_TEXT, "");
        int maxLengthKms = app.preferences.getInt(app.FILTER_KEY_LAP_MAX_LENGTH_KMS, 0);
        int posRampM = app.preferences.getInt(app.FILTER_KEY_LAP_POS_RAMP, 0);
        int negRampM = app.preferences.getInt(app.FILTER_KEY_LAP_NEG_RAMP, 0);
        int timeHours = app.preferences.getInt(app.FILTER_KEY_LAP_MAX_TIME_H, 0);
        String tidItinerarioSel = app.preferences.getString(app.FILTER_KEY_LAP_ITINERARIO_SENDERO, "");
        // The selected interest-aspect term ids. The join loop below reads its size directly, so
        // this call is expected to return a list, possibly empty.
        ArrayList<String> tidsAspectosInteresSel = Util.getStringArrayPref(app.preferences, app.FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO);
        // When true, every filter read above is ignored, and so is lang: the local query pages
        // only by n and p.
        boolean onlyInstalled = app.preferences.getBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, false);

        // Comprobamos si hay que distinguir que sea desde local
        if (onlyInstalled) {
            // returnArray is written in doInBackground and read in onPostExecute. AsyncTask runs
            // these one after the other and makes the write visible on the main thread.
            new AsyncTask<Void, Void, Void>() {
                ArrayList<Lap> returnArray = new ArrayList<>();

                // Errors are not reported on this path. An empty list simply means no installed
                // stage falls on that page.
                @Override
                protected Void doInBackground(Void... params) {
                    // Buscamos las etapas instaladas con el filtro simple
                    returnArray = getListInstalledLaps(a, n, p);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (listener != null) {
                        listener.onLapListLoad(returnArray);
                    }
                }
            }.execute();

        } else {
            /* Cargar lista de etapas de forma remota */
            HashMap<String, String> params = new HashMap<>();
            // num and pag carry n and p unchanged as decimal text; for example, n=20 and p=2
            // become num=20 and pag=2. Paging is left to the server.
            params.put("num", String.valueOf(n));
            params.put("pag", String.valueOf(p));
            Milog.d("Pongo param pag en loadList: " + p);
            // lang is left out entirely when it is null or empty, rather than sent blank.
            if (lang != null && !lang.isEmpty()) {
                params.put("lang", lang);
            }
            // geo_search is always sent, as 1 or 0. The radius and user position are sent even
            // when it is 0.
            if (activateGeoSearch) {
                params.put("geo_search", "1");
            } else {
                params.put("geo_search", "0");
            }
            params.put("radious_kms", String.valueOf(radiousKms));
            // String.valueOf on a float always uses a dot as decimal point, whatever the locale,
            // so 37.5f is sent as 37.5.
            params.put("user_lat", String.valueOf(userLat));
            params.put("user_lon", String.valueOf(userLon));
            params.put("search_text", searchText);
            params.put("max_length", String.valueOf(maxLengthKms));
            params.put("pos_ramp", String.valueOf(posRampM));
            params.put("neg_ramp", String.valueOf(negRampM));
            params.put("time", String.valueOf(timeHours));
            params.put("itinerario", tidItinerarioSel);
            // Joins the selected ids with commas and no spaces. For example, [4, 9, 12] gives
            // 4,9,12, and an empty selection gives an empty string, which is still sent as
            // aspectos_interes.
            String aspectosInteresTidsComas = "";
            for (int i = 0; i < tidsAspectosInteresSel.size(); i++) {
                String tid = tidsAspectosInteresSel.get(i);
                if (i == 0) {
                    aspectosInteresTidsComas += tid;
                } else {
                    aspectosInteresTidsComas += "," + tid;
                }
            }
            params.put("aspectos_interes", aspectosInteresTidsComas);
            // Volley delivers both onResponse and onErrorResponse on the main thread, so the
            // listener is called there.
            WPAppServices.laps_list(
                    c,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // A null or empty body skips parsing and goes straight to the error
                            // call at the end of this method.
                            if (response != null && !response.equals("")) {
                                Milog.d("Response: " + response);
                                try {
                                    ArrayList<Lap> laps = new ArrayList<>();
                                    String jsonString;
                                    // Si la respuesta no empieza por '[' se descarta su primer carácter
                                    if (response.startsWith("[")) {
                                        jsonString = response;
                                    } else {
                                        jsonString = response.substring(1);
                                    }
                                    // The body must parse as a JSON object holding a laps array.
                                    // Malformed JSON or a missing laps key throws, and the catch
                                    // below turns that into the error callback.
                                    JSONObject dicRes = new JSONObject(jsonString);
                                    // Bucle para recorrer cada uno de los items del diccionario de respuesta recibido
                                    JSONArray arrayItems = dicRes.getJSONArray("laps");
                                    // Each item needs all nine keys read below. One missing or
                                    // non-numeric value aborts the whole list, not just that item.
                                    for(int i = 0; i < arrayItems.length(); i++) {
                                        JSONObject dicItem = arrayItems.getJSONObject(i);

                                        String postId = dicItem.getString("id");
                                        String title = dicItem.getString("title");
                                        String matricula = dicItem.getString("matricula");
                                        String origen = dicItem.getString("origen");
                                        String destino = dicItem.getString("destino");
                                        double longitud = dicItem.getDouble("longitud");
                                        double desnivel_pos = dicItem.getDouble("desnivel_pos");
                                        double desnivel_neg = dicItem.getDouble("desnivel_neg");
                                        // getInt cuts off a fractional distance, so 1534.7 is
                                        // stored as 1534.
                                        int distanciaUsuarioMetros = dicItem.getInt("distancia");

                                        // Only the summary fields are set; description, trail, map
                                        // and wkt stay null.
                                        Lap lap = new Lap();
                                        lap.id = postId;
                                        lap.title = title;
                                        lap.matricula = matricula;
                                        lap.origen = origen;
                                        lap.destino = destino;
                                        lap.longitud = longitud;
                                        lap.desnivelPositivo = desnivel_pos;
                                        lap.desnivelNegativo = desnivel_neg;
                                        lap.distanciaUsuarioMetros = distanciaUsuarioMetros;

                                        laps.add(lap);
                                    }

                                    // Success returns early. With a null listener, control falls
                                    // through to the error block, whose own listener check then
                                    // does nothing.
                                    if (listener != null) {
                                        listener.onLapListLoad(laps);
                                        return;
                                    }
                                } catch (Exception e) {
                                    Milog.d("Excepcion en loadLapList " + e.toString());
                                }
                            }
                            // Reached after an empty body, after any exception caught above, or
                            // when the listener is null.
                            if (listener != null) {
                                listener.onLapListLoadError("Error al hacer loadLapList");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Milog.d("Error: " + error);
                            if (listener != null) {
                                listener.onLapListLoadError("Error al hacer onLapListLoadError");
                            }
                        }
                    }
            );
        }


    }

    /**
     * Carga una lista con ids, titulos y posiciones de las etapas de forma asíncrona
     *
     * @param a Necesa para acceder a la clase MainApp
     * @param c Cliente para realizar la consulta al servidor
     * @param lang Para filtrar el idioma
     * @param listener
     */
    public static void loadLapMapListAsync(final Application a, final VolleyServicesClient c, final String lang, final LapMapListListener listener) {
        /* Recuperar configuración de filtros de la aplicación */
        MainApp app = (MainApp) a;
        // Same preference filters as loadLapListAsync, but without num or pag: the map request
        // asks for all matching stages at once.
        boolean activateGeoSearch = app.preferences.getBoolean(app.FILTER_KEY_LAP_ACTIVATE_RADIO_SEARCH, false);
        int radiousKms = app.preferences.getInt(app.FILTER_KEY_LAP_RADIO_SEARCH_KMS, 0);
        float userLat = app.preferences.getFloat(app.FILTER_KEY_LAP_USER_LATITUDE, 0f);
        float userLon = app.preferences.getFloat(app.FILTER_KEY_LAP_USER_LONGITUDE, 0f);
        String searchText = app.preferences.getString(app.FILTER_KEY_LAP_SEARCH_TEXT, "");
        int maxLengthKms = app.preferences.getInt(app.FILTER_KEY_LAP_MAX_LENGTH_KMS, 0);
        int posRampM = app.preferences.getInt(app.FILTER_KEY_LAP_POS_RAMP, 0);
        int negRampM = app.preferences.getInt(app.FILTER_KEY_LAP_NEG_RAMP, 0);
        int timeHours = app.preferences.getInt(app.FILTER_KEY_LAP_MAX_TIME_H, 0);
        String tidItinerarioSel = app.preferences.getString(app.FILTER_KEY_LAP_ITINERARIO_SENDERO, "");
        ArrayList<String> tidsAspectosInteresSel = Util.getStringArrayPref(app.preferences, app.FILTER_KEY_LAP_ASPECTOS_INTERES_SENDERO);
        boolean onlyInstalled = app.preferences.getBoolean(app.FILTER_KEY_LAP_SHOW_ONLY_INSTALLED, false);

        // Comprobamos si hay que distinguir que sea desde local
        if (onlyInstalled) {
            new AsyncTask<Void, Void, Void>() {
                ArrayList<Lap> returnArray = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Buscamos las etapas instaladas con el filtro simple
                    returnArray = getMapInstalledLaps(a);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (listener != null) {
                        listener.onLapMapListLoad(returnArray);
                    }
                }
            }.execute();

        } else {
            /* Cargar mapa de etapas de forma remota */
            HashMap<String, String> params = new HashMap<>();
            // The same parameter set as the list request, minus num and pag.
            if (lang != null && !lang.isEmpty()) {
                params.put("lang", lang);
            }
            if (activateGeoSearch) {
                params.put("geo_search", "1");
            } else {
                params.put("geo_search", "0");
            }
            params.put("radious_kms", String.valueOf(radiousKms));
            params.put("user_lat", String.valueOf(userLat));
            params.put("user_lon", String.valueOf(userLon));
            params.put("search_text", searchText);
            params.put("max_length", String.valueOf(maxLengthKms));
            params.put("pos_ramp", String.valueOf(posRampM));
            params.put("neg_ramp", String.valueOf(negRampM));
            params.put("time", String.valueOf(timeHours));
            params.put("itinerario", tidItinerarioSel);
            String aspectosInteresTidsComas = "";
            for (int i = 0; i < tidsAspectosInteresSel.size(); i++) {
                String tid = tidsAspectosInteresSel.get(i);
                if (i == 0) {
                    aspectosInteresTidsComas += tid;
                } else {
                    aspectosInteresTidsComas += "," + tid;
                }
            }
            params.put("aspectos_interes", aspectosInteresTidsComas);
            // Each laps item in the response becomes a Lap with only id, title and marker
            // coordinates.
            WPAppServices.laps_map(
                    c,
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null && !response.equals("")) {
                                Milog.d("Response: " + response);
                                try {
                                    ArrayList<Lap> laps = new ArrayList<>();
                                    String jsonString;
                                    // Si la respuesta no empieza por '[' se descarta su primer carácter
                                    if (response.startsWith("[")) {
                                        jsonString = response;
                                    } else {
                                        jsonString = response.substring(1);
                                    }
                                    JSONObject dicRes = new JSONObject(jsonString);
                                    // Bucle para recorrer cada uno de los items del diccionario de respuesta recibido
                                    JSONArray arrayItems = dicRes.getJSONArray("laps");
                                    for(int i = 0; i < arrayItems.length(); i++) {
                                        JSONObject dicItem = arrayItems.getJSONObject(i);

                                        String postId = dicItem.getString("id");
                                        String title = dicItem.getString("title");
                                        // Both coordinates are read as strings and parsed with
                                        // Float.parseFloat. A non-numeric value throws
                                        // NumberFormatException, which is caught below and fails
                                        // the whole map list.
                                        float latitud = Float.parseFloat(dicItem.getString("latitud"));
                                        float longitud = Float.parseFloat(dicItem.getString("longitud"));

                                        Lap lap = new Lap();
                                        lap.id = postId;
                                        lap.title = title;
                                        lap.latit = latitud;
                                        lap.longit = longitud;

                                        laps.add(lap);
                                    }

                                    // As in the list loader, success returns early and every other
                                    // path ends in onLapMapListLoadError.
                                    if (listener != null) {
                                        listener.onLapMapListLoad(laps);
                                        return;
                                    }
                                } catch (Exception e) {
                                    Milog.d("Excepcion en loadLapsMap " + e.toString());
                                }
                            }
                            if (listener != null) {
                                listener.onLapMapListLoadError("Error al hacer loadLapMapListAsync");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Milog.d("Error: " + error);
                            if (listener != null) {
                                listener.onLapMapListLoadError("Error al hacer loadLapMapListAsync");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Carga una etapa de forma asíncrona
     * La etapa define un sendero. Si la etapa está instalada, consulta a bases de datos local
     *
     * @param a Necesa para acceder a la clase MainApp
     * @param c Cliente para realizar la consulta al servidor
     * @param id Id de la etapa a obtener datos
     * @param listener
     */
    public static void loadLapAsync(final Application a, final VolleyServicesClient c, final String id, final LapItemListener listener) {
        // Picks the source on every call. A stage with an etapas row is read only from the local
        // database, so server-side changes to it are not seen while it stays installed; any other
        // stage is fetched online. The chosen loader is started from the main thread inside the
        // check's callback.
        checkIfLapIsInstalledAsync(id, a, new LapInstallCheckerListener() {
            @Override
            public void isLapInstalled(String idTr, boolean installed) {
                if (installed) {
                    Milog.d("[loadLapAsync] La etapa está instalada");
                    loadOfflineLapAsync(a, id, listener);
                } else {
                    Milog.d("[loadLapAsync] La etapa NO está instalada");
                    loadOnlineLapAsync(a, c, id, listener);
                }
            }
        });
    }

    /**
     * Carga una etapa de offline
     *
     * @param a Necesa para acceder a la clase MainApp
     * @param id Id de la etapa a obtener datos
     * @param listener
     */
    public static void loadOfflineLapAsync(final Application a, final String id, final LapItemListener listener) {
        // The initial new Lap() is replaced by what getInstalledLap returns, and that is null when
        // no row matches. onLapItemLoad can therefore receive null.
        new AsyncTask<Void, Void, Void>() {
            Lap returnItem = new Lap();

            @Override
            protected Void doInBackground(Void... params) {
                returnItem = getInstalledLap(id, a);
                if (returnItem == null) {
                    Milog.d("[loadOfflineLapAsync] La etapa retornada de offline es nula");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (listener != null) {
                    // Called whether or not a stage was found; there is no error callback on this
                    // path.
                    listener.onLapItemLoad(returnItem);
                }
            }
        }.execute();
    }

    /**
     * Carga una etapa de forma remota
     *
     * @param a Necesa para acceder a la clase MainApp
     * @param c Cliente para realizar la consulta al servidor
     * @param id Id de la etapa a obtener datos
     * @param listener
     */
    public static void loadOnlineLapAsync(final Application a, final VolleyServicesClient c, final String id, final LapItemListener listener) {
        // app.deviceLang is always sent as lang, unlike the list loaders, which leave out an empty
        // language.
        MainApp app = (MainApp) a;

        /* Cargar etapa remota */
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("lang", app.deviceLang);
        WPAppServices.lap(
                c,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !response.equals("")) {
                            Milog.d("Response: " + response);
                            try {
                                String jsonString;
                                // Si la respuesta no empieza por '[' se descarta su primer carácter
                                if (response.startsWith("[")) {
                                    jsonString = response;
                                } else {
                                    jsonString = response.substring(1);
                                }
                                // The body must hold two objects, etapa and sendero. If either is
                                // missing, or any key read below is missing, a JSONException ends
                                // parsing and the error callback fires.
                                JSONObject dicResponse = new JSONObject(jsonString);
                                JSONObject dicEtapa = dicResponse.getJSONObject("etapa");

                                /* Etapa recibida */
                                String postIdEtapa = dicEtapa.getString("id");
                                // Each of these keys must be present. posicion is read with
                                // getInt, which cuts off a fractional value, and the four numeric
                                // stage values are read with getDouble.
                                String titleEtapa = dicEtapa.getString("title");
                                String descripcionEtapa = dicEtapa.getString("descripcion");
                                String observacionesEtapa = dicEtapa.getString("observaciones");
                                String denominacionEtapa = dicEtapa.getString("denominacion");
                                String matriculaEtapa = dicEtapa.getString("matricula");
                                String origenEtapa = dicEtapa.getString("origen");
                                String destinoEtapa = dicEtapa.getString("destino");
                                int posicionEtapa = dicEtapa.getInt("posicion");
                                double longitudEtapa = dicEtapa.getDouble("longitud");
                                double desnivel_posEtapa = dicEtapa.getDouble("desnivel_pos");
                                double desnivel_negEtapa = dicEtapa.getDouble("desnivel_neg");
                                double tiempo_estimadoEtapa = dicEtapa.getDouble("tiempo_estimado");
                                String homologacionEtapa = dicEtapa.getString("homologacion");
                                String renovacionEtapa = dicEtapa.getString("renovacion");
                                String webEtapa = dicEtapa.getString("web");
                                String restriccionesEtapa = dicEtapa.getString("restricciones");
                                String recorridoEtapa = dicEtapa.getString("recorrido");
                                String wktEtapa = dicEtapa.getString("wkt");

                                Lap lap = new Lap();
                                // Tipos Etapa asociados a etapa
                                JSONArray arrayTiposEtapa = dicEtapa.getJSONArray("tipos_etapa");
                                // When tipos_etapa has entries, each becomes a LapTypeTerm and
                                // homologado is set. When it is empty, tiposEtapa stays null and
                                // homologado stays false.
                                if (arrayTiposEtapa != null && arrayTiposEtapa.length() > 0) {
                                    lap.homologado = true;
                                    lap.tiposEtapa = new ArrayList<>();
                                    for (int i = 0; i < arrayTiposEtapa.length(); i++) {
                                        JSONObject dicTipoEtapa = arrayTiposEtapa.getJSONObject(i);
                                        String id = dicTipoEtapa.getString("id");
                                        String slug = dicTipoEtapa.getString("slug");
                                        String name = dicTipoEtapa.getString("name");
                                        String tax = dicTipoEtapa.getString("tax");

                                        LapTypeTerm lapType = new LapTypeTerm();
                                        lapType.termId = id;
                                        // Text fields go through Util.cleanTextForSQLInsert here,
                                        // when they are loaded, because installLapAsync later
                                        // places these values between single quotes in its INSERT
                                        // statements as they are. Term ids are kept as received.
                                        lapType.slug = Util.cleanTextForSQLInsert(slug);
                                        lapType.name = Util.cleanTextForSQLInsert(name);
                                        lapType.tax = Util.cleanTextForSQLInsert(tax);
                                        lap.tiposEtapa.add(lapType);
                                    }
                                }

                                lap.id = postIdEtapa;
                                // The same cleaning applies to every stage text field; the numeric
                                // fields are copied as parsed.
                                lap.title = Util.cleanTextForSQLInsert(titleEtapa);
                                lap.description = Util.cleanTextForSQLInsert(descripcionEtapa);
                                lap.observaciones = Util.cleanTextForSQLInsert(observacionesEtapa);
                                lap.matricula = Util.cleanTextForSQLInsert(matriculaEtapa);
                                lap.denominacion = Util.cleanTextForSQLInsert(denominacionEtapa);
                                lap.origen = Util.cleanTextForSQLInsert(origenEtapa);
                                lap.destino = Util.cleanTextForSQLInsert(destinoEtapa);
                                lap.posicion = posicionEtapa;
                                lap.longitud = longitudEtapa;
                                lap.desnivelPositivo = desnivel_posEtapa;
                                lap.desnivelNegativo = desnivel_negEtapa;
                                lap.tiempoEstimado = tiempo_estimadoEtapa;
                                lap.primeraHomologacion = Util.cleanTextForSQLInsert(homologacionEtapa);
                                lap.fechaRenovacion = Util.cleanTextForSQLInsert(renovacionEtapa);
                                lap.web = Util.cleanTextForSQLInsert(webEtapa);
                                lap.restriccionesMedioambientales = Util.cleanTextForSQLInsert(restriccionesEtapa);
                                lap.recorrido = Util.cleanTextForSQLInsert(recorridoEtapa);
                                // Capa base Etapa (mapa)
                                Object capa_baseEtapaObj = dicEtapa.get("capa_base");
                                if (capa_baseEtapaObj != null && capa_baseEtapaObj.getClass().equals(JSONObject.class)) {
                                    JSONObject dicCapaBaseEtapa = (JSONObject) capa_baseEtapaObj;
                                    String id_capa_base = dicCapaBaseEtapa.getString("id");
                                    String url_capa_base = dicCapaBaseEtapa.getString("url");
                                    Resource resCapaBase = new Resource();
                                    resCapaBase.id = id_capa_base;
                                    // idPost ties the resource to this stage. It is the id_post
                                    // matched by getInstalledLap's subqueries and by the recursos
                                    // DELETE in uninstallLapAsync.
                                    resCapaBase.idPost = postIdEtapa;
                                    resCapaBase.url = Util.cleanTextForSQLInsert(url_capa_base);
                                    resCapaBase.type = Resource.TIPO_MAPA; // Tipo capa base (mapa)
                                    // Recuperar el nombre del fichero del path de descarga
                                    String fileNameExt = url_capa_base.substring(url_capa_base.lastIndexOf('/') + 1);
                                    resCapaBase.fileName = fileNameExt;
                                    Milog.d("Fichero de mapa descargado: " + fileNameExt);
                                    lap.map = resCapaBase;
                                }
                                // wkt gets the same text cleaning as the other stage strings
                                // before being stored on the Lap.
                                lap.wkt = Util.cleanTextForSQLInsert(wktEtapa);

                                /* Sendero recibido */
                                Trail trail = new Trail();
                                // sendero is the parent trail. Its text fields go through the same
                                // cleaning as the stage's.
                                JSONObject dicSendero = dicResponse.getJSONObject("sendero");

                                String postIdSendero = dicSendero.getString("id");
                                String titleSendero = dicSendero.getString("title");
                                String descripcionSendero = dicSendero.getString("descripcion");
                                String observacionesSendero = dicSendero.getString("observaciones");
                                String denominacionSendero = dicSendero.getString("denominacion");
                                String matriculaSendero = dicSendero.getString("matricula");
                                String origenSendero = dicSendero.getString("origen");
                                String destinoSendero = dicSendero.getString("destino");
                                String cartografiaSendero = dicSendero.getString("cartografia");
                                String folletoSendero = dicSendero.getString("folleto");
                                String webSendero = dicSendero.getString("web");
                                String enlacesOtrosSenderosSendero = dicSendero.getString("enlaces_otros_senderos");
                                // num_etapas and longitud are the only numeric trail fields, read
                                // with getInt and getDouble.
                                int numEtapasSendero = dicSendero.getInt("num_etapas");
                                double longitudSendero = dicSendero.getDouble("longitud");

                                trail.id = postIdSendero;
                                trail.title = Util.cleanTextForSQLInsert(titleSendero);
                                trail.description = Util.cleanTextForSQLInsert(descripcionSendero);
                                trail.observaciones = Util.cleanTextForSQLInsert(observacionesSendero);
                                trail.denominacion = Util.cleanTextForSQLInsert(denominacionSendero);
                                trail.matricula = Util.cleanTextForSQLInsert(matriculaSendero);
                                trail.origen = Util.cleanTextForSQLInsert(origenSendero);
                                trail.destino = Util.cleanTextForSQLInsert(destinoSendero);
                                trail.cartografia = Util.cleanTextForSQLInsert(cartografiaSendero);
                                trail.folleto = Util.cleanTextForSQLInsert(folletoSendero);
                                trail.web = Util.cleanTextForSQLInsert(webSendero);
                                trail.enlacesAOtrosSenderos = Util.cleanTextForSQLInsert(enlacesOtrosSenderosSendero);
                                trail.numEtapas = numEtapasSendero;
                                trail.longitud = longitudSendero;

                                // Tipo Sendero asociado a sendero
                                JSONArray arrayTiposSendero = dicSendero.getJSONArray("tipos_sendero");
                                // Only the first entry of tipos_sendero is used and any others are
                                // ignored. The same holds for itinerarios and ccaas below, while
                                // aspectos_interes keeps every entry.
                                if (arrayTiposSendero != null && arrayTiposSendero.length() > 0) {
                                    JSONObject dicTipoSendero = arrayTiposSendero.getJSONObject(0);
                                    String id = dicTipoSendero.getString("id");
                                    String slug = dicTipoSendero.getString("slug");
                                    String name = dicTipoSendero.getString("name");
                                    String tax = dicTipoSendero.getString("tax");

                                    trail.tipo = new TrailTypeTerm();
                                    trail.tipo.termId = id;
                                    trail.tipo.slug = Util.cleanTextForSQLInsert(slug);
                                    trail.tipo.name = Util.cleanTextForSQLInsert(name);
                                    trail.tipo.tax = Util.cleanTextForSQLInsert(tax);
                                }
                                // Itinerario asociado a sendero
                                JSONArray arrayItinerariosSendero = dicSendero.getJSONArray("itinerarios");
                                // Each of these arrays must exist, even if empty: getJSONArray
                                // throws on a missing key, and the whole stage load then fails.
                                if (arrayItinerariosSendero != null && arrayItinerariosSendero.length() > 0) {
                                    JSONObject dicItinerarioSendero = arrayItinerariosSendero.getJSONObject(0);
                                    String id = dicItinerarioSendero.getString("id");
                                    String slug = dicItinerarioSendero.getString("slug");
                                    String name = dicItinerarioSendero.getString("name");
                                    String tax = dicItinerarioSendero.getString("tax");

                                    trail.itinerario = new ItinerarioTerm();
                                    trail.itinerario.termId = id;
                                    trail.itinerario.slug = Util.cleanTextForSQLInsert(slug);
                                    trail.itinerario.name = Util.cleanTextForSQLInsert(name);
                                    trail.itinerario.tax = Util.cleanTextForSQLInsert(tax);
                                }
                                // CCAA asociada a sendero
                                JSONArray arrayCCAAsSendero = dicSendero.getJSONArray("ccaas");
                                if (arrayCCAAsSendero != null && arrayCCAAsSendero.length() > 0) {
                                    JSONObject dicCCAASendero = arrayCCAAsSendero.getJSONObject(0);
                                    String id = dicCCAASendero.getString("id");
                                    String slug = dicCCAASendero.getString("slug");
                                    String name = dicCCAASendero.getString("name");
                                    String tax = dicCCAASendero.getString("tax");

                                    trail.ccaa = new CCAATerm();
                                    trail.ccaa.termId = id;
                                    trail.ccaa.slug = Util.cleanTextForSQLInsert(slug);
                                    trail.ccaa.name = Util.cleanTextForSQLInsert(name);
                                    trail.ccaa.tax = Util.cleanTextForSQLInsert(tax);
                                }
                                // Aspectos de interes asociados a sendero
                                JSONArray arrayAspectosInteresSendero = dicSendero.getJSONArray("aspectos_interes");
                                // Interest aspects become a list. When the array is empty,
                                // trail.aspectosInteres stays null, and install then skips it.
                                if (arrayAspectosInteresSendero != null && arrayAspectosInteresSendero.length() > 0) {
                                    trail.aspectosInteres = new ArrayList<>();
                                    for (int i = 0; i < arrayAspectosInteresSendero.length(); i++) {
                                        JSONObject dicAspectoInteresSendero = arrayAspectosInteresSendero.getJSONObject(i);
                                        String id = dicAspectoInteresSendero.getString("id");
                                        String slug = dicAspectoInteresSendero.getString("slug");
                                        String name = dicAspectoInteresSendero.getString("name");
                                        String tax = dicAspectoInteresSendero.getString("tax");

                                        AspectInterestTerm aspectoInteres = new AspectInterestTerm();
                                        aspectoInteres.termId = id;
                                        aspectoInteres.slug = Util.cleanTextForSQLInsert(slug);
                                        aspectoInteres.name = Util.cleanTextForSQLInsert(name);
                                        aspectoInteres.tax = Util.cleanTextForSQLInsert(tax);
                                        trail.aspectosInteres.add(aspectoInteres);
                                    }
                                }

                                // The trail is attached last, so the listener only ever receives a
                                // stage whose trail parsed completely.
                                lap.trail = trail;

                                if (listener != null) {
                                    listener.onLapItemLoad(lap);
                                    return;
                                }
                            } catch (Exception e) {
                                Milog.d("Excepcion en loadLap " + e.toString());
                            }
                        }
                        // Reached after an empty body, any caught exception, or a null listener.
                        if (listener != null) {
                            listener.onLapItemLoadError("Error al hacer loadLap");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Milog.d("Error: " + error);
                        if (listener != null) {
                            listener.onLapItemLoadError("Error al hacer onLoadLapError");
                        }
                    }
                }
        );
    }

    /**
     * Obtiene información sobre la instalación de una etapa de forma asíncrona
     *
     * @param c Cliente para realizar la consulta al servidor
     * @param id Id de la etapa a obtener datos
     * @param listener
     */
    public static void getLapInstallInfoAsync(final VolleyServicesClient c, final String id, final LapInstallInfoListener listener) {
        /* Etapa de forma remota */
        HashMap<String, String> params = new HashMap<>();
        // Only the stage id is sent, with no language or filters.
        params.put("id", id);

        WPAppServices.lap_install_info(
                c,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null && !response.equals("")) {
                            Milog.d("Response: " + response);
                            try {
                                String jsonString;
                                // Si la respuesta no empieza por '[' se descarta su primer carácter
                                if (response.startsWith("[")) {
                                    jsonString = response;
                                } else {
                                    jsonString = response.substring(1);
                                }
                                JSONObject dicRes = new JSONObject(jsonString);
                                // has_map must be a boolean and map_size a number. Anything else
                                // throws, and the error callback below fires.
                                boolean hasMap = dicRes.getBoolean("has_map");
                                long mapSize = dicRes.getLong("map_size");

                                if (listener != null) {
                                    listener.onLapInstallInfoLoad(hasMap, mapSize);
                                    return;
                                }
                            } catch (Exception e) {
                                Milog.d("Excepcion en getLapInstallInfoAsync " + e.toString());
                            }
                        }
                        if (listener != null) {
                            listener.onLapInstallInfoError("Error al hacer getLapInstallInfoAsync");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Milog.d("Error: " + error);
                        if (listener != null) {
                            listener.onLapInstallInfoError("Error al hacer getLapInstallInfoAsync");
                        }
                    }
                }
        );
    }

    /**
     * Indica si una etapa está instalada
     * De fondo realiza una consulta a bases de datos en local
     *
     * @param idLap
     * @param a Necesa para acceder a la clase MainApp
     */
    private static boolean isLapInstalled(String idLap, Application a) {
        // Returns true only when the lookup gives at least one row. An exception from
        // DBManager.query is logged and leaves the cursor null, and that null cursor is still
        // passed to getArrayListFromCursor.
        boolean returnBool = false;

        MainApp app = (MainApp) a;
        // The id goes through sqlLiteral, so a null id becomes id = NULL. That comparison is never
        // true in SQL, so a null id counts as not installed.
        String SELECT = String.format("SELECT id FROM etapas WHERE id = %s", sqlLiteral(idLap));
        Milog.d(SELECT);
        Milog.d("Antes de cursor");
        Cursor c = null;
        try {
            c = DBManager.query(SELECT, a, app.FILE_DDBB_NAME);
        } catch(Exception ex) {
            Milog.d("Excepcion en DBManager.query: " + ex.toString());
        }
        Milog.d("Despues de cursor");
        if (c == null) {
            Milog.d("Cursor nulo");
        }
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        if (resultSet != null && resultSet.size() > 0) {
            Milog.d("[isLapInstalled] Lap installed");
            returnBool = true;
        } else {
            Milog.d("[isLapInstalled] Lap NOT installed");
        }

        return returnBool;
    }

    /**
     * Carga una lista de etapas desde local
     * La etapa define un sendero completo.
     *
     * @param a Necesa para acceder a la clase MainApp
     * @param n Para filtrar el número de etapas
     * @param p Para filtrar por página
     */
    private static ArrayList<Lap> getListInstalledLaps(Application a, int n, int p) {
        MainApp app = (MainApp) a;

        ArrayList<Lap> arrayReturn = new ArrayList<>();

        // Calcular desde donde empezar según la página actual
        int offset = 0;
        // The offset is n times the number of pages before p. With n=10 and p=3 it is 20, which
        // gives rows 21 to 30 in title order. A p of 1, 0 or a negative number gives offset 0.
        if (p > 1) { // Si estamos una página superior a la uno
            int pagesBack = p - 1;
            offset = n * pagesBack; // Número de resultados que buscar a partir de esta posición
        }

        // Ordering by titulo keeps pages consistent from one call to the next. In SQLite a
        // negative LIMIT means no limit, so n=-1 would return every row from the offset onward.
        String SELECT = String.format("SELECT id, titulo, matricula, origen, destino, longitud, desnivel_pos, desnivel_neg FROM etapas ORDER BY titulo ASC LIMIT %d OFFSET %d", n, offset);
        Milog.d(SELECT);

        // Consultar la base de datos local
        Cursor c = DBManager.query(SELECT, a, app.FILE_DDBB_NAME);
        // Row indexes follow the SELECT column order: 0 is id and 7 is desnivel_neg.
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                Lap lap = new Lap();
                lap.id = row.get(0);
                lap.title = row.get(1);
                lap.matricula = row.get(2);
                lap.origen = row.get(3);
                lap.destino = row.get(4);
                // The three numbers parse in order, and the first failure skips the rest, leaving
                // those at 0. The stage is still added either way.
                try {
                    lap.longitud = Double.valueOf(row.get(5));
                    lap.desnivelPositivo = Double.valueOf(row.get(6));
                    lap.desnivelNegativo = Double.valueOf(row.get(7));
                } catch (NumberFormatException e) {
                    Milog.d("Excepcion al parsear números en gest_installed_laps");
                }

                arrayReturn.add(lap);
            }
        }

        return arrayReturn;
    }

    /**
     * Devuelve un array de Laps con información para dibujar en mapa desde bases de datos local
     *
     * @param a Necesa para acceder a la clase MainApp
     */
    private static ArrayList<Lap> getMapInstalledLaps(Application a) {
        MainApp app = (MainApp) a;

        ArrayList<Lap> arrayReturn = new ArrayList<>();

        // There is no filter, order or limit, so every installed stage is returned.
        String SELECT = String.format("SELECT id, titulo, wkt FROM etapas");
        Milog.d(SELECT);

        // Consultar la base de datos local
        Cursor c = DBManager.query(SELECT, a, app.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                Lap lap = new Lap();
                lap.id = row.get(0);
                lap.title = row.get(1);
                lap.wkt = row.get(2);
                // Marcador en el vertice central de su ruta, donde lo pone el mapa online
                ArrayList<Point> vertices = new ArrayList<>();
                // Every geometry from the wkt field is cast to Polyline and its vertices are
                // appended in order, so a route made of several lines becomes one flat vertex
                // list. A geometry of another type would throw ClassCastException.
                for (Object linea : WKTUtil.extractGeometriesFromWKTField(a, lap.wkt))
                    for (int i = 0; i < ((Polyline) linea).getPointCount(); i++) vertices.add(((Polyline) linea).getPoint(i));
                // The marker goes on the vertex at index size/2. Seven vertices give index 3, the
                // exact middle; six also give index 3, just past the middle. With no vertices,
                // latit and longit stay 0.
                if (!vertices.isEmpty()) {
                    // The vertex passes through WKTUtil.toGeographic first, and then its Y is
                    // taken as latitude and its X as longitude.
                    Point medio = WKTUtil.toGeographic(vertices.get(vertices.size() / 2));
                    lap.latit = (float) medio.getY();
                    lap.longit = (float) medio.getX();
                }

                arrayReturn.add(lap);
            }
        }

        return arrayReturn;
    }

    /**
     * Recogida de etapa desde local
     *
     * @param idLap La etapa a recoger
     * @param a
     */
    public static Lap getInstalledLap(String idLap, Application a) {
        MainApp app = (MainApp) a;

        // Stays null unless a row is found, so callers get null for an id that is not installed.
        Lap lap = null;

        String field_id = "id";
        String field_titulo = "titulo";
        String field_denominacion = "denominacion";
        String field_origen = "origen";
        String field_destino = "destino";
        String field_descripcion = "descripcion";
        String field_id_sendero = "id_sendero";
        String field_posicion = "posicion";
        String field_longitud = "longitud";
        String field_desnivel_pos = "desnivel_pos";
        String field_desnivel_neg = "desnivel_neg";
        String field_observaciones = "observaciones";
        String field_web = "web";
        String field_reestric_medioam = "reestric_medioam";
        String field_wkt = "wkt";
        String field_primera_homologacion = "primera_homologacion";
        String field_fecha_renovacion = "fecha_renovacion";
        // The map file name and URL come from scalar subqueries on recursos, limited to tipo 1 and
        // this post id with LIMIT 1. The stage row is therefore returned even when no map resource
        // exists, with these two columns NULL. If several rows match, whichever SQLite returns
        // first is used.
        String field_nombre_fich_capa_base = String.format("(SELECT nombre_fichero FROM recursos WHERE tipo = %s AND id_post = %s LIMIT 1) AS nombre_fich_mapa", "1", sqlLiteral(idLap));
        String field_url_capa_base = String.format("(SELECT url FROM recursos WHERE tipo = %s AND id_post = %s LIMIT 1) AS url_mapa", "1", sqlLiteral(idLap));
        String field_recorrido = "recorrido";
        String field_matricula = "matricula";
        String field_tiempo_estimado = "tiempo_estimado";
        // The column order here fixes the row indexes read below, from id at 0 to tiempo_estimado
        // at 21. Adding or moving a column means shifting every later index.
        String SELECT = String.format(
                "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM etapas WHERE id = %s",
                  field_id, field_titulo, field_denominacion, field_origen, field_destino, field_descripcion, field_id_sendero, field_posicion,
                field_longitud, field_desnivel_pos, field_desnivel_neg, field_observaciones, field_web, field_reestric_medioam, field_wkt, field_primera_homologacion,
                field_fecha_renovacion, field_nombre_fich_capa_base, field_url_capa_base, field_recorrido, field_matricula, field_tiempo_estimado, sqlLiteral(idLap));
                Milog.d(SELECT);

        // Consultar la base de datos local
        Cursor c = DBManager.query(SELECT, a, app.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        // Only the first row is used; the WHERE on id is expected to match at most one.
        if (resultSet != null && resultSet.size() > 0) {
            ArrayList<String> row = resultSet.get(0);
            // Si hay etapa devuelta
            lap = new Lap();
            lap.id = row.get(0);
            lap.title = row.get(1);
            lap.denominacion = row.get(2);
            lap.origen = row.get(3);
            lap.destino = row.get(4);
            lap.description = row.get(5);

            // Sendero asociado a la etapa
            String idTrail = row.get(6);
            // The parent trail is loaded by its own local query, and only when id_sendero is not
            // null.
            if (idTrail != null) {
                lap.trail = Trail.getInstalledTrail(idTrail, a);
            }
            // Seguimos setando datos de etapa
            try {
                // posicion and the three distances parse in order, and the first failure skips the
                // rest. A bad posicion therefore also leaves longitud and both desnivel values at
                // 0.
                lap.posicion = Integer.valueOf(row.get(7));
                lap.longitud = Double.valueOf(row.get(8));
                lap.desnivelPositivo = Double.valueOf(row.get(9));
                lap.desnivelNegativo = Double.valueOf(row.get(10));
            } catch (NumberFormatException e) {
                Milog.d("Excepción al parsear números al recuperar Lap de local");
            }
            lap.observaciones = row.get(11);
            lap.web = row.get(12);
            lap.restriccionesMedioambientales = row.get(13);
            lap.wkt = row.get(14);
            lap.primeraHomologacion = row.get(15);
            lap.fechaRenovacion = row.get(16);
            // Recurso capa base (mapa) asociado
            Resource resCapaBase = new Resource();
            resCapaBase.idPost = lap.id;
            resCapaBase.fileName = row.get(17);
            resCapaBase.url = row.get(18);
            resCapaBase.type = Resource.TIPO_MAPA;
            lap.map = resCapaBase;
            lap.recorrido = row.get(19);
            lap.matricula = row.get(20);
            try {
                // tiempo_estimado is parsed separately, so a failure here does not affect the
                // values parsed above.
                lap.tiempoEstimado = Double.valueOf(row.get(21));
            } catch (NumberFormatException e) {
                Milog.d("Excepción al parsear números al recuperar Lap de local");
            }
            // Etapa con tipos de etapa asociados -> Está homologada
            lap.tiposEtapa = LapTypeTerm.getLapTypesForLocalLap(a, idLap);
            if (lap.tiposEtapa.size() > 0) {
                lap.homologado = true;
            }
        }

        return lap;
    }

    /**
     * Instalar etapa de forma asíncrona
     * Se guarda en local toda la información: Etapa + Sendero + Terms
     *
     * @param idLap
     * @param a Necesa para acceder a la clase MainApp
     * @param listener
     */
    public static void installLapAsync(final String idLap, final Application a, final LapInstallListener listener) {
        final MainApp app = (MainApp) a;

        // 1.- Descargar información de la etapa
        loadLapAsync(a, app.volleyWPClient, idLap, new LapItemListener() {
            @Override
            public void onLapItemLoad(final Lap lap) {
                // Poder acceder desde clase anónima
                final Lap lapInstall = lap;

                // 2.- Guardar información en local
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // All statements are collected first and run together at the end, in list
                        // order: stage, stage terms and links, map resource, trail, then trail
                        // terms and links.
                        List<String> sqls = new ArrayList<>();
                        // 1.- Guardar etapa
                        String sqlEtapa = String.format(Locale.ENGLISH, "INSERT INTO etapas (id, titulo, denominacion, origen, destino, descripcion, id_sendero, posicion, longitud, desnivel_pos, desnivel_neg, observaciones, web, reestric_medioam, wkt, primera_homologacion, fecha_renovacion, recorrido, matricula, tiempo_estimado) SELECT %s, '%s', '%s', '%s', '%s', '%s', %s, %d, %f, %f, %f, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %f WHERE NOT EXISTS (SELECT 1 FROM etapas WHERE id = %s)", sqlLiteral(lapInstall.id), lapInstall.title, lapInstall.denominacion, lapInstall.origen, lapInstall.destino, lapInstall.description, DatabaseUtils.sqlEscapeString(String.valueOf(lapInstall.trail.id)), lapInstall.posicion, lapInstall.longitud, lapInstall.desnivelPositivo, lapInstall.desnivelNegativo, lapInstall.observaciones, lapInstall.web, lapInstall.restriccionesMedioambientales, lapInstall.wkt, lapInstall.primeraHomologacion, lapInstall.fechaRenovacion, lapInstall.recorrido, lapInstall.matricula, lapInstall.tiempoEstimado, sqlLiteral(lapInstall.id));
                        sqls.add(sqlEtapa);
                        // Guardar terms de etapa y relación con la etapa
                        if (lapInstall.tiposEtapa != null) {
                            for (LapTypeTerm term : lapInstall.tiposEtapa) {
                                // A terms row is identified by tid and tax together, so the same
                                // tid under two taxonomies gives two rows. Each terms_etapas link
                                // is identified by stage id and tid.
                                String sqlTerm = String.format(Locale.ENGLISH, "INSERT INTO terms (tid, tax, nombre) SELECT %s, '%s', '%s' WHERE NOT EXISTS (SELECT 1 FROM terms WHERE tid = %s AND tax = '%s')", sqlLiteral(term.termId), term.tax, term.name, sqlLiteral(term.termId), term.tax);
                                sqls.add(sqlTerm);
                                String sqlTermEtapa = String.format(Locale.ENGLISH, "INSERT INTO terms_etapas (id_etapa, tid) SELECT %s, %s WHERE NOT EXISTS (SELECT 1 FROM terms_etapas WHERE id_etapa = %s AND tid = %s)", sqlLiteral(lapInstall.id), sqlLiteral(term.termId), sqlLiteral(lapInstall.id), sqlLiteral(term.termId));
                                sqls.add(sqlTermEtapa);
                            }
                        }
                        // Guardar recurso capa base si lo tiene
                        if (lapInstall.map != null) {
                            String sqlMapa = String.format(Locale.ENGLISH, "INSERT INTO recursos (id_recurso, id_post, titulo, tipo, nombre_fichero, url) SELECT %s, %s, '%s', %s, %s, '%s' WHERE NOT EXISTS (SELECT 1 FROM recursos WHERE id_recurso = %s AND id_post = %s)", sqlLiteral(lapInstall.map.id), sqlLiteral(lapInstall.map.idPost), lapInstall.map.title, lapInstall.map.type, DatabaseUtils.sqlEscapeString(String.valueOf(lapInstall.map.fileName)), lapInstall.map.url, sqlLiteral(lapInstall.map.id), DatabaseUtils.sqlEscapeString(String.valueOf(lapInstall.map.idPost)));
                            sqls.add(sqlMapa);
                        }
                        // Guardar Sendero y alguna información extra asociada al Sendero
                        if (lapInstall.trail != null) {
                            String sqlSendero = String.format(Locale.ENGLISH, "INSERT INTO senderos (id, titulo, denominacion, matricula, origen, destino, cartografia, folleto, enlaces_otros_senderos, num_etapas, longitud, observaciones, web, descripcion) SELECT %s, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %f, '%s', '%s', '%s' WHERE NOT EXISTS (SELECT 1 FROM senderos WHERE id = %s)", sqlLiteral(lapInstall.trail.id), lapInstall.trail.title, lapInstall.trail.denominacion, lapInstall.trail.matricula, lapInstall.trail.origen, lapInstall.trail.destino, lapInstall.trail.cartografia, lapInstall.trail.folleto, lapInstall.trail.enlacesAOtrosSenderos, lapInstall.trail.numEtapas, lapInstall.trail.longitud, lapInstall.trail.observaciones, lapInstall.trail.web, lapInstall.trail.description, sqlLiteral(lapInstall.trail.id));
                            sqls.add(sqlSendero);
                            // Guardar aspectos de interés asociados al sendero
                            if (lapInstall.trail.aspectosInteres != null) {
                                // Every interest aspect gets a terms row and a terms_senderos
                                // link, using the same insert-if-absent pattern as the stage
                                // terms.
                                for (AspectInterestTerm term : lapInstall.trail.aspectosInteres) {
                                    String sqlTerm = String.format(Locale.ENGLISH, "INSERT INTO terms (tid, tax, nombre) SELECT %s, '%s', '%s' WHERE NOT EXISTS (SELECT 1 FROM terms WHERE tid = %s AND tax = '%s')", sqlLiteral(term.termId), term.tax, term.name, sqlLiteral(term.termId), term.tax);
                                    sqls.add(sqlTerm);
                                    String sqlTermSendero = String.format(Locale.ENGLISH, "INSERT INTO terms_senderos (id_sendero, tid) SELECT %s, %s WHERE NOT EXISTS (SELECT 1 FROM terms_senderos WHERE id_sendero = %s AND tid = %s)", sqlLiteral(lapInstall.trail.id), sqlLiteral(term.termId), sqlLiteral(lapInstall.trail.id), sqlLiteral(term.termId));
                                    sqls.add(sqlTermSendero);
                                }
                            }
                            // Tipo sendero
                            if (lapInstall.trail.tipo != null) {
                                String sqlTerm = String.format(Locale.ENGLISH, "INSERT INTO terms (tid, tax, nombre) SELECT %s, '%s', '%s' WHERE NOT EXISTS (SELECT 1 FROM terms WHERE tid = %s AND tax = '%s')", sqlLiteral(lapInstall.trail.tipo.termId), lapInstall.trail.tipo.tax, lapInstall.trail.tipo.name, sqlLiteral(lapInstall.trail.tipo.termId), lapInstall.trail.tipo.tax);
                                sqls.add(sqlTerm);
                                String sqlTermTipo = String.format(Locale.ENGLISH, "INSERT INTO terms_senderos (id_sendero, tid) SELECT %s, %s WHERE NOT EXISTS (SELECT 1 FROM terms_senderos WHERE id_sendero = %s AND tid = %s)", sqlLiteral(lapInstall.trail.id), sqlLiteral(lapInstall.trail.tipo.termId), sqlLiteral(lapInstall.trail.id), sqlLiteral(lapInstall.trail.tipo.termId));
                                sqls.add(sqlTermTipo);
                            }
                            // Itinerario
                            if (lapInstall.trail.itinerario != null) {
                                String sqlTerm = String.format(Locale.ENGLISH, "INSERT INTO terms (tid, tax, nombre) SELECT %s, '%s', '%s' WHERE NOT EXISTS (SELECT 1 FROM terms WHERE tid = %s AND tax = '%s')", sqlLiteral(lapInstall.trail.itinerario.termId), lapInstall.trail.itinerario.tax, lapInstall.trail.itinerario.name, sqlLiteral(lapInstall.trail.itinerario.termId), lapInstall.trail.itinerario.tax);
                                sqls.add(sqlTerm);
                                String sqlTermItinerario = String.format(Locale.ENGLISH, "INSERT INTO terms_senderos (id_sendero, tid) SELECT %s, %s WHERE NOT EXISTS (SELECT 1 FROM terms_senderos WHERE id_sendero = %s AND tid = %s)", sqlLiteral(lapInstall.trail.id), sqlLiteral(lapInstall.trail.itinerario.termId), sqlLiteral(lapInstall.trail.id), sqlLiteral(lapInstall.trail.itinerario.termId));
                                sqls.add(sqlTermItinerario);
                            }
                            // CCAA
                            if (lapInstall.trail.ccaa != null) {
                                String sqlTerm = String.format(Locale.ENGLISH, "INSERT INTO terms (tid, tax, nombre) SELECT %s, '%s', '%s' WHERE NOT EXISTS (SELECT 1 FROM terms WHERE tid = %s AND tax = '%s')", sqlLiteral(lapInstall.trail.ccaa.termId), lapInstall.trail.ccaa.tax, lapInstall.trail.ccaa.name, sqlLiteral(lapInstall.trail.ccaa.termId), lapInstall.trail.ccaa.tax);
                                sqls.add(sqlTerm);
                                String sqlTermCCAA = String.format(Locale.ENGLISH, "INSERT INTO terms_senderos (id_sendero, tid) SELECT %s, %s WHERE NOT EXISTS (SELECT 1 FROM terms_senderos WHERE id_sendero = %s AND tid = %s)", sqlLiteral(lapInstall.trail.id), sqlLiteral(lapInstall.trail.ccaa.termId), sqlLiteral(lapInstall.trail.id), sqlLiteral(lapInstall.trail.ccaa.termId));
                                sqls.add(sqlTermCCAA);
                            }
                        }

                        // Ejecutar queries
                        if (sqls.size() > 0) {
                            // All statements run on one read-write connection between
                            // startTransaction and endTransaction, and the connection is then
                            // closed. The listener is called only after this sequence has
                            // finished.
                            DBTransaction tran = new DBTransaction(app.FILE_DDBB_NAME, a);
                            tran.openDbReadWrite();
                            tran.startTransaction();
                            for (String sql : sqls) {
                                Milog.d(sql);
                                tran.executeSQLQuery(sql);
                            }
                            tran.endTransaction();
                            tran.closeDb();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Reached whenever doInBackground returns. Nothing here passes a failed
                        // statement back to the caller.
                        if (listener != null) {
                            listener.onLapInstall(lapInstall);
                        }
                    }
                }.execute();
            }

            @Override
            public void onLapItemLoadError(String error) {
                // Only failures to load the stage reach onLapInstallError, and the load's message
                // is passed on unchanged.
                if (listener != null) {
                    listener.onLapInstallError(error);
                }
            }
        });
    }

    /**
     * Desinstalar etapa de forma asíncrona
     *
     * Se cargan los datos de la etapa a partir de su id y se borran:
     * - Fichero de mapa
     * - Registros de base de datos de la etapa, sus terms y sus recursos
     *
     * @param idLap
     * @param a Necesa para acceder a la clase MainApp
     * @param listener
     */
    public static void uninstallLapAsync(final String idLap, final Application a, final LapUninstallListener listener) {
        final MainApp app = (MainApp) a;

        // The stage is loaded first to learn its map file name. While it is installed, that name
        // comes from the local recursos table.
        loadLapAsync(a, app.volleyWPClient, idLap, new LapItemListener() {
            @Override
            public void onLapItemLoad(final Lap lap) {
                // Poder acceder desde clase anónima
                final Lap lapInstall = lap;

                // 2.- Borrar información en local
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        // 1.- Borrar Mapa de la etapa
                        if (lapInstall.map != null) {
                            File extCacheDir = app.getExternalCacheDir();
                            if (extCacheDir != null) {
                                String tpkFileName = lapInstall.map.fileName;
                                // With fileName etapa.tpk, the path is the cache directory, then
                                // the platform separator, then etapa.tpk.
                                String tpkPath = extCacheDir + File.separator + tpkFileName;
                                File fileBorrar = new File(tpkPath);
                                if (fileBorrar.exists()) {
                                    fileBorrar.delete();
                                }
                            }
                        }

                        // Three deletes keyed on the stage id: the etapas row, its terms_etapas
                        // links, and every recursos row whose id_post is the stage id. The
                        // senderos, terms and terms_senderos rows written at install are not in
                        // this list.
                        List<String> sqls = new ArrayList<>();
                        // 2.- Borrar etapa
                        String sqlDeleteEtapa = String.format("DELETE FROM etapas WHERE id = %s", sqlLiteral(lapInstall.id));
                        sqls.add(sqlDeleteEtapa);
                        // 3.- Borrar relación terms-etapa
                        String sqlDeleteTermsEtapa = String.format("DELETE FROM terms_etapas WHERE id_etapa = %s", sqlLiteral(lapInstall.id));
                        sqls.add(sqlDeleteTermsEtapa);
                        // 4.- Borrar recursos asociados
                        String sqlDeleteRecursosEtapa = String.format("DELETE FROM recursos WHERE id_post = %s", sqlLiteral(lapInstall.id));
                        sqls.add(sqlDeleteRecursosEtapa);

                        // Ejecutar queries
                        if (sqls.size() > 0) {
                            // Same sequence as in install: one read-write connection, with the
                            // statements run in list order between startTransaction and
                            // endTransaction.
                            DBTransaction tran = new DBTransaction(app.FILE_DDBB_NAME, a);
                            tran.openDbReadWrite();
                            tran.startTransaction();
                            for (String sql : sqls) {
                                tran.executeSQLQuery(sql);
                            }
                            tran.endTransaction();
                            tran.closeDb();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Receives the stage as loaded before deletion, so its fields are still
                        // filled.
                        if (listener != null) {
                            listener.onLapUninstall(lapInstall);
                        }
                    }
                }.execute();
            }

            @Override
            public void onLapItemLoadError(String error) {
                // Only failures to load the stage reach onLapUninstallError; no file or row is
                // touched in that case.
                if (listener != null) {
                    listener.onLapUninstallError(error);
                }
            }
        });
    }
}
