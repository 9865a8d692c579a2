// Stand-in for the chart library's value formatter: turns a slice's value into its text.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {

	String getFormattedValue(float value);
}
