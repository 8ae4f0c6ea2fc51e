// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.core.geometry.Polygon (not available here).
package com.esri.core.geometry;

public class Polygon extends MultiPath {
}
