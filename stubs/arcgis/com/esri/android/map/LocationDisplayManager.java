// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.LocationDisplayManager
// (not available here): reads the device's LocationManager for its map view, passes fixes on to the app's
// listener and, in LOCATION mode, keeps the map centred on the last fix. The stand-in draws no position symbol.
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;

public class LocationDisplayManager implements LocationListener {

	public enum AutoPanMode { OFF, LOCATION }

	private final MapView mapView;
	private LocationListener listener;
	/**
	 * Only OFF and LOCATION exist in this stub; the SDK also has NAVIGATION and COMPASS.
	 */
	private AutoPanMode autoPanMode = AutoPanMode.OFF;
	private Location location;
	private boolean started;

	LocationDisplayManager(MapView mapView) {
		this.mapView = mapView;
	}

	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	public void setAutoPanMode(AutoPanMode mode) {
		this.autoPanMode = mode;
	}

	/** Last fix: the providers' last known location at start, then each update. Null when there is none. */
	public Location getLocation() {
		return location;
	}

	/** Listens to every enabled provider (but the passive one) on the main thread. */
	public void start() {
		started = true;
		LocationManager lm = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String p : lm.getProviders(true)) {
				if (LocationManager.PASSIVE_PROVIDER.equals(p)) continue;
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (location == null || l.getTime() > location.getTime())) location = l;
				lm.requestLocationUpdates(p, 1000, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// sin permiso de localizacion: no hay posicion
		}
		if (location != null) seguir();
	}

	// Map view paused / resumed: updates stop and start again, the started state stays.
	void pausar() {
		if (started) ((LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	void reanudar() {
		if (started) start();
	}

	private void seguir() {
		if (autoPanMode == AutoPanMode.LOCATION) {
			mapView.centerAt(GeometryEngine.project(location.getLongitude(), location.getLatitude(), mapView.getSpatialReference()), false);
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		location = loc;
		seguir();
		if (listener != null) listener.onLocationChanged(loc);
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (listener != null) listener.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (listener != null) listener.onProviderDisabled(provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (listener != null) listener.onStatusChanged(provider, status, extras);
	}
}
