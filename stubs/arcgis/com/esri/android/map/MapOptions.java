// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.MapOptions (not available here):
// an online base map type, with an optional centre (lat, lon) and zoom level.
package com.esri.android.map;

public class MapOptions {

	/**
	 * The SDK offers more base map types.
	 */
	public enum MapType { TOPO, STREETS, SATELLITE }

	final MapType mapType;
	int zoom = -1;
	double lat = Double.NaN, lon = Double.NaN;

	public MapOptions(MapType mapType) {
		this.mapType = mapType;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	public void setCenter(double latitude, double longitude) {
		this.lat = latitude;
		this.lon = longitude;
	}
}
