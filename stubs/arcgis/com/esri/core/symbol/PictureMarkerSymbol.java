// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.symbol.PictureMarkerSymbol (not available here):
// a picture drawn centred on a point, moved up by the y offset (in dp).
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol implements Symbol {

	private final Drawable drawable;
	private float offsetX, offsetY;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() { return drawable; }

	public float getOffsetX() { return offsetX; }

	public float getOffsetY() { return offsetY; }

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}
}
