// Stand-in for the chart library's easing function: maps an animation's elapsed fraction to its
// progress.
package com.github.mikephil.charting.animation;

public interface EasingFunction {

	/** Slow at both ends: quadratic in, then quadratic out. */
	EasingFunction EaseInOutQuad = new EasingFunction() {
		@Override
		public float getInterpolation(float input) {
			return input < 0.5f ? 2 * input * input : 1 - 2 * (1 - input) * (1 - input);
		}
	};

	float getInterpolation(float input);
}
