/*
 * Shows the frame document as a tree with per-type icons, a placeholder name for text boxes that
 * clear their text when editing starts, a right-click menu that mirrors the window's menu items,
 * and two drop paths: external transferables are decoded and inserted, while dragged tree nodes
 * are moved through a ReorderAction run by the editor's action manager. The tree model is taken
 * from the window and installed on the event thread by reloadAnimation. A tree expansion listener
 * recounts expanded and expandable rows after every expand or collapse so callers can read those
 * counts. Cut, copy and paste keystrokes are rerouted through ClipboardAction to the window's
 * action listener.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.SurveyableNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.swing.VisualTree;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**a customized visual tree for Frames*/
class FRFrameTree extends VisualTree{

    public static final Icon DEFAULT_TEXT_ICON = Tech4Learning.getIcon("frames/resources/fl_textobject.png");
    public static final  Icon DEFAULT_SHAPE_ICON = Tech4Learning.getIcon("frames/resources/fl_shapeobject.png");
    public static final  Icon DEFAULT_IMAGE_ICON = Tech4Learning.getIcon("frames/resources/fl_imageobject.png");
    public static final  Icon DEFAULT_CANVAS_ICON = Tech4Learning.getIcon("frames/resources/fl_frame.png");
    public static final  Icon DEFAULT_EMPTY_CANVAS_ICON = Tech4Learning.getIcon("frames/resources/fl_blankframe.png");
    public static final  Icon DEFAULT_GROUP_ICON = Tech4Learning.getIcon("frames/resources/fl_framegroup.png");
    public static final  Icon DEFAULT_TRANSITION_GROUP_ICON = Tech4Learning.getIcon("frames/resources/fl_transitiongroup.png");
    
    /**
     * Only the expansion listener writes these, so both stay zero until the first expand or
     * collapse event.
     */
    int collapsable = 0, expandable = 0; //counts of expanded rows and of collapsed rows that have children
    FRWindow frWindow;
    
    TreeExpansionListener treeExpansionListener = new TreeExpansionListener(){
        public void treeCollapsed(TreeExpansionEvent e) { update(); }
        public void treeExpanded(TreeExpansionEvent e) { update(); }
        // Recounts from scratch over visible rows only, so nodes hidden under a collapsed ancestor
        // are ignored, and a collapsed leaf is not expandable; e.g. an expanded root with two
        // collapsed children, one of which has children, gives collapsable 1 and expandable 1.
        private void update(){
            collapsable = 0;
            expandable = 0;
            for(int i=0; i<getRowCount(); i++){
                if(isExpanded(i))
                    collapsable++;
                else if(isCollapsed(i) && ((TreeNode)getPathForRow(i).getLastPathComponent()).getChildCount() > 0)
                    expandable++;
            }
        }
    };

    public int getCollapsableNodeCount(){
        return collapsable;
    }
    public int getExpandableNodeCount(){
        return expandable;
    }

