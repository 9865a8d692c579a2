// Stand-in for the chart library's colour palettes: plain sets of distinct colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

	public static final int[] VORDIPLOM_COLORS = {0xffa8d08d, 0xfff4e285, 0xfff4a259, 0xff8cb8e0, 0xffe07a8c};
	public static final int[] JOYFUL_COLORS = {0xffe6194b, 0xfff58231, 0xffffe119, 0xff3cb44b, 0xff4363d8};
	public static final int[] COLORFUL_COLORS = {0xff911eb4, 0xff46f0f0, 0xfff032e6, 0xffbcf60c, 0xff008080};
	public static final int[] LIBERTY_COLORS = {0xff9a6324, 0xff800000, 0xff808000, 0xff000075, 0xffaaffc3};
	public static final int[] PASTEL_COLORS = {0xfffabebe, 0xffe6beff, 0xfffffac8, 0xffffd8b1, 0xffa9a9a9};

	/** Android's holo blue. */
	public static int getHoloBlue() {
		return 0xff33b5e5;
	}
}
