// Stand-in for the chart library's PieChart: a plain view that keeps its data and draws it at once,
// with no animation: slices as arcs in the data set's colours (a ring when the hole is on), the
// values on them, the centre text and a legend of the labels at the right. A tap on a slice picks it
// (highlightValue) and tells the OnChartValueSelectedListener; a tap elsewhere picks nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.EasingFunction;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class PieChart extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final Legend legend = new Legend();
	private PieData data;
	private Highlight[] highlights;
	private OnChartValueSelectedListener listener;
	private boolean usePercentValues;
	private boolean holeTransparent;
	private float holeRadius = 50f;
	private boolean drawHole = true;
	private boolean drawCenterText = true;
	private float rotationAngle;
	private String centerText;
	private String description = "";
	private String noDataText = "No chart data";

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
	}

	/** Shows each value as its share of the total, in percent. */
	public void setUsePercentValues(boolean enabled) {
		usePercentValues = enabled;
	}

	public void setHoleColorTransparent(boolean transparent) {
		holeTransparent = transparent;
	}

	/** The hole's radius in percent of the chart's. */
	public void setHoleRadius(float percent) {
		holeRadius = percent;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDrawCenterText(boolean enabled) {
		drawCenterText = enabled;
	}

	public void setDrawHoleEnabled(boolean enabled) {
		drawHole = enabled;
	}

	/** Where the first slice starts, in degrees clockwise from three o'clock. */
	public void setRotationAngle(float degrees) {
		rotationAngle = degrees;
	}

	/** The chart is not turned by dragging here. */
	public void setRotationEnabled(boolean enabled) {
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		this.listener = listener;
	}

	public void setCenterText(String text) {
		centerText = text;
	}

	public void setNoDataText(String text) {
		noDataText = text;
	}

	/** Drawn at once: the chart does not animate. */
	public void animateXY(int durationX, int durationY, EasingFunction easingX, EasingFunction easingY) {
		invalidate();
	}

	public Legend getLegend() {
		return legend;
	}

	public void setData(PieData data) {
		this.data = data;
		invalidate();
	}

	public PieData getData() {
		return data;
	}

	/** Marks these entries as picked (null for none) without telling the listener. */
	public void highlightValues(Highlight[] highlights) {
		this.highlights = highlights;
		invalidate();
	}

	/**
	 * Picks the slice of the entry with this x index, as a tap on it does, and tells the listener;
	 * an index with no entry picks nothing and the listener hears onNothingSelected.
	 */
	public void highlightValue(int xIndex, int dataSetIndex) {
		Entry picked = null;
		if (data != null) {
			for (Entry e : data.getDataSet().getEntries()) {
				if (e.getXIndex() == xIndex) {
					picked = e;
				}
			}
		}
		Highlight h = picked == null ? null : new Highlight(xIndex, dataSetIndex);
		highlightValues(h == null ? null : new Highlight[] {h});
		if (listener != null) {
			if (picked == null) {
				listener.onNothingSelected();
			} else {
				listener.onValueSelected(picked, dataSetIndex, h);
			}
		}
	}

	private boolean hasData() {
		return data != null && !data.getDataSet().getEntries().isEmpty();
	}

	private float total() {
		float total = 0;
		for (Entry e : data.getDataSet().getEntries()) {
			total += e.getVal();
		}
		return total;
	}

	/** The square the pie fills: the view less the legend's third at the right. */
	private RectF pieBounds() {
		float width = legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART ? getWidth() * 2 / 3f : getWidth();
		float size = Math.min(width, getHeight()) - 16 * density;
		float left = (width - size) / 2, top = (getHeight() - size) / 2;
		return new RectF(left, top, left + size, top + size);
	}

	private boolean isHighlighted(int xIndex) {
		if (highlights != null) {
			for (Highlight h : highlights) {
				if (h != null && h.getXIndex() == xIndex) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(null);
		paint.setTextSize(14 * density);
		if (!hasData()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		PieDataSet set = data.getDataSet();
		List<Entry> entries = set.getEntries();
		RectF pie = pieBounds();
		float radius = pie.width() / 2, inner = drawHole ? radius * holeRadius / 100 : 0;
		float mid = (radius + inner) / 2, total = total(), angle = rotationAngle;
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			float sweep = e.getVal() / total * 360;
			double middle = Math.toRadians(angle + sweep / 2);
			float shift = isHighlighted(e.getXIndex()) ? 8 * density : 0;
			float cx = pie.centerX() + (float) Math.cos(middle) * shift, cy = pie.centerY() + (float) Math.sin(middle) * shift;
			paint.setColor(set.getColor(i));
			float start = angle + set.getSliceSpace() / 2, arc = Math.max(0, sweep - set.getSliceSpace());
			if (drawHole) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(radius - inner);
				canvas.drawArc(new RectF(cx - mid, cy - mid, cx + mid, cy + mid), start, arc, false, paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start, arc, true, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(data.getValueTextColor());
			paint.setTypeface(data.getValueTypeface());
			paint.setTextSize(data.getValueTextSize() * density);
			float textRadius = drawHole ? mid : radius * 0.6f;
			canvas.drawText(data.format(usePercentValues ? e.getVal() / total * 100 : e.getVal()),
					cx + (float) Math.cos(middle) * textRadius, cy + (float) Math.sin(middle) * textRadius, paint);
			angle += sweep;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(null);
		paint.setTextSize(12 * density);
		if (drawHole && !holeTransparent) {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(pie.centerX(), pie.centerY(), inner, paint);
		}
		paint.setColor(Color.BLACK);
		if (drawCenterText && centerText != null) {
			canvas.drawText(centerText, pie.centerX(), pie.centerY(), paint);
		}
		paint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(description, getWidth() - 4 * density, getHeight() - 4 * density, paint);
		if (legend.getPosition() == Legend.LegendPosition.RIGHT_OF_CHART) {
			paint.setTextAlign(Paint.Align.LEFT);
			float box = 10 * density, x = getWidth() * 2 / 3f, y = pie.top;
			for (int i = 0; i < entries.size(); i++) {
				paint.setColor(set.getColor(i));
				canvas.drawRect(x, y, x + box, y + box, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(data.getXVals()[entries.get(i).getXIndex()], x + box + legend.getXEntrySpace() * density, y + box, paint);
				y += box + legend.getYEntrySpace() * density;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP || !hasData()) {
			return true;
		}
		RectF pie = pieBounds();
		float dx = event.getX() - pie.centerX(), dy = event.getY() - pie.centerY();
		double distance = Math.hypot(dx, dy), radius = pie.width() / 2;
		int picked = -1;
		if (distance <= radius && (!drawHole || distance >= radius * holeRadius / 100)) {
			double angle = ((Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle) % 360 + 360) % 360;
			float total = total(), start = 0;
			for (Entry e : data.getDataSet().getEntries()) {
				start += e.getVal() / total * 360;
				if (angle < start) {
					picked = e.getXIndex();
					break;
				}
			}
		}
		highlightValue(picked, 0);
		return true;
	}
}
