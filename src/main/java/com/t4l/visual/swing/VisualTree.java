package com.t4l.visual.swing;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.action.ReorderAction;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree of a document (pages, groups, members), its selection kept equal to a SelectionModel.
 * Nodes are renamed in place, reordered by dragging (a ReorderAction) and take drops from
 * outside; subclasses choose names, icons, the pop-up menu and what a drop does. The model is set
 * by the owner.
 */
public class VisualTree extends JTree {
	final DocumentEditor docEditor;
	final SelectionModel selectionModel;
	/** The nodes of a drag that started in this tree, or null. */
	protected TreeNode[] draggedNode;
	/**
	 * Set while either side copies the selection to the other, so the tree's listener and the
	 * model's listener do not echo each other's changes back and forth.
	 */
	boolean syncing;

	public VisualTree(DocumentEditor docEditor, SelectionModel selectionModel) {
		// A null model leaves the tree empty until the owner sets one; getPath returns null while
		// no model is set.
		super((TreeModel) null);
		this.docEditor = docEditor;
		this.selectionModel = selectionModel;
		setRootVisible(false);
		setShowsRootHandles(true);
		setEditable(true);
		setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean exp, boolean leaf, int row, boolean focus) {
				super.getTreeCellRendererComponent(t, value, sel, exp, leaf, row, focus);
				Icon i = value instanceof TreeNode ? VisualTree.this.getIcon((TreeNode) value) : null;
				if (i != null)
					setIcon(i);
				return this;
			}
		});
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				if (syncing)
					return;
				syncing = true;
				TreePath[] p = getSelectionPaths();
				// With nothing selected, getSelectionPaths gives null and the model gets an empty
				// selection.
				Object[] objs = new Object[p == null ? 0 : p.length];
				for (int i = 0; i < objs.length; i++)
					objs[i] = p[i].getLastPathComponent();
				VisualTree.this.selectionModel.setSelection(objs);
				// the tree updates its own lead only after its listeners ran
				if (e.getNewLeadSelectionPath() != null && objs.length > 0)
					VisualTree.this.selectionModel.setLeadingSelection(e.getNewLeadSelectionPath().getLastPathComponent());
				syncing = false;
			}
		});
		selectionModel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!syncing)
					showSelection();
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					showPopupMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				// The pop-up trigger comes on press on some platforms and on release on others, so
				// both are checked.
				mousePressed(e);
			}
		});
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent e) {
				TreePath[] p = getSelectionPaths();
				// No drag starts from an empty selection or while a name is being edited.
				if (p == null || isEditing())
					return;
				draggedNode = new TreeNode[p.length];
				for (int i = 0; i < p.length; i++)
					draggedNode[i] = (TreeNode) p[i].getLastPathComponent();
				e.startDrag(null, new Nodes(draggedNode), new DragSourceAdapter() {
					public void dragDropEnd(DragSourceDropEvent e) {
						// Cleared when the drag ends, dropped or not, so later drops are treated
						// as coming from outside.
						draggedNode = null;
					}
				});
			}
		});
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void dragOver(DropTargetDragEvent e) {
				TreePosition p = getPosition(e.getLocation());
				// A drag from outside (draggedNode null) is offered as a copy wherever a position
				// exists; a drag from this tree is a move and must also pass accepts.
				if (p != null && (draggedNode == null || accepts(p)))
					e.acceptDrag(draggedNode == null ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_MOVE);
				else
					e.rejectDrag();
			}

			public void drop(DropTargetDropEvent e) {
				TreePosition p = getPosition(e.getLocation());
				if (p == null || (draggedNode != null && !accepts(p))) {
					e.rejectDrop();
					return;
				}
				// A drop from outside is completed by the drop(e, p) overload; a move within the
				// tree always reports completion, even if the reorder is refused.
				e.acceptDrop(e.getDropAction());
				if (draggedNode == null)
					VisualTree.this.drop(e, p);
				else {
					VisualTree.this.drop(draggedNode, p);
					e.dropComplete(true);
				}
			}
		});
	}

	/** A drag of tree nodes, readable only inside this program. */
	static class Nodes implements Transferable {
		static final DataFlavor FLAVOR = new DataFlavor(TreeNode[].class, "Tree nodes");
		final TreeNode[] nodes;

		Nodes(TreeNode[] nodes) {
			this.nodes = nodes;
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { FLAVOR };
		}

		public boolean isDataFlavorSupported(DataFlavor f) {
			return FLAVOR.equals(f);
		}

		/**
		 * The nodes are returned whatever flavor is asked for.
		 */
		public Object getTransferData(DataFlavor f) {
			return nodes;
		}
	}

	/** Selects the SelectionModel's nodes that are in this tree, and shows the leading one. */
	void showSelection() {
		syncing = true;
		Object[] s = selectionModel.getSelection();
		Vector v = new Vector();
		TreePath lead = null;
		for (int i = 0; i < s.length; i++) {
			TreePath p = getPath(s[i]);
			if (p != null)
				v.add(p);
			// The lead counts only if it is also in this tree; otherwise nothing is scrolled.
			if (p != null && s[i] == selectionModel.getLeadingSelection())
				lead = p;
		}
		// This fires valueChanged, which returns early because syncing is set.
		setSelectionPaths((TreePath[]) v.toArray(new TreePath[v.size()]));
		if (lead != null)
			scrollPathToVisible(lead);
		syncing = false;
	}

	/** The path from the model's root to obj, or null if obj is not in the tree. */
	TreePath getPath(Object obj) {
		Vector v = new Vector();
		// Walks up the parents and inserts each at the front, so the path runs root first.
		for (Object n = obj; n instanceof TreeNode; n = ((TreeNode) n).getParent())
			v.add(0, n);
		// Nodes not under this model's root, including detached nodes, give null.
		return getModel() != null && !v.isEmpty() && v.get(0) == getModel().getRoot() ? new TreePath(v.toArray()) : null;
	}

	/**
	 * Where a drop at p goes: into the middle half of a node that accepts children (at its end),
	 * else before or after the nearest node; null for an empty tree.
	 */
	TreePosition getPosition(Point p) {
		TreePath path = getClosestPathForLocation(p.x, p.y);
		if (path == null)
			return null;
		TreeNode n = (TreeNode) path.getLastPathComponent();
		Rectangle r = getPathBounds(path);
		TreeNode parent = n.getParent();
		// The hidden root always takes drops into itself. The middle half uses integer division:
		// with r.y 0 and height 16, only 4 < y < 12 drops into the node.
		boolean into = parent == null || (n.getAllowsChildren() && p.y > r.y + r.height / 4 && p.y < r.y + r.height * 3 / 4);
		if (into && n instanceof MutableTreeNode)
			return new TreePosition((MutableTreeNode) n, n.getChildCount());
		if (!(parent instanceof MutableTreeNode))
			return null;
		// Drops at or below the row's center go after n, at index + 1.
		return new TreePosition((MutableTreeNode) parent, parent.getIndex(n) + (p.y >= r.getCenterY() ? 1 : 0));
	}

	/** Whether the dragged nodes may be dropped at p. */
	boolean accepts(TreePosition p) {
		MutableTreeNode[] m = new MutableTreeNode[draggedNode.length];
		for (int i = 0; i < m.length; i++) {
			// Every dragged node must be a MutableTreeNode; each is checked singly before the
			// parent checks the whole set.
			m[i] = (MutableTreeNode) draggedNode[i];
			if (!p.canAcceptChild(p.parent, m[i], true))
				return false;
		}
		return !(p.parent instanceof SurveyableNode) || canAcceptChildren((SurveyableNode) p.parent, m);
	}

	/** Whether parent takes children; subclasses may refuse more. */
	protected boolean canAcceptChildren(SurveyableNode parent, MutableTreeNode[] children) {
		return parent.canAcceptChildren(children);
	}

	/** The text shown (and edited) for a node. */
	public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		String s = getPreferredRenderedName(value);
		return s != null ? s : super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
	}

	/** A name to show for node instead of its own; null for its own. */
	public String getPreferredRenderedName(Object node) {
		return null;
	}

	/** The nodes being dragged inside this tree (none when no drag runs). */
	public Object[] getDraggingObjects() {
		// Returns the tree's own array, not a copy.
		return draggedNode == null ? new Object[0] : draggedNode;
	}

	/** The icon of node; null for the default. */
	public Icon getIcon(TreeNode node) {
		return null;
	}

	/** A drop from outside the tree, already accepted; this one takes nothing. */
	public void drop(DropTargetDropEvent e, TreePosition pos) {
		// The drop was already accepted, so it must still be completed, here as failed.
		e.dropComplete(false);
	}

	/** Moves nodes dragged inside the tree to pos, as an undoable ReorderAction. */
	public void drop(TreeNode[] nodes, TreePosition pos) {
		try {
			docEditor.getActionManager().perform(new ReorderAction(docEditor, nodes, pos, this));
		} catch (LockedException e) {
		}
	}

	/** Shows the pop-up menu for a pop-up trigger; this tree has none. */
	public void showPopupMenu(MouseEvent e) {
	}
}
