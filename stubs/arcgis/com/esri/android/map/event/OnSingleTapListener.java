// Stand-in for the ArcGIS Runtime SDK for Android 10.x interface com.esri.android.map.event.OnSingleTapListener (not available here).
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnSingleTapListener extends Serializable {
	/** A tap (down and up without moving) at screen pixel x, y of the map view. */
	void onSingleTap(float x, float y);
}
