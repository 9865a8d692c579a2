package com.app.wave;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cut to the circle (an oval for a non-square bounds) that fills the drawable's
 * bounds; used for profile and contact pictures.
 */
public class RoundImage extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint;
	private final RectF rect = new RectF();

	public RoundImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(rect, paint);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		rect.set(bounds);
		// Scales the bitmap to the bounds so the whole picture lands in the circle.
		Matrix matrix = new Matrix();
		matrix.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
		matrix.postTranslate(rect.left, rect.top);
		paint.getShader().setLocalMatrix(matrix);
	}

	@Override
	public void setAlpha(int alpha) {
		if (paint.getAlpha() != alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}
}
