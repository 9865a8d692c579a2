// Stand-in for the chart library's PieData: the slice labels, the data set and how values are shown.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.utils.ValueFormatter;

public class PieData {

	private final String[] xVals;
	private final PieDataSet dataSet;
	private ValueFormatter valueFormatter;
	private float valueTextSize = 13f;
	private int valueTextColor = 0xff000000;
	private Typeface valueTypeface;

	public PieData(String[] xVals, PieDataSet dataSet) {
		this.xVals = xVals;
		this.dataSet = dataSet;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}

	/** Text size in dp. */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public void setValueTypeface(Typeface typeface) {
		valueTypeface = typeface;
	}

	public String[] getXVals() {
		return xVals;
	}

	public PieDataSet getDataSet() {
		return dataSet;
	}

	/** The value as shown on its slice. */
	public String format(float value) {
		return valueFormatter == null ? String.valueOf(value) : valueFormatter.getFormattedValue(value);
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	public Typeface getValueTypeface() {
		return valueTypeface;
	}
}
