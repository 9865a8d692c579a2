// Stand-in for the chart library's PieDataSet: the slices' entries, their colours and the gap
// between slices.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

	private final List<Entry> entries;
	private List<Integer> colors = new ArrayList<Integer>();
	private float sliceSpace;

	public PieDataSet(List<Entry> entries, String label) {
		this.entries = entries;
	}

	/** Gap between slices, in degrees. */
	public void setSliceSpace(float degrees) {
		sliceSpace = degrees;
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	/** The colour of the index-th slice; the colours repeat when there are more slices. */
	public int getColor(int index) {
		return colors.isEmpty() ? 0xff888888 : colors.get(index % colors.size());
	}

	public float getSliceSpace() {
		return sliceSpace;
	}
}
