/*
 * Loads terms of the "itinerario" taxonomy from the remote service or from the local trails
 * database. listItinerarios requests them with an optional language and parses the "itinerarios"
 * array for a listener. getItinerariosForLocalTrail queries the terms table joined with
 * terms_senderos, optionally limited to one trail, and maps each row to a term, with sqlLiteral
 * formatting the embedded trail id.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.cymeria.fedme.app.MainApp;
import com.cymeria.fedme.app.common.db.DBManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.common.wpapi.WPAppServices;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItinerarioTerm extends Term
{
    public static final String TAX_ITINERARIO_SENDERO = "itinerario";

    /**
     * Kept as strings so they compare directly with termId, which is read as a string.
     */
    public static final String TERM_ID_LINEAL = "15"; // id IDitinerario si es lineal
    public static final String TERM_ID_CIRCULAR = "16"; // id IDitinerario si es circular

    public interface ItinerariosListListener
    {
        void onItinerariosListLoad(ArrayList<ItinerarioTerm> itinerarios);

        void onItinerariosListError(String message);
    }

    /**
     * Only a non-empty language is sent; one callback reports either the parsed list or a fixed
     * error, and a null listener gets nothing.
     */
    public static void listItinerarios(VolleyServicesClient client, String lang, final ItinerariosListListener listener)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.itinerarios(client, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (response != null && !response.equals(""))
                {
                    Milog.d("Response: " + response);

                    try
                    {
                        ArrayList<ItinerarioTerm> arr = new ArrayList<ItinerarioTerm>();
                        String textJSON = response;
                        if (!textJSON.startsWith("["))
                            textJSON = textJSON.substring(1);

                        JSONObject dicRes = new JSONObject(textJSON);
                        // The reply must be an object with an "itinerarios" array; a missing key
                        // throws into the error path.
                        JSONArray arrayItems = dicRes.getJSONArray("itinerarios");

                        for (int i = 0; i < arrayItems.length(); i++)
                        {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            // Every item needs all four keys; one missing key fails the whole list
                            // rather than skipping that item.
                            String id = dicItem.getString("id");
                            String slug = dicItem.getString("slug");
                            String name = dicItem.getString("name");
                            String tax = dicItem.getString("tax");

                            ItinerarioTerm iti = new ItinerarioTerm();
                            iti.termId = id;
                            iti.slug = slug;
                            iti.name = name;
                            iti.tax = tax;
                            arr.add(iti);
                        }

                        if (listener != null)
                        {
                            listener.onItinerariosListLoad(arr);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Milog.d("Excepcion en listItinerarios " + e.toString());
                    }
                }

                if (listener != null)
                    listener.onItinerariosListError("Error al hacer listItinerarios");
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network failures and parse failures produce the same message.
                Milog.d("Error: " + error);
                if (listener != null)
                    listener.onItinerariosListError("Error al hacer listItinerarios");
            }
        });
    }

    /**
     * A null or empty idTrail returns all itinerario terms; otherwise only terms with a link row
     * for that trail are returned, since a NULL id_sendero fails the filter. Rows are distinct and
     * ordered by nombre, and slug stays unset.
     */
    public static ArrayList<ItinerarioTerm> getItinerariosForLocalTrail(Application application, String idTrail) {
        MainApp app = (MainApp) application;

        ArrayList<ItinerarioTerm> arrayDevolver = new ArrayList<ItinerarioTerm>();

        String fieldId = "t.tid";
        String fieldTax = "t.tax";
        String fieldNombre = "t.nombre";
        String fieldIdSendero = "ts.id_sendero";

        String SELECT = String.format("SELECT DISTINCT %s, %s, %s FROM terms t LEFT OUTER JOIN terms_senderos ts ON t.tid = ts.tid",
                fieldId, fieldTax, fieldNombre);

        String WHERE = " WHERE (1 = 1)";
        // For idTrail "abc" the condition becomes AND (ts.id_sendero = 'abc'), and for "3" it
        // becomes AND (ts.id_sendero = 3).
        if (idTrail != null && !idTrail.equals(""))
            WHERE += String.format(" AND (%s = %s)", fieldIdSendero, sqlLiteral(idTrail));

        // The taxonomy constant goes in quoted, so only rows whose tax equals "itinerario" are
        // kept.
        WHERE += String.format(" AND (%s = '%s')", fieldTax, TAX_ITINERARIO_SENDERO);

        String ORDERBY = String.format(" ORDER BY %s ASC", fieldNombre);

        String consultaFinal = SELECT + WHERE + ORDERBY;

        Milog.d(consultaFinal);

        Cursor c = DBManager.query(consultaFinal, application, app.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        // A null result set yields an empty list.
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                // Column indexes follow the SELECT order tid, tax, nombre.
                String tid = row.get(0);
                String tax = row.get(1);
                String nombre = row.get(2);

                ItinerarioTerm term = new ItinerarioTerm();
                term.termId = tid;
                term.tax = tax;
                term.name = nombre;
                arrayDevolver.add(term);
            }
        }

        return arrayDevolver;
    }

    /**
     * Whole integers with an optional leading minus are returned unquoted. Other input is wrapped
     * in single quotes, with inner quotes doubled, by DatabaseUtils.sqlEscapeString. value must be
     * non-null.
     */
    private static String sqlLiteral(String value) {
        if (value.matches("-?\\d+"))
            return value;
        return DatabaseUtils.sqlEscapeString(value);
    }
}
