// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.Point (not available here).
package com.esri.core.geometry;

public class Point extends Geometry {

	private double x = Double.NaN, y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() { return x; }

	public double getY() { return y; }

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		if (isEmpty()) env.setEmpty();
		else env.setCoords(x, y, x, y);
	}

	@Override
	public String toString() {
		return "Point[" + x + ", " + y + "]";
	}
}
