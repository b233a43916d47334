package com.t4l.swing;

import javax.swing.JSlider;

/** A slider whose steps 0..steps stand for floats from min to max. */
public class FloatSlider extends JSlider {
	private final float min, max;

	public FloatSlider(int orientation, float min, float max, float value, int steps) {
		super(orientation, 0, steps, 0);
		this.min = min;
		this.max = max;
		setFloatValueSafely(value);
	}

	public float getFloatValue() {
		// For example, min 0, max 2 and 100 steps at position 25 give 0.5.
		return min + (max - min) * getValue() / getMaximum();
	}

	/** Moves the slider to f; values outside the range put it at the nearer end. */
	public void setFloatValueSafely(float f) {
		f = Math.max(min, Math.min(max, f));
		// Rounded to the nearest step; with the example above, 0.51 lands on step 26, which reads
		// back as 0.52.
		setValue(Math.round((f - min) / (max - min) * getMaximum()));
	}
}
