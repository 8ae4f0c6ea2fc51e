/*
 * Loads alert categories from the remote service as taxonomy terms. listAlertCategories sends an
 * optional language and parses the "alert_cats" array in the reply into AlertCategoryTerm objects.
 * It then gives the listener either the full list or a fixed error message.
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

public class AlertCategoryTerm extends Term
{
    /**
     * Taxonomy name for alert categories; the parsed terms take their tax from the server's "tax"
     * key, not from this constant.
     */
    public static final String TAX_ALERT_CATS = "alertCats";

    public interface AlertCatsListListener
    {
        void onAlertCatsListLoad(ArrayList<AlertCategoryTerm> alertCats);

        void onAlertCatsListError(String message);
    }

    /**
     * Only the language is sent, and only when non-empty; with a null listener the reply is parsed
     * but nothing is reported.
     */
    public static void listAlertCategories(VolleyServicesClient client, String lang, final AlertCatsListListener listener)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.alertCats(client, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (response != null && !response.equals(""))
                {
                    Milog.d("Response: " + response);

                    try
                    {
                        ArrayList<AlertCategoryTerm> arr = new ArrayList<AlertCategoryTerm>();
                        String textJSON = response;
                        // A body not starting with "[" loses its first character before being
                        // parsed as a JSON object.
                        if (!textJSON.startsWith("["))
                            textJSON = textJSON.substring(1);

                        JSONObject dicRes = new JSONObject(textJSON);
                        JSONArray arrayItems = dicRes.getJSONArray("alert_cats");

                        for (int i = 0; i < arrayItems.length(); i++)
                        {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            // All four keys are required for every item; one missing key throws,
                            // and the whole list becomes an error instead of a partial result.
                            String id = dicItem.getString("id");
                            String slug = dicItem.getString("slug");
                            String name = dicItem.getString("name");
                            String tax = dicItem.getString("tax");

                            AlertCategoryTerm alertCat = new AlertCategoryTerm();
                            alertCat.termId = id;
                            alertCat.slug = slug;
                            alertCat.name = name;
                            alertCat.tax = tax;
                            arr.add(alertCat);
                        }

                        if (listener != null)
                        {
                            listener.onAlertCatsListLoad(arr);
                            // Returning skips the error callback that follows the try block.
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Milog.d("Excepcion en listAlertCategories " + e.toString());
                    }
                }

                if (listener != null)
                    listener.onAlertCatsListError("Error al hacer listAlertCategories");
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Transport failures give the same message as parse failures.
                Milog.d("Error: " + error);
                if (listener != null)
                    listener.onAlertCatsListError("Error al hacer listAlertCategories");
            }
        });
    }
}
