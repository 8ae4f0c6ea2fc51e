/*
 * Loads know categories from the remote service. listKnowCategories sends an optional lang
 * parameter through WPAppServices.knowCats. It then parses the "know_cats" array of the JSON reply
 * into KnowCategoryTerm objects and passes the list to a KnowCatsListListener. The result arrives
 * asynchronously, after the method has returned, and each response path ends in at most one
 * listener call.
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

public class KnowCategoryTerm extends Term {

    /**
     * Fixed taxonomy string for know categories.
     */
    public static final String TAX_KNOW_CATS = "tipoSabias";

    public interface KnowCatsListListener {
        void onKnowCatsListLoad(ArrayList<KnowCategoryTerm> knowCats);

        void onKnowCatsListError(String error);
    }


    /**
     * Without a non-empty lang, the request carries no parameters at all. The listener is called
     * later from the Volley callbacks, never before this method returns.
     */
    public static void listKnowCategories(VolleyServicesClient client, String lang, final KnowCatsListListener listener) {
        // Parametros
        HashMap<String, String> params = new HashMap<>();
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.knowCats(client, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("")){
                    Milog.d("Response: "+response);
                    try {
                        ArrayList<KnowCategoryTerm> knowCategories = new ArrayList<>();

                        // Si no empieza por '[' se descarta el primer caracter
                        if (!response.startsWith("[")) {
                            response = response.substring(1);
                        }

                        JSONObject dicRes = new JSONObject(response);
                        JSONArray arrayItems = dicRes.getJSONArray("know_cats");
                        // Every item needs id, slug, name and tax as strings. The server's id
                        // becomes termId. Any missing key aborts the whole list and leads to
                        // onKnowCatsListError.
                        for(int i = 0; i < arrayItems.length(); i++) {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            String id = dicItem.getString("id");
                            String slug = dicItem.getString("slug");
                            String name = dicItem.getString("name");
                            String tax = dicItem.getString("tax");

                            KnowCategoryTerm knowCat = new KnowCategoryTerm();
                            knowCat.termId = id;
                            knowCat.slug = slug;
                            knowCat.name = name;
                            knowCat.tax = tax;

                            knowCategories.add(knowCat);
                        }

                        if (listener != null) {
                            listener.onKnowCatsListLoad(knowCategories);
                            // This return keeps the error call below from also running after a
                            // load.
                            return;
                        }

                    } catch (Exception e) {
                        Milog.d("Excepcion en listKnowCategories "+e.toString());
                    }
                }

                // Also reached when the body is null or empty. The exception text, if any, goes
                // only to the log.
                if (listener != null) listener.onKnowCatsListError("Error al hacer listKnowCategories");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) listener.onKnowCatsListError("Error al hacer listKnowCategories");
            }
        });
    }
}
