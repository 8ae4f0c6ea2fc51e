// Stand-in for the ArcGIS Runtime SDK for Android 10.x interface com.esri.android.map.event.OnStatusChangedListener (not available here).
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {

	/**
	 * Only INITIALIZED here; the SDK also reports failure and layer states.
	 */
	enum STATUS { INITIALIZED }

	/** source is the MapView. */
	void onStatusChanged(Object source, STATUS status);
}
