package com.t4l.frames.editor;

/**
 * Whether the canvas takes keyboard input for its selection (arrow nudges, delete). Controls
 * that use the same keys, like the duration sliders, turn it off while the mouse is over them.
 */
public class SelectionTool {
	/**
	 * Static, so one flag is shared by every window in the application.
	 */
	private static boolean listening = true;

	public static void disableKeyboardListening() {
		listening = false;
	}

	public static void enableKeyboardListening() {
		listening = true;
	}

	/** False while another control owns the keys; the canvas key handling must then ignore them. */
	public static boolean isKeyboardListening() {
		return listening;
	}
}
