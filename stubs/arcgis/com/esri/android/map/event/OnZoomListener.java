// Stand-in for the ArcGIS Runtime SDK for Android 10.x interface com.esri.android.map.event.OnZoomListener (not available here).
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnZoomListener extends Serializable {
	/** factor > 1 zooms in around the pivot (screen pixels). */
	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
