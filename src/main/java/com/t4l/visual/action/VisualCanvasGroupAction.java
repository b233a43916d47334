/*
 * An undoable action that moves a selection into a new named VisualCanvasGroup.
 * isolateVisualCanvas reduces the selection to canvas groups and canvases, mapping any other
 * component to its canvas and dropping nodes inside a group already chosen. doWork removes each
 * node, recording its parent, index and a written copy, then inserts the nodes into the new group
 * and places the group where the first node was. undoWork removes the group and inserts the
 * written copies back, asking for the old IDs, so a later redo finds the nodes by ID. This action
 * never merges with other actions.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.TreeNodeComparator;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 *  An undoable action for grouping a selection into a VisualCanvasGroup.
 */
public class VisualCanvasGroupAction
    extends Action
{
	/**
	 * Name given to the new group; "Untitled" by default.
	 */
	String newGroupName;
    long[] ids;
    /**
     * One record per grouped node, in sorted order, filled by each doWork.
     */
    ChildData[] originals;
    
    /**
     * Works in two passes over the sorted nodes: groups first, then canvases; a node is skipped
     * when an ancestor is already in the result, so selecting a text box and its canvas yields
     * that canvas once.
     */
    public static VectorSelectableNode[] isolateVisualCanvas( Object[] obj)
    {
        Vector vsn = new Vector();
        // Entries that are not TreeNodes are dropped here.
        obj = VisualCanvasGroupAction.sortTreeNodes( obj);
        for (int i=0; i<obj.length; i++)
        {
            if (obj[i] instanceof VisualCanvasGroup)
            {
                boolean needToAdd = true;
                VisualCanvasGroup vcg = (VisualCanvasGroup)obj[i];
                TreeNode parent = vcg.getParent();
                while (parent != null)
                {
                    if (vsn.contains( parent))
                    {
                        needToAdd = false;
                        parent = null;
                    }
                    else
                    {
                        parent = parent.getParent();
                    }
                }
                if (needToAdd)
                    vsn.add( vcg);
            }
        }
        for (int i=0; i<obj.length; i++)
        {
            if (obj[i] instanceof VisualComponent)
            {
                VisualCanvas vc;
                if (obj[i] instanceof VisualCanvas)
                    vc = (VisualCanvas)obj[i];
                else
                {
                    VisualComponent vm = (VisualComponent)obj[i];
                    vc = vm.getCanvas();
                }
                if (!vsn.contains( vc))   // Only add canvases not already included.
                {
                    boolean needToAdd = true;
                    TreeNode parent = vc.getParent();
                    while (parent != null)
                    {
                        if (vsn.contains( parent))
                        {
                            needToAdd = false;
                            parent = null;
                        }
                        else
                        {
                            parent = parent.getParent();
                        }
                    }
                    if (needToAdd)
                        vsn.add( vc);
                }
            }            
        }
        if (vsn.size()==0)
        {
            // An empty result only prints a stack trace; the constructor then rejects it.
            Thread.dumpStack();
        }
        return (VectorSelectableNode[]) vsn.toArray( new VectorSelectableNode[vsn.size()]);
    }
    
    public VisualCanvasGroupAction( DocumentEditor docEditor)
        throws LockedException
    {
        // Groups whatever the editor's selection model currently holds.
        this( docEditor, docEditor.getSelectionModel().getSelection());
    }
    
    public VisualCanvasGroupAction( DocumentEditor docEditor, Object[] obj)
        throws LockedException
    {
        this( docEditor, obj, "Untitled");
    }
    public VisualCanvasGroupAction( DocumentEditor docEditor, Object[] obj, String newGroupName)
        throws LockedException
    {
        super( docEditor, isolateVisualCanvas( obj));
        obj = getChangedObjects();
        // Rejects a selection with nothing to group before any tree change is made.
        if (obj.length==0) throw new IllegalArgumentException( "There are no VisualMembers in the current selection.");
        this.newGroupName = newGroupName;
    }
    
    long newGuyID = -1;
    
    protected void doWork()
        throws Exception
    {       
        Object obj[] = getChangedObjects();
        // After an undo the tree holds restored copies under the same IDs; a redo works on those.
        for (int i=0; i<obj.length; i++)
            obj[i] = getDocumentRoot().getObjectID( ((VectorSelectableNode)obj[i]).getID());
        DefaultTreeModel model = getTreeModel();        
        // Sorting makes obj[0] the node whose position the new group takes.
        obj = VisualCanvasGroupAction.sortTreeNodes( obj);
        VectorSelectableNode parent = (VectorSelectableNode)((VectorSelectableNode)obj[0]).getParent();        
        parent.getIndex( (TreeNode)obj[0]);
        // The position is taken before any removal, so it still points at the first node's slot.
        TreePosition p = TreePosition.forNode( (VectorSelectableNode)obj[0]);
        originals = new ChildData[ obj.length];
        // Removal runs backwards so that each recorded index is the one the node had before
        // earlier siblings left; for example, siblings at 2 and 4 record 4 and then 2, and
        // reinserting 2 and then 4 rebuilds the same order.
        for (int i=obj.length-1; i>=0; i--)
        {
            originals[i] = new ChildData( (VectorSelectableNode)obj[i]);
            originals[i].remove();
        }
        VisualCanvasGroup g = new VisualCanvasGroup(true);
        g.setName( newGroupName);
        for (int i=0; i<obj.length; i++)
        {
            // Nodes enter the group in sorted order.
            g.insert( (VectorSelectableNode)obj[i]);
        }
        p.insertNode( g, model, false);
        // The new group becomes the selection, and undoWork reads it back from there.
        setSelectionAfterAction( new Object[]{ g});        
    }

    static private TreeNode[] sortTreeNodes( Object[] children)
    {
        int ctr=0;
        for (int i=0; i<children.length; i++)
        {
            if (children[i] instanceof TreeNode) ctr++;
        }
        TreeNode[] t = new TreeNode[ ctr];
        ctr = 0;
        for (int i=0; i<children.length; i++)
        {
            if (children[i] instanceof TreeNode)
                t[ ctr++] = (TreeNode)children[i];
        }
        Arrays.sort( t, TreeNodeComparator.comparator);
        return t;
    }
    
    protected void undoWork()
        throws Exception
    {
        VectorSelectableNode root = getDocumentRoot();
        while ( root.getParent() != null)
            root = (VectorSelectableNode)root.getParent();
        DefaultTreeModel treeModel = getTreeModel();
        // The selection after the action holds the group that doWork created.
        Object[] obj = getSelectionAfterAction();
        
        for (int i=0; i<obj.length; i++)
        {
            if (obj[i] instanceof VectorSelectableNode)
            {
                // Goes through the tree model when there is one and the node is attached, so
                // listeners are told; otherwise the node is detached directly.
                if (treeModel != null && ((VectorSelectableNode)obj[i]).getParent() != null)
                    treeModel.removeNodeFromParent( (VectorSelectableNode)obj[i]);
                else
                    ((VectorSelectableNode)obj[i]).removeFromParent();
            }
            else
            {
                if (obj[i] == null)
                    throw new NullPointerException();
            }
        }
        // Forward order matches the indices recorded during the backward removal.
        for (int i=0; i<originals.length; i++)
        {
            VectorSelectableNode parent = getDocumentRoot().getObjectID( originals[i].parentID);
            VectorSelectableNode child = (VectorSelectableNode)readObject( originals[i].childFile);
            TreePosition p = TreePosition.forChildIndex( parent, originals[i].index);
            p.insertNode( child, treeModel, false);
            // The reread copy asks for its old ID back, so redo and later lookups find it.
            child.requestID( originals[i].childID);
        }
    }

    protected boolean concatenateAfter(Action previousAction)
    {
        // Grouping steps are never merged, so each one undoes on its own.
        return false;
    }

    /**
     * Holds what is needed to put one removed node back: its parent's ID, its own ID, its index
     * and the file its copy was written to.
     */
    class ChildData
    {
        long parentID;
        long childID;
        File childFile;
        int index;
        
        public ChildData( VectorSelectableNode child)
        {
            // The child must have a parent when recorded, or this throws NullPointerException.
            this.parentID = ((VectorSelectableNode)child.getParent()).getID();
            childID = child.getID();
        }
        
        public void remove()
        {
            VectorSelectableNode child = getDocumentRoot().getObjectID( childID);
            VectorSelectableNode parent = getDocumentRoot().getObjectID( parentID);
            // If the parent can no longer be found by ID, the document root stands in for it.
            if (parent == null)
                parent = getDocumentRoot();
            int i = parent.getIndex( child);
            // A child not found under the parent keeps the index it already had.
            if (i != -1)
                this.index = i;
            TreePosition.removeNodeFromParent( getTreeModel(), child);
            // The copy is written only once per record.
            if (childFile==null)         
                childFile = writeObject( child);
        }
        
        public SelectableTreeNode reinsert()
        {
            VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
            if (parent == null)
                parent = getDocumentRoot();
        
            VectorSelectableNode child = (VectorSelectableNode)readObject( childFile);
            if (parent instanceof VisualCanvas)
                ((VisualCanvas)parent).insert( child, index, false);
            else
                parent.insert( child, index);
            child.requestID( childID);
            childID = child.getID();
            return child;
        }
    }

	public DefaultTreeModel getTreeModel()
	{
		// Returns null when the root frame is not an ApplicationFrame; undoWork then detaches
		// nodes without the model.
		JFrame frame = docEditor.getRootFrame();
		if (frame instanceof ApplicationFrame)
		{
			return((ApplicationFrame)frame).getTreeModel();
		}
		else
			return(null);
	}
}
