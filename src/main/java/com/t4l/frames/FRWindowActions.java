package com.t4l.frames;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The commands of one main window. Each action passes its event on to the window's listener with
 * the action itself as the event's source, so FRWindowActionListener can match it by identity.
 */
final class FRWindowActions {
	final ActionListener listener;

	/**
	 * These initializers run before the constructor body, so listener is still null while make
	 * runs; make may only capture it for later, never read it.
	 */
	AbstractAction openBatchConverter = make("openBatchConverter", 0), doChromakeying = make("doChromakeying", 0),
		resize = make("resize", 0), newAnimation = make("newAnimation", KeyEvent.VK_N),
		openAnimation = make("openAnimation", KeyEvent.VK_O), makeAnimation = make("makeAnimation", KeyEvent.VK_M),
		stepNext = make("stepNext", KeyEvent.VK_CLOSE_BRACKET), stepPrev = make("stepPrev", KeyEvent.VK_OPEN_BRACKET),
		collapse = make("collapse", 0), expand = make("expand", 0), addShape = make("addShape", 0),
		addAudio = make("addAudio", 0), rename = make("rename", 0), cut = make("cut", KeyEvent.VK_X),
		copy = make("copy", KeyEvent.VK_C), paste = make("paste", KeyEvent.VK_V), pasteMultiple = make("pasteMultiple", 0),
		selectAll = make("selectAll", KeyEvent.VK_A), selectSimilar = make("selectSimilar", 0),
		cropToGuides = make("cropToGuides", 0), transition = make("transition", 0), textEffect = make("textEffect", 0),
		unselect = make("unselect", 0), duplicate = make("duplicate", KeyEvent.VK_D), delete = make("delete", 0),
		undo = make("undo", KeyEvent.VK_Z), redo = make("redo", KeyEvent.VK_Y), addFrameBlank = make("addFrameBlank", KeyEvent.VK_B),
		addFrameFile = make("addFrameFile", 0), addFrameFolder = make("addFrameFolder", 0),
		addShapeTriangle = make("addShapeTriangle", 0), addShapeCircle = make("addShapeCircle", 0),
		addShapePolygon = make("addShapePolygon", 0), addShapeStar = make("addShapeStar", 0),
		addShapeRectangle = make("addShapeRectangle", 0), addText = make("addText", KeyEvent.VK_T),
		addImage = make("addImage", KeyEvent.VK_I), addAudioFile = make("addAudioFile", 0),
		addAudioRecord = make("addAudioRecord", 0), saveAnimation = make("saveAnimation", KeyEvent.VK_S),
		revertAnimation = make("revertAnimation", 0), saveAnimationAs = make("saveAnimationAs", 0),
		closeAnimation = make("closeAnimation", KeyEvent.VK_W), newGroup = make("newGroup", 0), group = make("group", KeyEvent.VK_G),
		ungroup = make("ungroup", KeyEvent.VK_U);

	FRWindowActions(ActionListener listener) {
		this.listener = listener;
	}

	/** An action named by the bundle key "action."+key; accel, if not 0, is its menu-shortcut key. */
	AbstractAction make(String key, int accel) {
		// Each label is looked up once here, so FRWindow.strings must be ready before any window's
		// actions are built.
		AbstractAction a = new AbstractAction(FRWindow.strings.get("action." + key)) {
			public void actionPerformed(ActionEvent e) {
				// Inside the anonymous class this is the action, not FRWindowActions; ID, command,
				// time and modifiers are copied unchanged.
				listener.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
			}
		};
		if (accel != 0)
			a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(accel, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		return a;
	}

	/**
	 * A menu item for a; with accelerator false it shows no shortcut (items of pop-up menus, whose
	 * shortcut the menu bar already answers).
	 */
	JMenuItem makeMenuItem(Action a, boolean accelerator) {
		JMenuItem m = new JMenuItem(a);
		// Clears the shortcut on this item only; the action keeps it.
		if (!accelerator)
			m.setAccelerator(null);
		return m;
	}
}
