package com.t4l.io;

/**
 * The native Windows Vista file dialog. This build has no native bridge for it, so the constructor
 * fails and ImageUtilities keeps preparing the Swing chooser.
 */
public class VistaFileChooser {

	public VistaFileChooser() {
		// Always throws, so any code that constructs it must catch this to fall back.
		throw new UnsupportedOperationException("The native Vista file dialog is not available.");
	}
}
