/*
 * Stand-in for Google Maps' GoogleMap (not served by any registry here; the real map is a renderer
 * with its own tiles). It keeps what is added to it, draws that plainly on a flat projection around
 * the camera, tells its listeners, and answers snapshot() with a bitmap of its view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Google Maps, this map neither pans nor zooms by gesture, and draws no tiles, info windows
 * or my-location dot. It ignores the buildings, indoor and traffic switches, and handles only
 * taps, long presses and marker drags.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	private static final int[] MAP_TYPE_COLORS = {Color.rgb(238, 232, 213), Color.rgb(46, 74, 46),
			Color.rgb(216, 232, 192), Color.rgb(58, 58, 74)};
	private static final int TOUCH_SLOP = 30;

	public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }
	public interface OnMapLoadedCallback { void onMapLoaded(); }
	public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
	public interface OnMapClickListener { void onMapClick(LatLng point); }
	public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
	public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	final View view;
	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	public final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private boolean myLocationEnabled;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapLoadedCallback mapLoadedCallback;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMarkerDragListener markerDragListener;
	private Marker dragged;

	public GoogleMap(Context context) {
		view = new MapView(context);
	}

	public UiSettings getUiSettings() { return uiSettings; }
	public int getMapType() { return mapType; }
	public void setMapType(int type) { mapType = type; view.invalidate(); }
	/**
	 * This is a fixed 21, whereas Google Maps' maximum depends on the place and the map type.
	 */
	public float getMaxZoomLevel() { return 21; }
	public CameraPosition getCameraPosition() { return new CameraPosition(target, zoom); }
	public boolean isMyLocationEnabled() { return myLocationEnabled; }
	public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
	public void setBuildingsEnabled(boolean enabled) {}
	public void setIndoorEnabled(boolean enabled) {}
	public void setTrafficEnabled(boolean enabled) {}
	public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
	public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
	public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
	public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
	public void setOnMarkerDragListener(OnMarkerDragListener l) { markerDragListener = l; }

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(markers, options);
		markers.add(m);
		view.invalidate();
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(polylines, options);
		polylines.add(p);
		view.invalidate();
		return p;
	}

	public Circle addCircle(CircleOptions options) {
		Circle c = new Circle(options);
		circles.add(c);
		view.invalidate();
		return c;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		circles.clear();
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		if (update.zoom != null)
			zoom = update.zoom;
		if (update.bounds != null) {
			double spanX = Math.max(update.bounds.northeast.longitude - update.bounds.southwest.longitude, 1e-6);
			double spanY = Math.max(update.bounds.northeast.latitude - update.bounds.southwest.latitude, 1e-6);
			// Google Maps throws if the map has not been laid out yet, but here an unsized view
			// counts as 512 pixels square.
			double room = Math.max(Math.min(width(), height()) - 2 * update.padding, 1);
			zoom = (float) Math.min(getMaxZoomLevel(), Math.log(room * 360 / 256 / Math.max(spanX, spanY)) / Math.log(2));
		}
		view.invalidate();
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(getCameraPosition());
	}

	/**
	 * It jumps at once, whereas Google Maps animates the camera over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void stopAnimation() {}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mapLoadedCallback = callback;
		if (callback != null)
			view.post(new Runnable() {
				@Override
				public void run() {
					if (mapLoadedCallback == callback)
						callback.onMapLoaded();
				}
			});
	}

	/**
	 * It calls back at once on the calling thread, whereas Google Maps delivers the snapshot
	 * later.
	 */
	public void snapshot(SnapshotReadyCallback callback) {
		Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		callback.onSnapshotReady(bitmap);
	}

	private int width() { return view.getWidth() > 0 ? view.getWidth() : 512; }
	private int height() { return view.getHeight() > 0 ? view.getHeight() : 512; }
	private double scale() { return 256 * Math.pow(2, zoom) / 360; }

	PointF toScreen(LatLng p) {
		return new PointF((float) ((p.longitude - target.longitude) * scale() + width() / 2f),
				(float) ((target.latitude - p.latitude) * scale() + height() / 2f));
	}

	LatLng fromScreen(float x, float y) {
		return new LatLng(target.latitude - (y - height() / 2f) / scale(), target.longitude + (x - width() / 2f) / scale());
	}

	private Marker markerAt(float x, float y) {
		for (int i = markers.size() - 1; i >= 0; i--) {
			PointF p = toScreen(markers.get(i).getPosition());
			if (Math.abs(p.x - x) < TOUCH_SLOP && Math.abs(p.y - y) < TOUCH_SLOP)
				return markers.get(i);
		}
		return null;
	}

	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final GestureDetector gestures;

		MapView(Context context) {
			super(context);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					Marker m = markerAt(e.getX(), e.getY());
					// Google Maps never turns a marker tap into a map click, but here a listener
					// that returns false lets the tap fall through to the map click listener.
					if (m != null && markerClickListener != null && markerClickListener.onMarkerClick(m))
						return true;
					if (mapClickListener != null)
						mapClickListener.onMapClick(fromScreen(e.getX(), e.getY()));
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					Marker m = markerAt(e.getX(), e.getY());
					if (m != null && m.isDraggable()) {
						dragged = m;
						if (markerDragListener != null)
							markerDragListener.onMarkerDragStart(m);
					} else if (mapLongClickListener != null)
						mapLongClickListener.onMapLongClick(fromScreen(e.getX(), e.getY()));
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (dragged != null && uiSettings.gestures) {
				dragged.setPosition(fromScreen(e.getX(), e.getY()));
				if (markerDragListener != null) {
					if (e.getActionMasked() == MotionEvent.ACTION_UP)
						markerDragListener.onMarkerDragEnd(dragged);
					else
						markerDragListener.onMarkerDrag(dragged);
				}
				if (e.getActionMasked() == MotionEvent.ACTION_UP)
					dragged = null;
				invalidate();
				return true;
			}
			return uiSettings.gestures && gestures.onTouchEvent(e);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(MAP_TYPE_COLORS[mapType - 1]);
			for (Polyline line : polylines) {
				paint.setColor(line.options.color);
				paint.setStrokeWidth(Math.max(line.options.width, 2));
				List<LatLng> points = line.getPoints();
				for (int i = 1; i < points.size(); i++) {
					PointF a = toScreen(points.get(i - 1)), b = toScreen(points.get(i));
					canvas.drawLine(a.x, a.y, b.x, b.y, paint);
				}
			}
			for (Circle circle : circles) {
				paint.setColor(circle.options.fillColor);
				PointF c = toScreen(circle.options.center);
				// Each circle is drawn as a 4-pixel dot that ignores radius and stroke, unlike
				// Google Maps' circle, which is sized in meters.
				canvas.drawCircle(c.x, c.y, 4, paint);
			}
			for (Marker m : markers) {
				if (!m.isVisible())
					continue;
				PointF p = toScreen(m.getPosition());
				if (m.getIcon() != null) {
					Bitmap icon = m.getIcon();
					canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
				} else {
					paint.setColor(Color.RED);
					canvas.drawCircle(p.x, p.y, 8, paint);
				}
			}
		}
	}
}
