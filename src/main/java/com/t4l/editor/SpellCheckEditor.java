/*
 * Spell-checks the text boxes in the selection and offers the command in the object menu, in
 * context menus and optionally in a one-button panel. Text boxes inside scroll panes are reached
 * through the pane's first child. The SpellCheck engine is created on first use and reused
 * afterwards.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.resources.Messages;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.spell.SpellCheck;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class SpellCheckEditor extends Editor {

    SelectionModel selectionModel;
    DocumentManager docManager;
    JMenuItem menuItem = new JMenuItem(
        Messages.getString("SpellCheckEditor.SpellCheckMenu"));
    JMenuItem contextualMenuItem;
    SpellCheck spellCheck;
    boolean showPanel=false;

    /**
     * Whether updateContextualMenu puts a separator before its item when the menu already has
     * entries.
     */
    boolean includeContextualSeparator = false;

    /**
     * Defaults to no panel and a contextual separator.
     */
    public SpellCheckEditor(SelectionModel selectionModel, DocumentManager docManager) {
        this(selectionModel, docManager, false, true);
    }

    public SpellCheckEditor(SelectionModel selectionModel, DocumentManager docManager, boolean showPanel, boolean includeContextualSeparator) {
        super(selectionModel);
        this.selectionModel = selectionModel;
        this.docManager = docManager;
        this.includeContextualSeparator = includeContextualSeparator;
        this.showPanel = showPanel;
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                spellCheck();
            }
        });
    }

    public boolean shouldShow() {
        return acceptsObject(getLeadingSelection());
    }

    /**
     * A scroll pane is accepted if its first child is a text box; any other object only if it is a
     * text box itself.
     */
    public boolean acceptsObject(Object obj) {
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane)obj).getChildAt(0);
        }
        return (obj instanceof VisualTextBox);
    }

    /**
     * Returns the shared panel only when showPanel was set, and null otherwise.
     */
    public JPanel getPanel() {
        if (showPanel) {
            return simplePanel;
        }
        return null;
    }

    SimplePanel simplePanel=new SimplePanel(this);
    static class SimplePanel extends JPanel {
        JButton checkSpelling;
        final SpellCheckEditor editor;
        public SimplePanel(SpellCheckEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            checkSpelling = new JButton(
                Messages.getString("SpellCheckEditor.SpellCheckMenu"));
            // On the usingMac path the button gets preferedFont and the pad button look.
            if (usingMac) {
                checkSpelling.setFont(preferedFont);
                checkSpelling.setUI(new PadButtonUI());
            }
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            c.gridx=0;
            c.gridy=0;
            c.weightx=1.0;
            c.weighty=1.0;
            c.gridwidth=1;
            add(checkSpelling, c);
            checkSpelling.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editor.spellCheck();
                }
            });
        }
    }

    /**
     * Checks each text box in the selection in order. Scroll panes are replaced in the array by
     * their first child before the test, and other objects are skipped.
     */
    public void spellCheck() {
        if (spellCheck == null) {
            spellCheck = new SpellCheck(docManager);
        }
        Object[] selection = selectionModel.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualScrollPane) {
                selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
            }
            if (selection[i] instanceof VisualTextBox) {
                VisualTextBox t = (VisualTextBox)selection[i];
                spellCheck.check(t);
            }
        }
    }

    public void updatePanel() { }

    /**
     * A separator is added only after existing items, and the item is disabled while SpellCheck
     * reports itself inactive.
     */
    public void updateObjectMenu(JMenu menu) {
        if (menu.getItemCount() > 0) menu.addSeparator();
        menuItem.setEnabled(SpellCheck.isActive());
        menu.add(menuItem);
    }

    /**
     * The contextual item's target, shared between building the menu and the item's listener, so
     * the item acts on the objects of the most recently built menu.
     */
    Object[] contextualArray = new Object[0];

    public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
        contextualArray = new Object[] { clickedObject };
        SelectionModel s = getSelectionModel();
        // A click inside the selection targets the whole selection; otherwise only the clicked
        // object is targeted.
        if (s.contains(contextualArray)) {
            contextualArray = s.getSelection();
        }
        // The item and its listener are created once. The listener selects the target before
        // checking, because spellCheck reads the selection model.
        if (contextualMenuItem == null) {
            contextualMenuItem = new JMenuItem(
                Messages.getString("SpellCheckEditor.SpellCheckMenu"));
            contextualMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    select(contextualArray, true);
                    spellCheck();
                }
            });
        }
        // Enabled only if at least one target is an unlocked text box and SpellCheck is active.
        boolean enabled = false;
        for (int i = 0; i < contextualArray.length; i++) {
            if (contextualArray[i] instanceof VisualScrollPane) {
                contextualArray[i] = ((VisualScrollPane)contextualArray[i]).getChildAt(0);
            }
            if ((contextualArray[i] instanceof VisualTextBox) &&
                !(((VisualTextBox)contextualArray[i]).isLocked())) {
                enabled = true;
            }
        }
        if ((menu.getComponentCount() > 0)&&includeContextualSeparator) menu.addSeparator();
        contextualMenuItem.setEnabled(enabled && SpellCheck.isActive());
        menu.add(contextualMenuItem);
    }
}
