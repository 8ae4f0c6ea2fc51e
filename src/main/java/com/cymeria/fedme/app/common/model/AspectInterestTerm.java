/*
 * Loads aspect-of-interest taxonomy terms either from the remote service or from the local trails
 * database. listAspectsInterest requests them with an optional language and parses the
 * "aspects_interest" array for a listener. getAspectsInterestForLocalTrail builds SQL joining
 * terms to terms_senderos, optionally narrowed to one trail, and maps each row to a term, with
 * sqlLiteral formatting the trail id.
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

public class AspectInterestTerm extends Term
{
    public static final String TAX_ASPECT_INTEREST = "aspectoInteres";

    /**
     * The ids are strings so they compare directly with termId, which is read as a string from
     * JSON and from the database.
     */
    public static final String TERM_ID_PATRIMONIO_NATURAL = "17"; // id aspecto de interes patrimonio natural
    public static final String TERM_ID_PATRIMONIO_GEOLOGICO = "18"; // id aspecto de interes patrimonio geologico
    public static final String TERM_ID_PATRIMONIO_HISTORICO_ARTISTICO = "19"; // id aspecto de interes patrimonio historico artistico
    public static final String TERM_ID_SENDEROS_DE_MOTANA = "20"; // id aspecto de interes senderos de montaña
    public static final String TERM_ID_HACER_CON_MAYORES = "21"; // id aspecto de interes para hacer con mayores
    public static final String TERM_ID_HACER_CON_NINOS = "22"; // id aspecto de interes para hacer con niños

    public interface AspectsInterestListListener
    {
        void onAspectsInterestListLoad(ArrayList<AspectInterestTerm> arr);

        void onAspectsInterestListError(String message);
    }

    /**
     * Language is sent only when non-empty; the listener gets the parsed list or one fixed error
     * message, and nothing if it is null.
     */
    public static void listAspectsInterest(VolleyServicesClient client, String lang, final AspectsInterestListListener listener)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.aspectsInterest(client, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (response != null && !response.equals(""))
                {
                    Milog.d("Response: " + response);

                    try
                    {
                        ArrayList<AspectInterestTerm> arr = new ArrayList<AspectInterestTerm>();
                        String textJSON = response;
                        if (!textJSON.startsWith("["))
                            textJSON = textJSON.substring(1);

                        JSONObject dicRes = new JSONObject(textJSON);
                        JSONArray arrayItems = dicRes.getJSONArray("aspects_interest");

                        for (int i = 0; i < arrayItems.length(); i++)
                        {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            // Each item needs id, slug, name and tax; any missing key throws and
                            // the whole list is reported as an error.
                            String id = dicItem.getString("id");
                            String slug = dicItem.getString("slug");
                            String name = dicItem.getString("name");
                            String tax = dicItem.getString("tax");

                            AspectInterestTerm aspectInterest = new AspectInterestTerm();
                            aspectInterest.termId = id;
                            aspectInterest.slug = slug;
                            aspectInterest.name = name;
                            aspectInterest.tax = tax;
                            arr.add(aspectInterest);
                        }

                        if (listener != null)
                        {
                            listener.onAspectsInterestListLoad(arr);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Milog.d("Excepcion en listAspectsInterest " + e.toString());
                    }
                }

                if (listener != null)
                    listener.onAspectsInterestListError("Error al hacer listAspectsInterest");
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Milog.d("Error: " + error);
                if (listener != null)
                    listener.onAspectsInterestListError("Error al hacer listAspectsInterest");
            }
        });
    }

    /**
     * With a trail id, only terms linked to that trail are returned; with null or empty, every
     * aspect-of-interest term is returned. slug stays unset because the query does not select it.
     */
    public static ArrayList<AspectInterestTerm> getAspectsInterestForLocalTrail(Application application, String idTrail) {
        MainApp app = (MainApp) application;

        ArrayList<AspectInterestTerm> arrayDevolver = new ArrayList<AspectInterestTerm>();

        String fieldId = "t.tid";
        String fieldTax = "t.tax";
        String fieldNombre = "t.nombre";
        String fieldIdSendero = "ts.id_sendero";

        // DISTINCT collapses the repeated rows the join yields when one term is linked to several
        // trails.
        String SELECT = String.format("SELECT DISTINCT %s, %s, %s FROM terms t LEFT OUTER JOIN terms_senderos ts ON t.tid = ts.tid",
                fieldId, fieldTax, fieldNombre);

        // The always-true condition lets each filter be appended uniformly with AND.
        String WHERE = " WHERE (1 = 1)";
        // Filtering on ts.id_sendero drops terms with no link row, since their joined columns are
        // NULL; for idTrail "7" the query is SELECT DISTINCT t.tid, t.tax, t.nombre FROM terms t
        // LEFT OUTER JOIN terms_senderos ts ON t.tid = ts.tid WHERE (1 = 1) AND (ts.id_sendero =
        // 7) AND (t.tax = 'aspectoInteres') ORDER BY t.nombre ASC.
        if (idTrail != null && !idTrail.equals(""))
            WHERE += String.format(" AND (%s = %s)", fieldIdSendero, sqlLiteral(idTrail));

        WHERE += String.format(" AND (%s = '%s')", fieldTax, TAX_ASPECT_INTEREST);

        String ORDERBY = String.format(" ORDER BY %s ASC", fieldNombre);

        String consultaFinal = SELECT + WHERE + ORDERBY;

        Milog.d(consultaFinal);

        Cursor c = DBManager.query(consultaFinal, application, app.FILE_DDBB_NAME);
        ArrayList<ArrayList<String>> resultSet = DBManager.getArrayListFromCursor(c);
        // A null result set yields an empty list rather than null.
        if (resultSet != null) {
            for (ArrayList<String> row : resultSet) {
                // Indexes 0 to 2 follow the SELECT column order tid, tax, nombre.
                String tid = row.get(0);
                String tax = row.get(1);
                String nombre = row.get(2);

                AspectInterestTerm term = new AspectInterestTerm();
                term.termId = tid;
                term.tax = tax;
                term.name = nombre;
                arrayDevolver.add(term);
            }
        }

        return arrayDevolver;
    }

    /**
     * Whole integers with an optional minus sign go in bare, and anything else is quoted by
     * DatabaseUtils.sqlEscapeString, which doubles inner single quotes; "12" stays 12 and "a'b"
     * becomes 'a''b'. value must be non-null.
     */
    private static String sqlLiteral(String value) {
        if (value.matches("-?\\d+"))
            return value;
        return DatabaseUtils.sqlEscapeString(value);
    }
}
