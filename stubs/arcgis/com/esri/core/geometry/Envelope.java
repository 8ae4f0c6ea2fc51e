// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.Envelope (not available here).
package com.esri.core.geometry;

public class Envelope extends Geometry {

	private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = Math.min(xmin, xmax);
		this.ymin = Math.min(ymin, ymax);
		this.xmax = Math.max(xmin, xmax);
		this.ymax = Math.max(ymin, ymax);
	}

	public void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
	}

	/** Grows this envelope to hold other as well. */
	public void merge(Envelope other) {
		if (other.isEmpty()) return;
		if (isEmpty()) setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
		else setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin), Math.max(xmax, other.xmax), Math.max(ymax, other.ymax));
	}

	public double getXMin() { return xmin; }
	public double getYMin() { return ymin; }
	public double getXMax() { return xmax; }
	public double getYMax() { return ymax; }
	public double getWidth() { return xmax - xmin; }
	public double getHeight() { return ymax - ymin; }
	public double getCenterX() { return (xmin + xmax) / 2; }
	public double getCenterY() { return (ymin + ymax) / 2; }

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		if (isEmpty()) env.setEmpty();
		else env.setCoords(xmin, ymin, xmax, ymax);
	}
}
