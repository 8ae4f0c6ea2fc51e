// Stand-in for the ArcGIS Runtime SDK for Android 10.x class com.esri.android.map.MapView (not available here).
// A plain view in Web Mercator (wkid 102100) that keeps a centre and a resolution (metres per pixel), converts
// screen <-> map points, fires INITIALIZED once laid out, calls the tap / pan / zoom listeners (tap = down and up
// without moving, drag = pan, second tap of a double tap = zoom in x2) and draws a plain background, the name of
// its base map and each graphic; no tiles. The callout's view is its only child. The optional layout attribute
// initExtent="xmin ymin xmax ymax" (metres) gives the first extent, else the whole world shows.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

	private static final double MUNDO = 2 * 20037508.342789244;

	/**
	 * The spatial reference is fixed to Web Mercator here, whatever the layers; in the SDK the map
	 * view takes it from its first layer.
	 */
	private final SpatialReference sr = SpatialReference.create(102100);
	private final CopyOnWriteArrayList<Layer> layers = new CopyOnWriteArrayList<Layer>();
	private final Callout callout = new Callout(this);
	private final float d = getResources().getDisplayMetrics().density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LocationDisplayManager ldm;
	private volatile MapOptions.MapType mapType = MapOptions.MapType.TOPO;
	private volatile double cx, cy, res;
	private Envelope initExtent, pendiente;
	private int paddingPendiente;
	private boolean loaded, logo;

	private OnStatusChangedListener statusListener;
	private OnSingleTapListener tapListener;
	private OnPanListener panListener;
	private OnZoomListener zoomListener;

	private float downX, downY, lastX, lastY, tapX, tapY;
	private long tapTime;
	private boolean moved;
	private final int slop;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		String ext = attrs != null ? attrs.getAttributeValue(null, "initExtent") : null;
		if (ext != null) {
			String[] v = ext.trim().split("[\\s,]+");
			initExtent = new Envelope(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
		}
	}

	/* ---------------- layers and options ---------------- */

	public void addLayer(Layer layer) {
		addLayer(layer, layers.size());
	}

	public void addLayer(Layer layer, int index) {
		layer.mapView = this;
		layers.add(Math.min(index, layers.size()), layer);
		postInvalidate();
	}

	public void removeLayer(Layer layer) {
		layers.remove(layer);
		postInvalidate();
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[0]);
	}

	/** Sets the online base map, and the centre and zoom level (256 px tiles) when the options have them. */
	public void setMapOptions(MapOptions options) {
		mapType = options.mapType;
		if (!Double.isNaN(options.lat)) {
			Point p = GeometryEngine.project(options.lon, options.lat, sr);
			cx = p.getX();
			cy = p.getY();
		}
		if (options.zoom >= 0) res = MUNDO / 256 / Math.pow(2, options.zoom);
		cambiado();
	}

	/**
	 * This stub only writes the text "esri" at the bottom left, where the SDK shows its logo
	 * image.
	 */
	public void setEsriLogoVisible(boolean visible) {
		logo = visible;
		postInvalidate();
	}

	public void pause() {
		if (ldm != null) ldm.pausar();
	}

	public void unpause() {
		if (ldm != null) ldm.reanudar();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public SpatialReference getSpatialReference() {
		return sr;
	}

	public Callout getCallout() {
		return callout;
	}

	public LocationDisplayManager getLocationDisplayManager() {
		if (ldm == null) ldm = new LocationDisplayManager(this);
		return ldm;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener l) { statusListener = l; }

	public void setOnSingleTapListener(OnSingleTapListener l) { tapListener = l; }

	public void setOnPanListener(OnPanListener l) { panListener = l; }

	public void setOnZoomListener(OnZoomListener l) { zoomListener = l; }

	/* ---------------- extent ---------------- */

	public Point toMapPoint(float x, float y) {
		return new Point(cx + (x - getWidth() / 2.0) * res, cy - (y - getHeight() / 2.0) * res);
	}

	public Point toMapPoint(Point screen) {
		return toMapPoint((float) screen.getX(), (float) screen.getY());
	}

	public Point toScreenPoint(Point map) {
		return new Point((map.getX() - cx) / res + getWidth() / 2.0, (cy - map.getY()) / res + getHeight() / 2.0);
	}

	/** Visible area: bottom-left, bottom-right, top-right, top-left; null until the map is initialized. */
	public Polygon getExtent() {
		if (!loaded) return null;
		int w = getWidth(), h = getHeight();
		Polygon p = new Polygon();
		p.startPath(toMapPoint(0, h));
		p.lineTo(toMapPoint(w, h));
		p.lineTo(toMapPoint(w, 0));
		p.lineTo(toMapPoint(0, 0));
		return p;
	}

	/** Fits the geometry's envelope in the view, padding pixels from each side (kept until the map is laid out). */
	public void setExtent(Geometry geometry, int padding, boolean animated) {
		// The animated flag is ignored here and the new extent shows at once, unlike the SDK,
		// which can animate the change.
		Envelope env = new Envelope();
		geometry.queryEnvelope(env);
		if (env.isEmpty()) return;
		if (!loaded) {
			pendiente = env;
			paddingPendiente = padding;
			return;
		}
		ajustar(env, padding);
		cambiado();
	}

	public void centerAt(Point p, boolean animated) {
		// As in setExtent, animated is ignored; the new centre shows at once on the next layout
		// pass.
		cx = p.getX();
		cy = p.getY();
		cambiado();
	}

	/** Scale 1:scale at 96 dpi. */
	public void setScale(double scale) {
		res = scale * 0.0254 / 96;
		cambiado();
	}

	private void ajustar(Envelope env, int padding) {
		int w = getWidth() - 2 * padding, h = getHeight() - 2 * padding;
		if (w <= 0 || h <= 0) {
			w = getWidth();
			h = getHeight();
		}
		cx = env.getCenterX();
		cy = env.getCenterY();
		double r = Math.max(env.getWidth() / w, env.getHeight() / h);
		if (r > 0) res = r;
	}

	private void cambiado() {
		post(new Runnable() {
			public void run() {
				requestLayout();
				invalidate();
			}
		});
	}

	/* ---------------- layout, callout ---------------- */

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(callout.maxWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(Math.max(getMeasuredHeight(), 1), MeasureSpec.AT_MOST));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!loaded && getWidth() > 0 && getHeight() > 0) {
			loaded = true;
			if (pendiente != null) ajustar(pendiente, paddingPendiente);
			else if (res == 0 && initExtent != null) ajustar(initExtent, 0);
			if (res == 0) res = MUNDO / getWidth();
			post(new Runnable() {
				public void run() {
					if (statusListener != null) statusListener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
				}
			});
		}
		if (callout.isShowing()) {
			View c = callout.content;
			Point s = toScreenPoint(callout.anchor);
			int x = (int) s.getX() - c.getMeasuredWidth() / 2, y = (int) (s.getY() - 10 * d) - c.getMeasuredHeight();
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
		}
	}

	/* ---------------- touch ---------------- */

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		// Each event is read as a single pointer here: there is no pinch zoom, fling or long press
		// as in the SDK, and zooming in is only by double tap.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!moved && Math.hypot(x - downX, y - downY) < slop) return true;
			moved = true;
			if (panListener != null) panListener.prePointerMove(lastX, lastY, x, y);
			cx -= (x - lastX) * res;
			cy += (y - lastY) * res;
			cambiado();
			if (panListener != null) panListener.postPointerMove(lastX, lastY, x, y);
			lastX = x;
			lastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (moved) {
				if (panListener != null) {
					panListener.prePointerUp(downX, downY, x, y);
					panListener.postPointerUp(downX, downY, x, y);
				}
			} else if (ev.getEventTime() - tapTime < ViewConfiguration.getDoubleTapTimeout() && Math.hypot(x - tapX, y - tapY) < 2 * slop) {
				tapTime = 0;
				zoom(x, y, 2);
			} else {
				tapTime = ev.getEventTime();
				tapX = x;
				tapY = y;
				if (tapListener != null) tapListener.onSingleTap(x, y);
			}
			return true;
		}
		return true;
	}

	private void zoom(float x, float y, double factor) {
		if (zoomListener != null) zoomListener.preAction(x, y, factor);
		Point m = toMapPoint(x, y);
		res /= factor;
		cx = m.getX() - (x - getWidth() / 2.0) * res;
		cy = m.getY() + (y - getHeight() / 2.0) * res;
		cambiado();
		if (zoomListener != null) zoomListener.postAction(x, y, factor);
	}

	/* ---------------- drawing ---------------- */

	@Override
	protected void onDraw(Canvas c) {
		String base = mapType.name();
		for (Layer l : layers) if (l instanceof ArcGISLocalTiledLayer) base = "offline: " + new java.io.File(l.getUrl()).getName();
		c.drawColor(base.startsWith("offline") ? 0xFFE3EBD5 : mapType == MapOptions.MapType.SATELLITE ? 0xFF4B5D43
				: mapType == MapOptions.MapType.STREETS ? 0xFFF4F3EF : 0xFFEDE9DA);
		for (Layer l : layers) {
			if (l instanceof GraphicsLayer) for (Graphic g : ((GraphicsLayer) l).graphics.values()) dibujar(c, g);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xAA000000);
		paint.setTextSize(12 * d);
		c.drawText(base, 6 * d, 16 * d, paint);
		if (logo) c.drawText("esri", 6 * d, getHeight() - 6 * d, paint);
	}

	private void dibujar(Canvas c, Graphic g) {
		if (g.getGeometry() instanceof Point) {
			Point s = toScreenPoint((Point) g.getGeometry());
			if (g.getSymbol() instanceof PictureMarkerSymbol) {
				Drawable dr = ((PictureMarkerSymbol) g.getSymbol()).getDrawable();
				dr.setBounds(marcoSimbolo((PictureMarkerSymbol) g.getSymbol(), s));
				dr.draw(c);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.RED);
				c.drawCircle((float) s.getX(), (float) s.getY(), 5 * d, paint);
			}
		} else if (g.getGeometry() instanceof MultiPath) {
			MultiPath mp = (MultiPath) g.getGeometry();
			Path path = new Path();
			for (int i = 0; i < mp.getPathCount(); i++) {
				for (int j = mp.getPathStart(i); j < mp.getPathEnd(i); j++) {
					Point s = toScreenPoint(mp.getPoint(j));
					if (j == mp.getPathStart(i)) path.moveTo((float) s.getX(), (float) s.getY());
					else path.lineTo((float) s.getX(), (float) s.getY());
				}
				if (mp instanceof Polygon) path.close();
			}
			boolean linea = g.getSymbol() instanceof SimpleLineSymbol;
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(linea ? ((SimpleLineSymbol) g.getSymbol()).getColor() : Color.DKGRAY);
			paint.setStrokeWidth((linea ? ((SimpleLineSymbol) g.getSymbol()).getWidth() : 2) * d);
			c.drawPath(path, paint);
		}
	}

	/** Screen rectangle of a picture marker drawn at screen point s. */
	Rect marcoSimbolo(PictureMarkerSymbol sym, Point s) {
		Drawable dr = sym.getDrawable();
		int w = dr.getIntrinsicWidth() > 0 ? dr.getIntrinsicWidth() : (int) (20 * d);
		int h = dr.getIntrinsicHeight() > 0 ? dr.getIntrinsicHeight() : (int) (20 * d);
		int x = (int) (s.getX() + sym.getOffsetX() * d) - w / 2, y = (int) (s.getY() - sym.getOffsetY() * d) - h / 2;
		return new Rect(x, y, x + w, y + h);
	}

	@Override
	protected void dispatchDraw(Canvas c) {
		if (callout.isShowing()) {
			View v = callout.content;
			Point s = toScreenPoint(callout.anchor);
			float p = 4 * d;
			Path marco = new Path();
			marco.addRect(v.getLeft() - p, v.getTop() - p, v.getRight() + p, v.getBottom() + p, Path.Direction.CW);
			marco.moveTo((float) s.getX() - 6 * d, v.getBottom() + p - 1);
			marco.lineTo((float) s.getX(), (float) s.getY());
			marco.lineTo((float) s.getX() + 6 * d, v.getBottom() + p - 1);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			c.drawPath(marco, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(d);
			paint.setColor(Color.GRAY);
			c.drawRect(v.getLeft() - p, v.getTop() - p, v.getRight() + p, v.getBottom() + p, paint);
		}
		super.dispatchDraw(c);
	}
}
