/*
 * Models a know item, which is a Post with an optional category, and loads these items from the
 * remote service through Volley. listKnows builds the query parameters and sends them with
 * WPAppServices.knows. Its anonymous listener parses the JSON reply into Know objects and passes
 * the list to a KnowListListener. knowNews asks the same service whether there are items newer
 * than a date. That date is meant to come from getDateLastShowItem, which reads a long from the
 * app's SharedPreferences; saveDateLastShowItem writes it back. Each response path ends in at most
 * one listener call: load on success, or error on a network or parse failure.
 */
package com.cymeria.fedme.app.common.model;

import android.app.Application;
import android.content.SharedPreferences;

import com.cymeria.fedme.app.MainApp;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.common.wpapi.WPAppServices;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Know extends Post {

    /**
     * Category of the item. listKnows never assigns it, so items built there keep it null.
     */
    public KnowCategoryTerm cat;

    /**
     * Receives the outcome of listKnows. For each response only one of these methods runs, and
     * none runs if the listener passed in is null.
     */
    public interface KnowListListener {
        void onKnowListLoad(ArrayList<Know> knows);

        void onKnowListError(String error);
    }

    /**
     * Receives the outcome of knowNews: whether there are new items and how many.
     */
    public interface KnowNewsListener {
        void onKnowNewsLoad(boolean news, int numberNews);

        void onKnowNewsError(String error);
    }

    /**
     * category and lang are sent only when non-empty, while num and pag are always sent. For
     * example, category null, numPosts 10 and page 2 give {num=10, pag=2}. The method returns at
     * once, and the result arrives later through listener.
     */
    public static void listKnows(VolleyServicesClient client, String category, int numPosts, int page, String lang, final KnowListListener listener) {
        // Parametros
        HashMap<String, String> params = new HashMap<>();
        if (category != null && !category.isEmpty()) params.put("cat", category);
        params.put("num", String.valueOf(numPosts));
        params.put("pag", String.valueOf(page));
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.knows(client, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A null or empty body skips parsing and falls through to the error callback at
                // the end.
                if (response != null && !response.equals("")){
                    Milog.d("Response: "+response);
                    try {
                        ArrayList<Know> knows = new ArrayList<>();

                        // Si no empieza por '[' se descarta el primer caracter
                        if (!response.startsWith("[")) {
                            response = response.substring(1);
                        }

                        JSONObject dicRes = new JSONObject(response);
                        JSONArray arrayItems = dicRes.getJSONArray("knows");
                        // Each item needs id, title, content, post_date and post_modified. A
                        // single missing or mistyped key throws and discards the whole list, not
                        // just that item.
                        for(int i = 0; i < arrayItems.length(); i++) {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            String postId = dicItem.getString("id");
                            String title = dicItem.getString("title");
                            String content = dicItem.getString("content");
                            long postDate = dicItem.getLong("post_date");
                            long postModified = dicItem.getLong("post_modified");

                            Know know = new Know();
                            know.id = postId;
                            know.title = title;
                            // The server's content field is stored in the inherited description.
                            know.description = content;
                            know.postDate = postDate;
                            know.postModified = postModified;

                            knows.add(know);
                        }

                        if (listener != null) {
                            listener.onKnowListLoad(knows);
                            // This return stops the error call below from also running after a
                            // successful load.
                            return;
                        }

                    } catch (Exception e) {
                        Milog.d("Excepcion en listKnows "+e.toString());
                    }
                }

                // Reached on an empty body or on any parse exception. The message is fixed, and
                // the real cause goes only to the log.
                if (listener != null) listener.onKnowListError("Error al hacer listKnows");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) listener.onKnowListError("Error al hacer listKnows");
            }
        });
    }


    /**
     * A lastShowedItemDate of -1 means no date parameter is sent. getDateLastShowItem returns -1
     * when nothing has been saved, so the first request carries no date.
     */
    public static void knowNews(VolleyServicesClient client, long lastShowedItemDate, String lang, final KnowNewsListener listener) {
        // Parametros
        HashMap<String, String> params = new HashMap<>();
        if (lastShowedItemDate != -1) params.put("date", String.valueOf(lastShowedItemDate));
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.knowNews(client, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null && !response.equals("")){
                    Milog.d("Response: "+response);
                    try {
                        boolean news;
                        int numberNews;

                        // Si no empieza por '[' se descarta el primer caracter
                        if (!response.startsWith("[")) {
                            response = response.substring(1);
                        }

                        JSONObject dicRes = new JSONObject(response);
                        // Both keys are required. A missing one throws and ends in
                        // onKnowNewsError.
                        news = dicRes.getBoolean("news");
                        numberNews = dicRes.getInt("num_news");

                        if (listener != null) {
                            listener.onKnowNewsLoad(news, numberNews);
                            return;
                        }
                    } catch (Exception e) {
                        Milog.d("Excepcion en knowNews "+e.toString());
                    }
                }

                if (listener != null) listener.onKnowNewsError("Error al hacer knowNews");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Milog.d("Error: " + error);
                if (listener != null) listener.onKnowNewsError("Error al hacer knowNews");
            }
        });
    }

    /**
     * app must be the MainApp instance, or the cast throws ClassCastException. Returns -1 when the
     * key has never been written.
     */
    public static long getDateLastShowItem(Application app) {
        MainApp mApp = (MainApp) app;
        return mApp.preferences.getLong(mApp.KEY_LAST_DATE_KNOW_ITEM_READ, -1);
    }

    public static void saveDateLastShowItem(Application app, long dateLastItem) {
        MainApp mApp = (MainApp) app;
        SharedPreferences.Editor editor = mApp.preferences.edit();
        editor.putLong(mApp.KEY_LAST_DATE_KNOW_ITEM_READ, dateLastItem);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

}
