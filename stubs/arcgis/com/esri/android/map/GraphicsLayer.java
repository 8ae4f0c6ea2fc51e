// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.GraphicsLayer (not available here):
// graphics by id, hit-tested by screen distance through the map view it was added to.
package com.esri.android.map;

import android.graphics.Rect;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GraphicsLayer extends Layer {

	final LinkedHashMap<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	public GraphicsLayer() {
		super(null);
	}

	/**
	 * Both arguments are ignored here; in the SDK they set the layer's spatial reference and full
	 * extent.
	 */
	public GraphicsLayer(SpatialReference sr, Envelope fullExtent) {
		super(null);
	}

	public int addGraphic(Graphic g) {
		int id = nextId++;
		graphics.put(id, g);
		if (mapView != null) mapView.postInvalidate();
		return id;
	}

	public Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public void removeAll() {
		graphics.clear();
		if (mapView != null) mapView.postInvalidate();
	}

	/** Ids of every graphic, in the order they were added. */
	public int[] getGraphicIDs() {
		int[] ids = new int[graphics.size()];
		int i = 0;
		for (int id : graphics.keySet()) ids[i++] = id;
		return ids;
	}

	/** Ids of the graphics drawn within tolerance pixels of screen point x, y, topmost first. */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		ArrayList<Integer> hits = new ArrayList<Integer>();
		if (mapView != null) {
			for (int id : graphics.keySet()) {
				if (toca(graphics.get(id), x, y, tolerance)) hits.add(0, id);
			}
		}
		int[] ids = new int[hits.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = hits.get(i);
		return ids;
	}

	private boolean toca(Graphic g, float x, float y, int tol) {
		if (g.getGeometry() instanceof Point) {
			Point s = mapView.toScreenPoint((Point) g.getGeometry());
			if (g.getSymbol() instanceof PictureMarkerSymbol) {
				Rect r = mapView.marcoSimbolo((PictureMarkerSymbol) g.getSymbol(), s);
				return x >= r.left - tol && x <= r.right + tol && y >= r.top - tol && y <= r.bottom + tol;
			}
			return Math.hypot(s.getX() - x, s.getY() - y) <= tol;
		}
		// A polygon is hit here only near its drawn edges, not inside it nor on the closing edge
		// back to its first vertex, unlike the SDK, which also counts points inside.
		if (g.getGeometry() instanceof MultiPath) {
			MultiPath mp = (MultiPath) g.getGeometry();
			for (int i = 0; i < mp.getPathCount(); i++) {
				Point a = null;
				for (int j = mp.getPathStart(i); j < mp.getPathEnd(i); j++) {
					Point b = mapView.toScreenPoint(mp.getPoint(j));
					if (distSegmento(x, y, a != null ? a : b, b) <= tol) return true;
					a = b;
				}
			}
		}
		return false;
	}

	private static double distSegmento(double x, double y, Point a, Point b) {
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2));
		return Math.hypot(a.getX() + t * dx - x, a.getY() + t * dy - y);
	}
}
