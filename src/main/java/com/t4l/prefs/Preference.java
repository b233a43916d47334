package com.t4l.prefs;

import java.awt.Frame;

import javax.swing.JPanel;

/** One panel of the preferences dialog, in a named group. */
public abstract class Preference {
	public static final String LIBRARY_GROUP = "Library";

	/** The group (tab) this panel belongs to. */
	protected String group;
	/** The frame the preferences dialog belongs to, or null. */
	protected Frame host;

	public Preference(String group) {
		// Panels with equal group strings share one tab.
		this.group = group;
	}
	/**
	 * Null until a FramePreferenceHandler shows this panel.
	 */
	public Frame getHost() {
		return host;
	}
	/** Fills the panel from the stored preferences. */
	public abstract void load() throws Exception;
	/** Stores the panel's values; false if they were not accepted. */
	public abstract boolean save() throws Exception;
	/**
	 * Whether the panel holds changes not yet saved.
	 */
	public abstract boolean isDirty();
	public abstract JPanel getPanel();
}
