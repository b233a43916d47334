/*
 * Reads and sets the transparency of selected objects and records per-class opacity values on the
 * selected document editor. Setting goes through a SetTransparencyAction covering the whole
 * selection, while reading takes the leading object's alpha. Listeners record opacity again after
 * each transparency action and after each selection change.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.awt.action.SetTransparencyAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

public abstract class TransparencyEditor extends Editor {

    DocumentManager docManager;

    /**
     * Class names recordOpacity has seen, each stored once, so every opacity key written so far
     * can be cleared.
     */
    private Vector registeredTypes;

    /**
     * Applies newTransparency to the whole selection as one action; a LockedException is silently
     * ignored.
     */
    public void setTransparency(float newTransparency, Object eventKey) {
        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        try {
            SetTransparencyAction action = new SetTransparencyAction(docEditor,
                    selectionModel.getSelection(),
                    newTransparency, eventKey);
            docEditor.getActionManager().perform(action);
        } catch (LockedException e) {
        }
    }

    /**
     * Returns the leading object's alpha if it has transparency, else that of the first such
     * selected object, else 1.0.
     */
    public float getTransparency() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof HasTransparency) {
            return ((HasTransparency)obj).getAlpha();
        } else {
            Object[] selection = selectionModel.getSelection();
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof HasTransparency) {
                    return ((HasTransparency)selection[i]).getAlpha();
                }
            }
        }
        return 1.0f;
    }

    public TransparencyEditor(SelectionModel selectionModel, DocumentManager docManager) {
        super(selectionModel);
        this.docManager = docManager;

        // Only transparency actions refresh the panel and record the leading object again.
        docManager.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (e.getSource() instanceof SetTransparencyAction) {
                    updatePanel();
                    recordOpacity(TransparencyEditor.this.selectionModel.getLeadingSelection());
                }
            }
        });

        // Every selected object is recorded, then the leading one, so its value is written last.
        selectionModel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object[] selection = TransparencyEditor.this.selectionModel.getSelection();
                for (int i = 0; i < selection.length; i++) {
                    recordOpacity(selection[i]);
                }
                recordOpacity(TransparencyEditor.this.selectionModel.getLeadingSelection());
            }
        });

    }

    /**
     * Stores an object's alpha under "opacity." plus its class name; e.g. an object of class a.B
     * with alpha 0.5 sets "opacity.a.B" to 0.5. A null or non-transparent object clears the keys
     * of every class seen so far. Tree nodes then recurse into their children.
     */
    public void recordOpacity(Object obj) {
        if (registeredTypes == null) {
            registeredTypes = new Vector();
        }

        String key = null;

        if (obj != null) {
            key = obj.getClass().getName();
            if (!registeredTypes.contains(key)) registeredTypes.add(key);
        }

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
        if (docEditor == null) return;

        if (!(obj instanceof HasTransparency)) {
            for (int i = 0; i < registeredTypes.size(); i++) {
                key = (String)registeredTypes.get(i);
                docEditor.set("opacity."+key, null);
            }
        } else {
            docEditor.set("opacity."+key, new Float(((HasTransparency)obj).getAlpha()));
        }

        if (obj instanceof TreeNode) {
            TreeNode node = (TreeNode)obj;
            int count = node.getChildCount();
            // VectorSelectableNode supplies its own real child count, which replaces getChildCount
            // for the recursion.
            if (node instanceof VectorSelectableNode) {
                count = ((VectorSelectableNode)node).getRealChildCount();
            }
            for (int i = 0; i < count; i++) {
                recordOpacity(node.getChildAt(i));
            }
        }
    }

    /**
     * True only if every selected object has transparency; an empty selection also yields true.
     */
    public boolean shouldShow() {
        Object[] selection = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (!acceptsObject(selection[i])) return false;
        }
        return true;
    }

    public boolean acceptsObject(Object obj) {
        return obj instanceof HasTransparency;
    }
}
