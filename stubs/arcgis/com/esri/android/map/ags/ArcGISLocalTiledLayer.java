// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.ags.ArcGISLocalTiledLayer
// (not available here): an offline tile package (.tpk) used as base map; the stand-in map view only names it.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

public class ArcGISLocalTiledLayer extends Layer {

	public ArcGISLocalTiledLayer(String path) {
		super(path);
	}
}
