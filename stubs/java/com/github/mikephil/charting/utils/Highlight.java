// Stand-in for the chart library's Highlight: which entry of which data set is picked.
package com.github.mikephil.charting.utils;

public class Highlight {

	private final int xIndex;

	public Highlight(int xIndex, int dataSetIndex) {
		this.xIndex = xIndex;
	}

	public int getXIndex() {
		return xIndex;
	}
}
