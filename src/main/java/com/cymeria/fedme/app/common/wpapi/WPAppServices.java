/*
 * Collects the app's remote endpoints as static calls, each posting the caller's string parameters
 * to a fixed relative path under "app/" through a VolleyServicesClient the caller supplies. Every
 * method has the same shape: it picks its path, calls post with null as the first argument, the
 * path, the caller's map and both listeners, and returns at once. No state is kept here, so calls
 * may come in any order. Results reach the caller only through the listeners the client invokes.
 */
package com.cymeria.fedme.app.common.wpapi;

import com.android.volley.Response;
import com.cymeria.fedme.app.common.net.VolleyServicesClient;

import java.util.HashMap;

/**
 * Has no fields and every method is static, so callers never need an instance. Adding an endpoint
 * means copying one method and changing only the path string.
 */
public class WPAppServices {

	/**
	 * Returns before any reply arrives. The caller gets the outcome only through listenerResponse,
	 * which receives the body as a String, or through listenerError, as the client delivers them.
	 */
	public static void version(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		// Only this relative segment goes to post; no host or scheme appears anywhere in this
		// class.
		String partialUrl = "app/version";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void alerts(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/alerts";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void alertCats(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/alert_cats";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void alertNews(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		// The path segment is "alerts_news" while the method is alertNews.
		String partialUrl = "app/alerts_news";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void knows(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/knows";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void knowCats(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/know_cats";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void knowNews(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/know_news";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void aspectsInterest(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/aspects_interest";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void itinerarios(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/itinerarios";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	/**
	 * From here on, method names use underscores and match their path segments letter for letter.
	 * The camel-case methods above differ from their segments, for example alertCats posts to
	 * "app/alert_cats".
	 */
	public static void laps_list(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/laps_list";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void laps_map(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/laps_map";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void pois_map(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/pois_map";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	/**
	 * As in every method here, a null volleyClient fails with a NullPointerException at the post
	 * call, before any request is made.
	 */
	public static void lap(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/lap";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void lap_install_info(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
		
		String partialUrl = "app/lap_install_info";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	public static void grs_list(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
	
		String partialUrl = "app/grs_list";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
	/**
	 * Like the rest, this method adds nothing to params, so everything the server needs about the
	 * issue must already be in the caller's map.
	 */
	public static void send_issue(VolleyServicesClient volleyClient, HashMap<String, String> params,
			Response.Listener<String> listenerResponse, Response.ErrorListener listenerError){
	
		String partialUrl = "app/send_issue";
		volleyClient.post(null, partialUrl, params, listenerResponse, listenerError);
	}
	
}
