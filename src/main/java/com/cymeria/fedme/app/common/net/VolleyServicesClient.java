/*
 * Sends uncached GET and POST string requests through one Volley request queue per client, to URLs
 * made by joining a fixed base with a relative path. The constructor builds the base and creates
 * the queue. get and post both prepend the base and pass everything to request, which tags the
 * request, turns off caching, sets the timeout and enqueues it. The tag is what cancelRequests
 * later uses to drop pending requests from the current queue.
 */
package com.cymeria.fedme.app.common.net;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class VolleyServicesClient {

	private Context context;
	private RequestQueue queue;
	private String url;


	/**
	 * @param _server   base server address
	 * @param _endpoint endpoint path appended to the server
	 */
	public VolleyServicesClient(Context _context, String _server, String _endpoint) {
		this.context = _context;

		// For a server "s" and an endpoint "e" the base is "s/e/", so a relative path such as
		// "2.5/weather?id=1" yields "s/e/2.5/weather?id=1".
		url = _server + "/" + _endpoint + "/";
		newQueue();
	}

	public void newQueue() {
		// Replaces the queue used by later calls; requests already added stay on the old queue,
		// which cancelRequests no longer reaches.
		queue = Volley.newRequestQueue(this.context);
	}

	private String getAbsoluteUrl(String relativeUrl) {
		return this.url + relativeUrl;
	}

	private void request(
			Object _tag,
			int _requestMethod,
			String _fullServiceurl,
			final Map<String, String> _params,
			Response.Listener<String> _responseListener,
			Response.ErrorListener _errorListener
	) {

		// The getParams override hands the map to Volley as form parameters, which Volley sends as
		// the body of a POST; GET callers therefore put their query values into the URL itself.
		StringRequest request = new StringRequest(_requestMethod, _fullServiceurl, _responseListener, _errorListener) {

			@Override
			protected Map<String, String> getParams() {
				return _params;
			}

		};

		request.setTag(_tag);
		// With caching off, every call goes to the network.
		request.setShouldCache(false);
		// The first attempt times out after 24000 ms; Volley's default retry count and backoff
		// multiplier apply after that.
		request.setRetryPolicy(new DefaultRetryPolicy(
				24000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		queue.add(request);
	}

	public void get(
			Object tag,
			String url,
			HashMap<String, String> params,
			Response.Listener<String> responseListener,
			Response.ErrorListener errorListener
	) {
		String absUrl = getAbsoluteUrl(url);
		request(tag, Request.Method.GET, absUrl, params, responseListener, errorListener);

	}

	public void post(
			Object tag,
			String url,
			HashMap<String, String> params,
			Response.Listener<String> responseListener,
			Response.ErrorListener errorListener
	) {
		String absUrl = getAbsoluteUrl(url);
		request(tag, Request.Method.POST, absUrl, params, responseListener, errorListener);

	}

	/**
	 * Cancels all onGoing requests with the tag specified.
	 */
	public void cancelRequests(Object tag) {
		queue.cancelAll(tag);
	}

}
