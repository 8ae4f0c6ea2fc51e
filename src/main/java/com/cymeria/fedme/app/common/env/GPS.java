/*
 * Wraps the system LocationManager so that start and stop calls feed one LocationListener from
 * each provider that is enabled at start time, while static helpers check provider state without
 * an instance.
 */
package com.cymeria.fedme.app.common.env;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.cymeria.fedme.app.common.log.Milog;

/**
 * Localizacion por GPS y por red: las posiciones llegan al LocationListener dado.
 */
public class GPS {

	/**
	 * The minimum time between updates; the minimum distance passed with it is 0 metres.
	 */
	private static final long MIN_TIME_MS = 1000;

	private LocationListener listener;
	private LocationManager locationManager;

	public GPS(LocationListener listener, Context context) {
		this.listener = listener;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Pide posiciones a los proveedores activos (GPS y red).
	 */
	public void startLocating() {
		Milog.d("GPS: startLocating");
		// Only enabled providers are asked, so when both are on the listener receives fixes from
		// GPS and from the network together.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, listener);
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, 0, listener);
	}

	public void stopLocating() {
		Milog.d("GPS: stopLocating");
		// A single removeUpdates call detaches the listener from every provider it was registered
		// with.
		locationManager.removeUpdates(listener);
	}

	public static boolean isGPSProviderEnabled(Context context) {
		return isEnabled(context, LocationManager.GPS_PROVIDER);
	}

	public static boolean isNetworkProviderEnabled(Context context) {
		return isEnabled(context, LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Gets a fresh LocationManager from the context on each call, which is why the static checks
	 * need no GPS object.
	 */
	private static boolean isEnabled(Context context, String provider) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(provider);
	}
}
