// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.Layer (not available here):
// something a MapView shows; the map view it was added to is kept for hit tests and redraws.
package com.esri.android.map;

public abstract class Layer {

	MapView mapView;
	private final String url;

	protected Layer(String url) {
		this.url = url;
	}

	/** The layer's source (a service address or a local file path); null for graphics layers. */
	public String getUrl() {
		return url;
	}
}
