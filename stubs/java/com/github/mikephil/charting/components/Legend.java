// Stand-in for the chart library's Legend: where the chart lists its labels and how far apart.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendPosition {
		RIGHT_OF_CHART
	}

	private LegendPosition position = LegendPosition.RIGHT_OF_CHART;
	private float xEntrySpace = 6f;
	private float yEntrySpace = 0f;

	public void setPosition(LegendPosition position) {
		this.position = position;
	}

	/** Space in dp between a label's colour box and its text. */
	public void setXEntrySpace(float space) {
		xEntrySpace = space;
	}

	/** Space in dp between labels. */
	public void setYEntrySpace(float space) {
		yEntrySpace = space;
	}

	public LegendPosition getPosition() {
		return position;
	}

	public float getXEntrySpace() {
		return xEntrySpace;
	}

	public float getYEntrySpace() {
		return yEntrySpace;
	}
}
