// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.Callout (not available here):
// shows a given view inside its map view, above a map point.
package com.esri.android.map;

import android.view.View;

import com.esri.core.geometry.Point;

public class Callout {

	private final MapView mapView;
	View content;
	Point anchor;
	int maxWidth = 500;
	private int style;

	Callout(MapView mapView) {
		this.mapView = mapView;
	}

	public void setContent(View content) {
		this.content = content;
		if (isShowing()) show(anchor);
	}

	/** Shows the content with its bottom centre over the map point. */
	public void show(Point mapPoint) {
		anchor = mapPoint;
		mapView.removeAllViews();
		if (content != null) mapView.addView(content);
	}

	public void hide() {
		anchor = null;
		mapView.removeAllViews();
	}

	public boolean isShowing() {
		return anchor != null && content != null && content.getParent() == mapView;
	}

	/** Callout style XML resource; the stand-in keeps the id and draws a plain white frame. */
	public void setStyle(int xmlRes) {
		this.style = xmlRes;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
}
