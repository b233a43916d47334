package com.t4l.editor;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.swing.MessageDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * A property editor for the current selection. The window shows its panel and its object and
 * contextual menu items while shouldShow() is true. The selection model may be null for editors
 * that do not work on a selection (they override shouldShow()).
 */
public abstract class Editor {
	public static final boolean usingMac = OSTricks.usingMac;
	/** Set in reduced editions: hiding the canvas panel then crops to a pending marquee selection. */
	public static boolean LAME_VERSION = false;
	/** The font of editor panels. */
	public static Font preferedFont = new Font("Dialog", Font.PLAIN, usingMac ? 11 : 12);
	/** The insets between the controls of editor panels. */
	public static Insets normalInsets = new Insets(3, 3, 3, 3);

	protected SelectionModel selectionModel;

	public Editor(SelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	public SelectionModel getSelectionModel() { return selectionModel; }

	public Object getLeadingSelection() {
		return selectionModel == null ? null : selectionModel.getLeadingSelection();
	}

	/** Selects objs: replacing the selection, or with replace false adding to it. */
	public void select(Object[] objs, boolean replace) {
		// Needs a selection model; editors made with a null one must not be asked to select.
		if (replace) selectionModel.setSelection(objs);
		else selectionModel.addObjects(objs);
	}

	/** True when every selected object is accepted (also for an empty selection). */
	public boolean shouldShow() {
		// Editors without a selection model are never shown by this rule; they override
		// shouldShow().
		if (selectionModel == null) return false;
		Object[] selection = selectionModel.getSelection();
		// An empty selection passes this loop, so an editor that accepts objects also shows with
		// nothing selected.
		for (int i = 0; i < selection.length; i++)
			if (!acceptsObject(selection[i])) return false;
		return true;
	}

	public boolean acceptsObject(Object obj) { return false; }
	/** The editing panel, or null when the editor has none. */
	public JPanel getPanel() { return null; }
	/** Loads the panel from the current selection. */
	public void updatePanel() { }
	public void updateObjectMenu(JMenu menu) { }
	public void updateContextualMenu(JPopupMenu menu, Object clickedObject) { }

	/** Sets f on c and, recursively, on its children, except on the components in except (may be null). */
	public static void setFont(Component c, Font f, Component[] except) {
		// An excepted component is skipped together with its whole subtree, not just itself.
		for (int i = 0; except != null && i < except.length; i++)
			if (except[i] == c) return;
		// The font is set on the parent before its children, depth first.
		c.setFont(f);
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++)
				setFont(children[i], f, except);
		}
	}

	/** Tells the user that the change was refused because the object or document is locked. */
	public static void raiseLocked(Component parent, LockedException e) {
		// The exception's own message wins; the bundle text is only used when it has none.
		String msg = e.getMessage();
		MessageDialog.showErrorDialog(JOptionPane.getFrameForComponent(parent),
				msg != null ? msg : Messages.getString("Editor.Locked")); //$NON-NLS-1$
	}
}
