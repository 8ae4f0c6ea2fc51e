// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.GeometryEngine (not available here):
// real spherical Web Mercator <-> WGS84 projection of points and paths.
package com.esri.core.geometry;

public class GeometryEngine {

	private static final double R = 6378137.0;

	/** Projects a WGS84 point (x = longitude, y = latitude) to sr. */
	public static Point project(double x, double y, SpatialReference sr) {
		if (sr.getID() == SpatialReference.WKID_WGS84) return new Point(x, y);
		double lat = Math.max(-85.0511287798, Math.min(85.0511287798, y));
		return new Point(Math.toRadians(x) * R, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * R);
	}

	/** Projects a Point, Polyline or Polygon from one spatial reference to another. */
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		boolean aGeo = to.getID() == SpatialReference.WKID_WGS84;
		// Only WGS84 and Web Mercator are told apart here; the SDK projects between any two
		// spatial references.
		if (geometry == null || (from.getID() == SpatialReference.WKID_WGS84) == aGeo) return geometry;
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			if (p.isEmpty()) return new Point();
			if (!aGeo) return project(p.getX(), p.getY(), to);
			return new Point(Math.toDegrees(p.getX() / R), Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / R)) - Math.PI / 2));
		}
		MultiPath mp = (MultiPath) geometry;
		MultiPath res = mp instanceof Polygon ? new Polygon() : new Polyline();
		for (int i = 0; i < mp.getPathCount(); i++) {
			for (int j = mp.getPathStart(i); j < mp.getPathEnd(i); j++) {
				Point q = (Point) project(mp.getPoint(j), from, to);
				if (j == mp.getPathStart(i)) res.startPath(q);
				else res.lineTo(q);
			}
		}
		return res;
	}
}
