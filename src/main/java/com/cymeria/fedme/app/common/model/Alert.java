/*
 * Loads alert posts from the remote service and keeps a stored marker of the last alert date the
 * user saw. listAlerts and alertNews each build a map of optional parameters and pass it to
 * WPAppServices with a pair of Volley callbacks. They then turn the JSON reply into either a
 * success or an error callback on the caller's listener. The stored date pairs with alertNews:
 * getDateLastShowItem returns -1 when nothing was saved, and alertNews leaves the date out for -1,
 * so a first check asks about all news.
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

public class Alert extends Post
{
    /**
     * Link taken from each item's "url" key by listAlerts.
     */
    public String url;
    public AlertCategoryTerm cat;
    
    public Alert()
    {
        super();
    }

    /**
     * Per request, a non-null listener receives one of these two callbacks, either the parsed list
     * or a fixed error message.
     */
    public interface AlertListListener
    {
        void onAlertListLoad(ArrayList<Alert> alerts);

        void onAlertListError(String message);
    }

    /**
     * Category and language are sent only when non-empty, while count and page are always sent;
     * for example, a null category, 10 posts, page 2 and "es" give num=10, pag=2, lang=es.
     */
    public static void listAlerts(VolleyServicesClient client, String idCategory, int
            numberOfPosts, int page, String lang, final AlertListListener listener)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        if (idCategory != null && !idCategory.isEmpty()) params.put("cat", idCategory);
        params.put("num", String.valueOf(numberOfPosts));
        params.put("pag", String.valueOf(page));
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.alerts(client, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (response != null && !response.equals(""))
                {
                    Milog.d("Response: " + response);

                    try
                    {
                        ArrayList<Alert> arr = new ArrayList<Alert>();
                        String textJSON = response;
                        // Any body not starting with "[" has its first character removed, whatever
                        // it is, before being parsed as a JSON object.
                        if (!textJSON.startsWith("["))
                            textJSON = textJSON.substring(1);

                        JSONObject dicRes = new JSONObject(textJSON);
                        // The object must hold an "alerts" array; a missing key throws and ends in
                        // the error callback.
                        JSONArray arrayItems = dicRes.getJSONArray("alerts");

                        for (int i = 0; i < arrayItems.length(); i++)
                        {
                            JSONObject dicItem = arrayItems.getJSONObject(i);

                            // Every item must carry all six keys, with numeric post_date and
                            // post_modified; one bad item throws, so the whole list is reported as
                            // an error rather than partly loaded.
                            String id = dicItem.getString("id");
                            String title = dicItem.getString("title");
                            String content = dicItem.getString("content");
                            String url = dicItem.getString("url");
                            long postDate = dicItem.getLong("post_date");
                            long postModified = dicItem.getLong("post_modified");

                            Alert alert = new Alert();
                            alert.id = id;
                            alert.title = title;
                            alert.description = content;
                            alert.url = url;
                            alert.postDate = postDate;
                            alert.postModified = postModified;
                            arr.add(alert);
                        }

                        if (listener != null)
                        {
                            listener.onAlertListLoad(arr);
                            // Returning here skips the error callback below; with a null listener
                            // the reply is still parsed but nothing is reported.
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Milog.d("Excepcion en listAlerts " + e.toString());
                    }
                }

                // Reached for an empty body or any exception while parsing.
                if (listener != null)
                    listener.onAlertListError("Error al hacer listAlerts");
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Network and HTTP failures report the same message as parse failures, so callers
                // cannot tell them apart.
                Milog.d("Error: " + error);
                if (listener != null)
                    listener.onAlertListError("Error al hacer listAlerts");
            }
        });
    }

    public interface AlertNewsListener
    {
        void onAlertNewsLoad(boolean bNews, int numberOfNews);

        void onAlertNewsError(String message);
    }

    public static void alertNews(VolleyServicesClient client, long date, String lang,
                               final AlertNewsListener listener)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        // -1 means no date, so the parameter is omitted; it is also what getDateLastShowItem
        // returns before any date is saved.
        if (date != -1) params.put("date", String.valueOf(date));
        if (lang != null && !lang.isEmpty()) params.put("lang", lang);

        WPAppServices.alertNews(client, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                if (response != null && !response.equals(""))
                {
                    Milog.d("Response: " + response);

                    try
                    {
                        String textJSON = response;
                        if (!textJSON.startsWith("["))
                            textJSON = textJSON.substring(1);

                        JSONObject dicRes = new JSONObject(textJSON);
                        // Both keys are required; a missing or non-numeric value throws and
                        // becomes the error callback.
                        boolean bNews = dicRes.getBoolean("news");
                        int numberOfNews = dicRes.getInt("num_news");

                        if (listener != null)
                        {
                            listener.onAlertNewsLoad(bNews, numberOfNews);
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Milog.d("Excepcion en alertNews " + e.toString());
                    }
                }

                if (listener != null)
                    listener.onAlertNewsError("Error al hacer alertNews");
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Milog.d("Error: " + error);
                if (listener != null)
                    listener.onAlertNewsError("Error al hacer alertNews");
            }
        });
    }

    public static long getDateLastShowItem(Application application) {
        // The cast throws ClassCastException unless the application object is a MainApp.
        MainApp app = (MainApp)application;

        SharedPreferences prefs = app.preferences;
        // Returns -1 when no date has been stored yet.
        return prefs.getLong(app.KEY_LAST_DATE_ALERT_ITEM_READ, -1);
    }

    public static void saveDateLastShowItem(Application application, long dateLastShowItem) {
        MainApp app = (MainApp)application;

        SharedPreferences prefs = app.preferences;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(app.KEY_LAST_DATE_ALERT_ITEM_READ, dateLastShowItem);
        // commit writes synchronously and blocks the calling thread until the value is stored; its
        // boolean result is not checked.
        editor.commit();
    }
}
