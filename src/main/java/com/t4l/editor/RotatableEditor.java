/*
 * Rotates the selected visual members of the current document, either as one group about the
 * center of their combined bounds or each about its own center, and either by a relative angle or
 * to an absolute angle. Each rotation is wrapped in a SetTransformAction and performed through the
 * document editor's action manager. getOriginals lazily takes a snapshot of the selected members
 * and passes it to the per-member actions. The snapshot is discarded on a selection change, on a
 * non-transform action, and after an absolute rotation or a quarter turn. The quarter-turn
 * commands first defer to transform controls stored on the document editor, and a dialog panel
 * sets an absolute angle.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.resources.Messages;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class RotatableEditor extends Editor {

    /**
     * Supplies the selection model, the document manager and the document editor, and owns the
     * rotation dialog.
     */
    ApplicationFrame frame;
    
    /**
     * Clones of the selected members taken before a rotation; null or empty means there is no
     * snapshot, so the next getOriginals call takes a fresh one.
     */
    Vector originals;
    /**
     * Any selection change invalidates the snapshot, because it describes members that may no
     * longer be selected.
     */
    ChangeListener selectionListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (originals != null) originals.clear();
        }
    };
    
    
    /**
     * Builds the snapshot from the current selection only when it is empty, so repeated calls
     * during one edit return the same pre-rotation state. Each clone requests its source member's
     * ID so clones can be matched to live members.
     */
    private VisualMember[] getOriginals() {
        if (originals == null) {
            originals = new Vector();
        }

        if (originals.size() == 0) {
            Object[] selection = frame.getSelectionModel().getSelection();
            VisualMember[] members = SetTransformAction.isolateVisualMembers(selection);
            for (int i = 0; i < members.length; i++) {
                VisualMember copy = (VisualMember)members[i].clone();
                copy.requestID(members[i].getID());
                originals.add(copy);
            }
        }

        // Returns a new typed array, so later clearing of originals does not empty an array a
        // caller already holds.
        return (VisualMember[])originals.toArray(new VisualMember[originals.size()]);
    }

    public RotatableEditor(ApplicationFrame frame) {
        super(frame.getSelectionModelDelegate());
        this.frame = frame;
        // Other document actions may change members in ways the snapshot does not reflect, so they
        // clear it. Transform and object-change actions refresh the panel instead, so it shows the
        // new angle. Events with no source are ignored.
        frame.getDocumentManager().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src == null) return;
                if (!(src instanceof SetTransformAction) &&
                    !(src instanceof ChangeObjectsAction)) {
                    if (originals != null) originals.clear();
                } else {
                    updatePanel();
                }
            }
        });
        frame.getSelectionModel().addChangeListener(selectionListener);
    }

    /**
     * Subclasses override this to rotate each member about its own center instead of the group
     * center.
     */
    public boolean isRotatingSeparately() { return false; }

    public boolean isReplacingTransform() { return false; }

    /**
     * Rotates the selection by degrees; when rotating separately with replacingTransform true, the
     * value is instead the target angle. eventKey ties repeated calls from one gesture together.
     * The method returns quietly without a document editor, and a LockedException is printed and
     * the rotation dropped.
     */
    public void rotate(float degrees, boolean replacingTransform, Object eventKey) {
        float theta = (float)Math.toRadians(degrees);
        DocumentEditor docEditor = frame.getDocumentEditor();
        if (docEditor == null) return;
        SelectionModel selectionModel = docEditor.getSelectionModel();
        Object[] selection = selectionModel.getSelection();
        if (!isRotatingSeparately()) {
            // rotating as a group
            Rectangle2D bounds = null;

            // Builds the union of the bounds of every VisualComponent in the selection, using the
            // first bounds object as the accumulator and skipping other objects.
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualComponent) {
                    VisualComponent component = (VisualComponent)selection[i];
                    if (bounds == null) {
                        bounds = component.getBounds();
                    } else {
                        bounds.add(component.getBounds());
                    }
                }
            }

            // With no bounds there is no pivot, so the call fails with an unchecked exception
            // instead of performing an empty action.
            if (bounds == null) {
                throw new RuntimeException("No rotatable components were selected.");
            }

            AffineTransform transform = new AffineTransform();
            // The pivot is the union's center; e.g. bounds from (0,0) to (100,50) pivot at
            // (50,25).
            transform.setToRotation(theta, bounds.getCenterX(), bounds.getCenterY());

            try {
                SetTransformAction action = new SetTransformAction(docEditor, selection, transform, replacingTransform, eventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException e) {
                e.printStackTrace();
            }

        } else {
            // rotating individually
            VisualMember[] members = SetTransformAction.isolateVisualMembers(selection);
            // One transform per isolated member, in the same order as members.
            AffineTransform[] transforms = new AffineTransform[members.length];

            if (replacingTransform) {
                // rotating individually, replacing the transform
                if ((eventKey == null) || ((lastEventKey != null) && (!lastEventKey.equals(eventKey)))) {
                    lastEventKey = null;
                }

                if (lastEventKey == null) {
                    // new event: remember each member's center to rotate around
                    lastEventKey = eventKey;
                    if (lastCenters == null) {
                        lastCenters = new Hashtable();
                    }
                    lastCenters.clear();
                    for (int i = 0; i < members.length; i++) {
                        Rectangle2D bounds = members[i].getBounds();
                        // Centers are keyed by member ID as a Long, so later calls find them even
                        // though they fetch member objects afresh.
                        lastCenters.put(new Long(members[i].getID()),
                            new Point2D.Float((float)bounds.getCenterX(), (float)bounds.getCenterY()));
                    }
                }

                // Each member's new transform is its current transform (for shapes, the applied
                // transform) followed by a rotation that undoes its recorded angle and then
                // applies theta.
                for (int i = 0; i < members.length; i++) {
                    AffineTransform transform = members[i].getTransform();
                    if (members[i] instanceof VisualShape) {
                        transform = ((VisualShape)members[i]).getAppliedTransform();
                    }
                    AffineTransform centering = new AffineTransform();
                    double cx = ((Point2D)lastCenters.get(new Long(members[i].getID()))).getX();
                    double cy = ((Point2D)lastCenters.get(new Long(members[i].getID()))).getY();
                    // The net turn is theta minus the current rotation; e.g. a member at 30
                    // degrees asked for 90 turns by 60 degrees about its stored center.
                    centering.rotate(-Math.toRadians(members[i].getRotation())+theta,
                        cx, cy);

                    // preConcatenate applies the centering rotation after the existing transform,
                    // so it acts in document coordinates.
                    transform.preConcatenate(centering);
                    transforms[i] = transform;
                }
            } else {
                // rotating individually, not replacing the transform
                // add to the original rotation.
                for (int i = 0; i < members.length; i++) {
                    // In the relative case each member turns by theta about the center of its own
                    // current bounds.
                    Rectangle2D bounds = members[i].getBounds();
                    AffineTransform transform = new AffineTransform();
                    transform.setToRotation(theta, bounds.getCenterX(), bounds.getCenterY());
                    transforms[i] = transform;
                }
            }
            try {
                // The per-member action receives the snapshot from getOriginals along with the new
                // transforms.
                SetTransformAction action = new SetTransformAction(docEditor, members, getOriginals(), transforms, replacingTransform, eventKey);
                docEditor.getActionManager().perform(action);
            } catch (LockedException e) {
                e.printStackTrace();
            }
        }
        // After an absolute rotation the snapshot is dropped, so the next edit starts from the
        // members' new state.
        if (replacingTransform && (originals != null)) originals.clear();
    }

    /**
     * Key of the gesture whose centers lastCenters holds; null when no gesture is active.
     */
    private Object lastEventKey;
    private Hashtable lastCenters;

    /**
     * Looks up transform controls stored on the document editor under a fixed key; returns null
     * when there is no document editor or nothing is stored.
     */
    private VisualTransformControls getVisualTransformControls() {
        DocumentEditor d = frame.getDocumentEditor();
        if (d == null) return null;
        return (VisualTransformControls)d.get("visualTransformControls", null);
    }

    /**
     * Controls that report handling the turn take precedence. Otherwise the selection turns 90
     * degrees as a relative rotation with no key, and the snapshot is cleared.
     */
    public void rotateClockwise() {
        VisualTransformControls controls = getVisualTransformControls();
        if (controls != null) {
            if (controls.rotateClockwise()) return; 
        }

        rotate(90.0f, false, null);
        if (originals != null) originals.clear();
    }

    /**
     * Dialog content with a single degree field: load copies the current angle in, and save
     * applies it as an absolute rotation.
     */
    static class DialogPanel extends SaveablePanel {
        FloatPanel rotationField;
        JLabel rotationLabel;
        JLabel degreesLabel;
        final RotatableEditor editor;

        public DialogPanel(RotatableEditor editor) {
            this.editor = editor;
            this.rotationField = new FloatPanel(6, -360.0f, 360.0f, 0.0f, 1.0f);
            this.rotationLabel = new JLabel(Messages.getString("RotatableEditor.Rotate"));
            this.degreesLabel = new JLabel(Messages.getString("RotatableEditor.Degrees"));
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.insets = new Insets(3, 3, 3, 3);
            add(rotationLabel, c);
            c.gridx++;
            add(rotationField, c);
            c.gridx++;
            add(degreesLabel, c);
            c.gridx++;
            c.weightx = 1.0;
            // The empty panel with weightx 1 absorbs extra width, so the label, field and unit
            // stay packed to the left.
            add(new JPanel(), c);
        }

        protected String getRevertText() { return null; }

        public void load() {
            this.rotationField.setFloat(editor.getRotation());
        }

        /**
         * The panel is dirty whenever the field differs from the angle that getRotation currently
         * reports.
         */
        public boolean isDirty() {
            if (this.rotationField.getFloat() != editor.getRotation()) return true;
            return false;
        }

        public boolean save() {
            // Passing true for replacingTransform makes the entered value a target angle rather
            // than an increment, and the null key makes each save a new gesture.
            editor.rotate(rotationField.getFloat(), true, null);
            return true;
        }

    }
    DialogPanel dp;

    /**
     * The panel is built once and reused; load runs before every display so the field shows the
     * current rotation.
     */
    public void rotate(String dialogTitle) {
        if (dp == null) {
            dp = new DialogPanel(this);
        }
        dp.load();
        dp.showDialog(frame, dialogTitle);
    }

    /**
     * Same as rotateClockwise, but the fallback turn is -90 degrees.
     */
    public void rotateCounterClockwise() {
        VisualTransformControls controls = getVisualTransformControls();
        if (controls != null) {
            if (controls.rotateCounterClockwise()) return; 
        }

        rotate(-90.0f, false, null);
        if (originals != null) originals.clear();
    }

    /**
     * True only when every selected object is a VisualMember; an empty selection also yields true.
     */
    public boolean shouldShow() {
        Object[] selection = getSelectionModel().getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (!acceptsObject(selection[i])) return false;
        }
        return true;
    }

    public boolean acceptsObject(Object obj) {
        return obj instanceof VisualMember;
    }

    /**
     * Prefers the leading selection, then the first VisualMember in selection order, and returns
     * null when there is none.
     */
    public VisualMember getVisualMember() {
        SelectionModel sm = frame.getSelectionModel();
        Object leading = sm.getLeadingSelection();
        if (leading instanceof VisualMember) return (VisualMember)leading;
        Object[] selection = sm.getSelection();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) return (VisualMember)selection[i];
        }
        return null;
    }

    /**
     * Counts the members first and then fills the array, so it has exactly one slot per
     * VisualMember and keeps selection order.
     */
    public VisualMember[] getVisualMembers() {
        SelectionModel sm = frame.getSelectionModel();
        Object[] selection = sm.getSelection();
        int ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) ctr++;
        }
        VisualMember[] members = new VisualMember[ctr];
        ctr = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] instanceof VisualMember) {
                members[ctr++] = (VisualMember)selection[i];
            }
        }
        return members;
    }

    /**
     * Returns the angle of the member chosen by getVisualMember, or 0 when no member is selected.
     */
    public float getRotation() {
        VisualMember m = getVisualMember();
        if (m == null) return 0.0f;
        return m.getRotation();
    }
}
