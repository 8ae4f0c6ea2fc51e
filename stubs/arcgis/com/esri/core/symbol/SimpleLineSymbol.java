// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.symbol.SimpleLineSymbol (not available here).
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {

	public enum STYLE { SOLID }

	private final int color;
	private final float width;

	/**
	 * The style is dropped here, while the ArcGIS SDK keeps it and returns it from getStyle.
	 */
	public SimpleLineSymbol(int color, float width, STYLE style) {
		this.color = color;
		this.width = width;
	}

	public int getColor() { return color; }

	/** Width in dp. */
	public float getWidth() { return width; }
}
