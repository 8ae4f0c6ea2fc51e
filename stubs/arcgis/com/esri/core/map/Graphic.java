// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.map.Graphic (not available here):
// a geometry with its symbol and attributes.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

public class Graphic {

	private final Geometry geometry;
	private final Symbol symbol;
	private final Map<String, Object> attributes;

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes) {
		this.geometry = geometry;
		this.symbol = symbol;
		this.attributes = attributes != null ? attributes : new HashMap<String, Object>();
	}

	public Geometry getGeometry() { return geometry; }

	public Symbol getSymbol() { return symbol; }

	public Map<String, Object> getAttributes() { return attributes; }
}
