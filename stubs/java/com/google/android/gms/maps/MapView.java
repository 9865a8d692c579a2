// Stand-in for the map library's MapView: a plain view of a GoogleMap with no tiles. It draws the
// polylines, the markers (their icon or a dot of their hue, with the title) and the shown info
// window, placed by a Web Mercator projection around the camera. A tap on the info window clicks it,
// a tap on a marker shows its info window, a tap or long press elsewhere goes to the map listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {

	private final GoogleMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final RectF infoRect = new RectF();

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new GoogleMap());
	}

	MapView(Context context, AttributeSet attrs, GoogleMap map) {
		super(context, attrs);
		this.map = map;
		map.view = this;
		density = getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
	}

	/** Nothing is restored: the map lives as long as this view. */
	public void onCreate(Bundle savedInstanceState) {
	}

	/** Nothing runs in the background to resume. */
	public void onResume() {
	}

	/** Nothing runs in the background to pause. */
	public void onPause() {
	}

	/** Nothing is held beyond this view. */
	public void onDestroy() {
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffe5e3df);
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline line : map.getPolylines()) {
			Path path = new Path();
			for (LatLng point : line.getPoints()) {
				PointF p = toScreen(point);
				if (path.isEmpty()) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			paint.setColor(line.getColor());
			paint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(12 * density);
		for (Marker marker : map.getMarkers()) {
			PointF p = toScreen(marker.getPosition());
			BitmapDescriptor icon = marker.getIcon();
			if (icon != null && icon.getResourceId() != 0) {
				Drawable drawable = getContext().getDrawable(icon.getResourceId());
				int half = (int) (12 * density);
				drawable.setBounds((int) p.x - half, (int) p.y - 2 * half, (int) p.x + half, (int) p.y);
				drawable.draw(canvas);
			} else {
				paint.setColor(Color.HSVToColor(new float[] {icon == null ? 0 : icon.getHue(), 1, 1}));
				canvas.drawCircle(p.x, p.y, 8 * density, paint);
			}
			if (marker.getTitle() != null) {
				paint.setColor(Color.BLACK);
				canvas.drawText(marker.getTitle(), p.x + 12 * density, p.y, paint);
			}
		}
		View window = map.getInfoWindow();
		infoRect.setEmpty();
		if (window != null) {
			window.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
			PointF p = toScreen(map.getInfoWindowMarker().getPosition());
			infoRect.set(p.x - window.getWidth() / 2f, p.y - 24 * density - window.getHeight(),
					p.x + window.getWidth() / 2f, p.y - 24 * density);
			paint.setColor(Color.WHITE);
			canvas.drawRect(infoRect, paint);
			canvas.save();
			canvas.translate(infoRect.left, infoRect.top);
			window.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}
		float x = event.getX(), y = event.getY();
		if (map.getInfoWindowMarker() != null && infoRect.contains(x, y)) {
			map.performInfoWindowClick(map.getInfoWindowMarker());
			return true;
		}
		for (Marker marker : map.getMarkers()) {
			PointF p = toScreen(marker.getPosition());
			if (Math.hypot(p.x - x, p.y - y) < 24 * density) {
				marker.showInfoWindow();
				return true;
			}
		}
		boolean longPress = event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout();
		map.click(fromScreen(x, y), longPress);
		return true;
	}

	/** Pixels across the whole world at the camera's zoom. */
	private double worldSize() {
		return 256 * density * Math.pow(2, map.getCameraZoom());
	}

	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private PointF toScreen(LatLng point) {
		LatLng centre = map.getCameraTarget();
		double size = worldSize();
		return new PointF((float) ((worldX(point.longitude) - worldX(centre.longitude)) * size + getWidth() / 2f),
				(float) ((worldY(point.latitude) - worldY(centre.latitude)) * size + getHeight() / 2f));
	}

	private LatLng fromScreen(float x, float y) {
		LatLng centre = map.getCameraTarget();
		double size = worldSize();
		double wx = worldX(centre.longitude) + (x - getWidth() / 2f) / size;
		double wy = worldY(centre.latitude) + (y - getHeight() / 2f) / size;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
	}
}
