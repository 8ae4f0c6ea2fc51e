// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.MultiPath (not available here):
// the vertices of one or more paths, shared by Polyline and Polygon.
package com.esri.core.geometry;

import java.util.ArrayList;

public abstract class MultiPath extends Geometry {

	private final ArrayList<Point> puntos = new ArrayList<Point>();
	private final ArrayList<Integer> inicios = new ArrayList<Integer>();

	public void startPath(double x, double y) { startPath(new Point(x, y)); }

	public void startPath(Point p) {
		inicios.add(puntos.size());
		puntos.add(p);
	}

	public void lineTo(double x, double y) { lineTo(new Point(x, y)); }

	public void lineTo(Point p) {
		if (inicios.isEmpty()) inicios.add(0);
		puntos.add(p);
	}

	public int getPointCount() { return puntos.size(); }

	public Point getPoint(int i) { return puntos.get(i); }

	public int getPathCount() { return inicios.size(); }

	/** Index of the first point of path i. */
	public int getPathStart(int i) { return inicios.get(i); }

	/** Index after the last point of path i. */
	public int getPathEnd(int i) { return i + 1 < inicios.size() ? inicios.get(i + 1) : puntos.size(); }

	@Override
	public boolean isEmpty() {
		return puntos.isEmpty();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		Envelope e = new Envelope();
		for (Point p : puntos) {
			p.queryEnvelope(e);
			env.merge(e);
		}
	}
}
