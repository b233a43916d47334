package com.t4l.swing;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A number field with up and down arrows, for a float between a minimum and a maximum. It fires
 * a ChangeEvent whenever its value changes.
 */
public class FloatPanel extends JSpinner {
	public FloatPanel(int columns, float min, float max) {
		// Starts at min with a step of 1.
		this(columns, min, max, min, 1);
	}

	public FloatPanel(int columns, float min, float max, float value, float step) {
		// value must lie between min and max, or SpinnerNumberModel throws
		// IllegalArgumentException.
		super(new SpinnerNumberModel(Float.valueOf(value), Float.valueOf(min), Float.valueOf(max), Float.valueOf(step)));
		((DefaultEditor) getEditor()).getTextField().setColumns(columns);
	}

	private SpinnerNumberModel model() {
		return (SpinnerNumberModel) getModel();
	}

	/** The value, including a valid number still being typed. */
	public float getFloat() {
		try {
			// An unparsable entry is ignored, and the last committed value is returned.
			commitEdit();
		} catch (java.text.ParseException e) {
		}
		return ((Number) getValue()).floatValue();
	}

	/** Sets the value, clamped to the range. */
	public void setFloat(float f) {
		float min = ((Number) model().getMinimum()).floatValue(), max = ((Number) model().getMaximum()).floatValue();
		setValue(Float.valueOf(Math.max(min, Math.min(max, f))));
	}

	public void setMaximum(float max) {
		// The current value is not clamped to a lowered maximum.
		model().setMaximum(Float.valueOf(max));
	}
}