    /**
     * The cut, copy and paste entries are stored under the names of Swing's TransferHandler
     * actions, replacing what the standard keyboard bindings would run with wrappers that call the
     * window's own actions.
     */
    public FRFrameTree(FRWindow frWindow) {
        super(frWindow.docEditor,frWindow.docEditor.getSelectionModel());
        this.frWindow = frWindow;
        getActionMap().put(TransferHandler.getCutAction().getValue(Action.NAME),new ClipboardAction(this,frWindow.actions.cut));
        getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME),new ClipboardAction(this,frWindow.actions.copy));
        getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME),new ClipboardAction(this,frWindow.actions.paste));
        reloadAnimation();
        addTreeExpansionListener(treeExpansionListener);
    }


    //don't allow nodes to be added to groups.
    protected boolean canAcceptChildren(SurveyableNode parent, MutableTreeNode[] possibleChildren) {
        // Any group rejects every proposed child; all other parents follow the superclass rule.
        if(parent instanceof VisualGroup)
            return false;
        else
            return super.canAcceptChildren(parent,possibleChildren);
    }
    

    /**
     * getRowCount is re-read on each pass because collapsing row i removes its visible
     * descendants, so the next index then names the row below the collapsed subtree.
     */
    public void collapseNodes(){
        for(int i=0; i<getRowCount(); i++){
            if(isExpanded(i))
                collapseRow(i);
        }
    }
    /**
     * Expanding row i inserts its children as rows right after it, and the re-read row count lets
     * the loop reach and expand them too, walking the tree top-down.
     */
    public void expandNodes(){
        for(int i=0; i<getRowCount(); i++){
            if(!isExpanded(i))
                expandRow(i);
        }
    }

    /**
     * Wraps one of the window's actions so a key binding fires a new ActionEvent whose source is
     * the wrapped action and whose command is its name, letting the window's listener dispatch as
     * if the menu action itself had fired.
     */
    static class ClipboardAction extends AbstractAction {
        AbstractAction action;
        final FRFrameTree tree;
        public ClipboardAction(FRFrameTree tree, AbstractAction action) {
            this.tree = tree;
            this.action = action;
        }
        public void actionPerformed(ActionEvent e) {
            Object name = action.getValue(Action.NAME);
            // A missing name leaves the command null rather than failing.
            if(name!=null)
                name = name.toString();
            tree.frWindow.actionListener.actionPerformed(new ActionEvent(action, 0, (String)name));
        }
    }

    /**
     * Gives a localized placeholder label for a text box whose text is deleted when editing
     * begins; every other node gets null.
     */
    public String getPreferredRenderedName(Object obj){
        if(obj instanceof VisualTextBox){
            VisualTextBox textBox = (VisualTextBox)obj;
            if(textBox.isDeleteTextWhenEditingBegins()){
                return frWindow.strings.getString("FrameListEmptyTextBoxName");
            }
        }
        return null;
    }

    /**
     * Returns an empty array rather than null when no drag is in progress.
     */
    public Object[] getDraggingObjects() {
        if(draggedNode==null)
            return new Object[0];
        else
            return draggedNode;

    }

    /**
     * A scroll pane takes the icon of its first child, so a scrolling text box shows the text
     * icon; images and groups share one icon, a canvas shows the blank-frame icon only when it has
     * no children, and any other node gets null.
     */
    public Icon getIcon(TreeNode node){
        if(node instanceof VisualScrollPane)
            node = node.getChildAt(0);
        if(node instanceof VisualTextBox)
            return DEFAULT_TEXT_ICON;
        if(node instanceof VisualShape)
            return DEFAULT_SHAPE_ICON;
        if(node instanceof VisualImage || node instanceof VisualGroup)
            return DEFAULT_IMAGE_ICON;
        if(node instanceof VisualCanvas){
            VisualCanvas vc = (VisualCanvas)node;
            if(vc.getChildCount()>0)
                return DEFAULT_CANVAS_ICON;
            else
                return DEFAULT_EMPTY_CANVAS_ICON;
        }

        if(node instanceof VisualCanvasGroup){
            VisualCanvasGroup vcg = (VisualCanvasGroup)node;
            // The transition icon is chosen when the property's string form is "true", so a
            // Boolean true and the string "true" both match.
            Object obj = vcg.getValue(Frames.TRANSITION_PROPERTY);
            if(obj!=null && obj.toString().equals("true"))
                return DEFAULT_TRANSITION_GROUP_ICON;
            else
                return DEFAULT_GROUP_ICON;
        }
        return null;

    }


    /**
     * setModel runs directly on the event thread, otherwise it is handed to the event thread and
     * waited for; if invokeAndWait throws, the runnable is run on the calling thread instead.
     */
    public void reloadAnimation(){
        Runnable runnable = new Runnable(){	public void run(){ setModel(frWindow.treeModel); } };
        if(SwingUtilities.isEventDispatchThread())
            runnable.run();
        else{
            try{ SwingUtilities.invokeAndWait(runnable); }
            catch(Exception e){ runnable.run(); }
        }
    }

    /**
     * Passed to ClipboardManager.decodeTransferable as the list of accepted types.
     */
    private static final String[] types = {"all"};
    JMenuItem cutItem,copyItem,pasteItem,pasteMultipleItem,deleteItem,duplicateItem,selectAllItem,groupItem,ungroupItem,renameItem, collapseItem, expandItem;
    /**
     * Only a decoded MutableTreeNode that the drop position accepts is inserted; a rejection or
     * any other object type throws a RuntimeException, which is caught to report the drop as
     * failed, and the tree repaints either way.
     */
    public void drop(DropTargetDropEvent e, TreePosition droppedPosition){
            Transferable t = e.getTransferable();
            try{
                Object obj = ClipboardManager.decodeTransferable(t, types);
                if(obj instanceof MutableTreeNode){
                    MutableTreeNode node = (MutableTreeNode)obj;
                    if(!droppedPosition.canAcceptChild(droppedPosition.parent, node, false)){
                        System.err.println("The parent node of type " + droppedPosition.parent.getClass().getName()+ " rejected the file of type " + node.getClass().getName());
                        throw new RuntimeException(frWindow.strings.getString("DragNotCompletedError"));
                    }
                    else
                        droppedPosition.insertNode(node, (DefaultTreeModel)getModel(), true);
                    e.dropComplete(true);
                }
                else
                    throw new RuntimeException("Unsupported object type: " + obj.getClass().getName());
            }
            catch(RuntimeException re){
                e.dropComplete(false);
            }
            repaint();
    }//end drop



    /**
     * Removes every descendant of node from list, at any depth.
     */
    private void collapse(Vector list, TreeNode node){
        for(int i=0;i<node.getChildCount(); i++){
            list.remove(node.getChildAt(i));
            collapse(list, node.getChildAt(i));
        }
    }

    /**
     * Descendants of other dragged nodes are pruned first, so only topmost nodes are reordered;
     * e.g. dragging a canvas together with one of its shapes moves just the canvas, and the shape
     * travels inside it. If the document is locked the stack trace is printed and nothing moves.
     */
    public void drop(TreeNode[] draggedNodes, TreePosition droppedPosition){
            try{
                Vector list = new Vector();
                for(int i=0;i<draggedNodes.length; i++)
                    list.add(draggedNodes[i]);
                for(int i=0; i<draggedNodes.length; i++){
                    collapse(list, draggedNodes[i]);
                }
                draggedNodes = (TreeNode[])list.toArray(new TreeNode[list.size()]);

                ReorderAction action = new ReorderAction(frWindow.docEditor,draggedNodes,droppedPosition,this);
                frWindow.docEditor.getActionManager().perform(action);
                repaint();
            }
            catch(LockedException e){
                e.printStackTrace();
            }
            
    }//end drop

    public void showPopupMenu(MouseEvent e){
        showPopupMenu(e, true, true);
    }

    /**
     * One popup menu is reused across calls and rebuilt each time, since showNodeControls decides
     * whether the collapse and expand items appear.
     */
    JPopupMenu menu = new JPopupMenu();
    public void showPopupMenu(MouseEvent e, boolean changeSelection, boolean showNodeControls){
        // The menu items are built only on the first popup, each mirroring the window's matching
        // menu item; the rename item is built from the rename action and its icon is cleared.
        if(cutItem==null){
            cutItem = new MimicMenuItem(frWindow.cutItem,false);
            copyItem = new MimicMenuItem(frWindow.copyItem,false);
            pasteItem = new MimicMenuItem(frWindow.pasteItem,false);
            deleteItem = new MimicMenuItem(frWindow.deleteItem,false);
            duplicateItem = new MimicMenuItem(frWindow.duplicateItem,false);
            selectAllItem = new MimicMenuItem(frWindow.selectAllItem,false);
            groupItem = new MimicMenuItem(frWindow.groupItem,false);
            ungroupItem = new MimicMenuItem(frWindow.ungroupItem,false);
            renameItem = frWindow.actions.makeMenuItem(frWindow.actions.rename,false);
            renameItem.setIcon(null);
            collapseItem = new MimicMenuItem(frWindow.collapseItem,false);
            expandItem = new MimicMenuItem(frWindow.expandItem,false);
        }
        menu.removeAll();
        menu.add(cutItem);
        menu.add(copyItem);
        menu.add(pasteItem);
        menu.add(deleteItem);
        menu.add(duplicateItem);
        menu.add(selectAllItem);
        menu.addSeparator();
        menu.add(groupItem);
        menu.add(ungroupItem);
        menu.addSeparator();
        menu.add(renameItem);
        if(showNodeControls){
            menu.addSeparator();
            menu.add(collapseItem);
            menu.add(expandItem);
        }

        if(changeSelection){
            // Right-clicking an unselected row replaces the selection with that row, while
            // clicking inside the current selection keeps it so the commands act on every selected
            // node; with no path found, no menu is shown.
            TreePath p = getClosestPathForLocation(e.getX(), e.getY());
            if(p==null)
                return;
            Object clickedObj = p.getLastPathComponent();
            SelectionModel model = frWindow.getSelectionModel();
            if(!model.contains(new Object[]{clickedObj})){
                model.setSelection(new Object[]{clickedObj});
                frWindow.updateMenus();
            }
        }
        // Mimic items are refreshed after any selection change so their state matches the current
        // selection when the menu appears.
        for(int i=0; i<menu.getComponentCount(); i++)
            if(menu.getComponent(i) instanceof MimicMenuItem)
                ((MimicMenuItem)menu.getComponent(i)).update();
        menu.show((JComponent)e.getSource(),e.getX(),e.getY());
    }

    
}
