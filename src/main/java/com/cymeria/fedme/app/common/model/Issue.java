/*
 * Sends an issue reported by the user, with its message, location and sender details, to the
 * remote service. sendIssue copies the Issue fields into a parameter map and passes it to
 * WPAppServices.send_issue. It then reports success or a fixed error message to the listener.
 */
package com.cymeria.fedme.app.common.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymeria.fedme.app.common.log.Milog;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;
import com.cymeria.fedme.app.common.wpapi.WPAppServices;

import java.util.HashMap;

public class Issue
{
    public String body; // mensaje
    public String idLap;
    public double lat;
    public double lon;
    public String from;
    public String lang;

    public interface IssueSendListener
    {
        void onIssueSent();

        void onIssueSendError(String message);
    }

    /**
     * All six parameters are always put, null fields included, and lat and lon become decimal
     * strings through String.valueOf, so 40.5 gives "40.5". A null issue throws before any request
     * is made.
     */
    public static void sendIssue(VolleyServicesClient client, Issue issue, final IssueSendListener listener)
    {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("body", issue.body);
        params.put("idLap", issue.idLap);
        params.put("lat", String.valueOf(issue.lat));
        params.put("lon", String.valueOf(issue.lon));
        params.put("from", issue.from);
        params.put("lang", issue.lang);

        WPAppServices.send_issue(client, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Any non-empty body counts as success; its content is not parsed, so error text
                // sent by the server is not detected.
                if (response != null && !response.equals(""))
                {
                    Milog.d("Response: " + response);

                    try
                    {
                        String textJSON = response;
                        if (!textJSON.startsWith("["))
                            textJSON = textJSON.substring(1);

                        if (listener != null)
                        {
                            listener.onIssueSent();
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Milog.d("Excepcion en sendIssue " + e.toString());
                    }
                }

                // Reached for an empty body or a thrown exception.
                if (listener != null)
                    listener.onIssueSendError("Error al hacer sendIssue");
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Transport failures give the same message.
                Milog.d("Error: " + error);
                if (listener != null)
                    listener.onIssueSendError("Error al hacer sendIssue");
            }
        });
    }
}
