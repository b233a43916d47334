package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.editor.RotatableEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.TransparencyEditor;
import com.t4l.error.ErrorManager;
import com.t4l.frames.capture.QTVideoCapture;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupDurationEditor;
import com.t4l.html.AbstractHTMLWriter;
import com.t4l.html.FTPHTMLWriter;
import com.t4l.html.FileHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.io.export.ExportDialog;
import com.t4l.prefs.FramePreferenceHandler;
import com.t4l.prefs.Mac141PrefsHandler;
import com.t4l.prefs.Preference;
import com.t4l.prefs.general.LibraryPanelPreference;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.MimicMenuItem;
import com.t4l.swing.Toolbar;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.Guides;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.VisualCanvasGroupAction;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLSerializable;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The main window: one animation, shown as a frame list or storyboard on the left, the current
 * frame in the middle (a drop area while there is none, the live camera in capture mode), and
 * the property editors, effects and media library on the right.
 */
public class FRWindow extends ApplicationFrame {
	public static Strings strings = new Strings("com/t4l/frames/FRWindow");
	static long lastNewAnimationTime;
	/** The placeholder text of a new text box; it goes away when editing begins. */
	static String ORIGINAL_TEXT_BOX_TEXT = strings.get("OriginalTextBoxText");
	static final int DEFAULT_WIDTH = 320, DEFAULT_HEIGHT = 240;
	/** The animation's value holding the chroma-key colour (RGB) taken out of snapshots. */
	static final String CHROMAKEY = "chromakey";

	/** Made on first use: ApplicationFrame asks for it before this class's fields are set. */
	SimpleDocumentManager docManager;

	/**
	 * Field initialisers run in order, and actions is built from actionListener, so this must come
	 * first.
	 */
	final ActionListener actionListener = new FRWindowActionListener(this);
	final FRWindowActions actions = new FRWindowActions(actionListener);
	FRDocumentEditor docEditor;
	ActionManager actionManager;
	DefaultTreeModel treeModel;
	VisualCanvasPanel vcp;
	FRFrameTree frameTree;
	final Toolbar toolbar = new Toolbar(JToolBar.HORIZONTAL);
	final JTabbedPane leftTabs = new JTabbedPane(), rightTabs = new JTabbedPane();
	final JScrollPane treeScroll = new JScrollPane();
	final JPanel centre = new JPanel(new CardLayout()), capturePanel = new JPanel(new BorderLayout());
	Storyboard storyboard;
	EffectPanel transitionPanel, textEffectPanel;
	EditingPanel editingPanel;
	Editor[] editors;
	JDialog bcDialog;
	FRLibraryPanel library;
	FRCanvasDimensionEditor canvasDimensionEditor;
	JMenuItem clearGuidesItem, cutItem, copyItem, pasteItem, deleteItem, duplicateItem, selectAllItem, groupItem,
			ungroupItem, collapseItem, expandItem;
	JCheckBoxMenuItem captureItem;
	/**
	 * Menu items keyed by the Action or command string they were made from; filled by menu() and
	 * read by item().
	 */
	final Hashtable items = new Hashtable();
	FramePreferenceHandler prefHandler;
	QTVideoCapture capture;
	/** The place in the frame list of the frame last shown. */
	int lastIndex;

	/** The menu commands that are not actions of FRWindowActionListener, by command name. */
	final ActionListener commands = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String c = e.getActionCommand();
			if (c.equals("ExportFrame"))
				ExportDialog.export(FRWindow.this, getCanvas());
			else if (c.equals("ExportFrames"))
				ExportDialog.export(FRWindow.this, getCanvases());
			else if (c.startsWith("Publish"))
				publish(c.equals("PublishFTP"));
			else if (c.equals("Play"))
				docEditor.root.play(FRWindow.this);
			else if (c.equals("Preferences"))
				prefHandler.showPreferences();
			else if (c.equals("VideoCapture"))
				setCaptureMode(captureItem.isSelected());
			else if (c.equals("ZoomIn"))
				zoomIn();
			else if (c.equals("ZoomOut"))
				zoomOut();
			else if (c.equals("ZoomToFit"))
				zoomToFit();
			else if (c.equals("Zoom100"))
				zoom100();
			else if (c.equals("Rulers"))
				setRulersVisible(!areRulersVisible());
		}
	};

	public FRWindow() {
		// The window never closes by itself; close() decides and can cancel to keep unsaved work.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		editingPanel = new EditingPanel(getSelectionModelDelegate());
		// The editors go into the editing panel in this order.
		editors = new Editor[] { new FRCanvasDurationEditor(this), new FRCanvasGroupDurationEditor(this),
				new OpacityEditor(this), new RotationEditor(this),
				new SpellCheckEditor(getSelectionModelDelegate(), getDocumentManager()) };
		for (int i = 0; i < editors.length; i++)
			editingPanel.addEditor(editors[i]);
		storyboard = new Storyboard(this);
		transitionPanel = new EffectPanel(this, true);
		textEffectPanel = new EffectPanel(this, false);
		JPanel stack = new JPanel();
		stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
		stack.add(editingPanel);
		stack.add(transitionPanel);
		stack.add(textEffectPanel);
		JPanel props = new JPanel(new BorderLayout());
		props.add(stack, BorderLayout.NORTH);
		rightTabs.addTab(strings.get("PropertiesTab"), new JScrollPane(props));
		rightTabs.addTab(strings.get("LibraryTab"), library = new FRLibraryPanel(this));
		leftTabs.addTab(strings.get("FramesTab"), treeScroll);
		leftTabs.addTab(strings.get("StoryboardTab"), storyboard);
		// the side panels take about 550 pixels, as Frames.getPlaybackImageSize expects
		leftTabs.setPreferredSize(new Dimension(230, 400));
		rightTabs.setPreferredSize(new Dimension(300, 400));
		centre.add(new EmptyAnimationPanel(this), "empty");
		centre.add(capturePanel, "capture");
		buildToolbar();
		buildMenus();
		Container c = getContentPane();
		c.add(toolbar, BorderLayout.NORTH);
		c.add(leftTabs, BorderLayout.WEST);
		c.add(centre, BorderLayout.CENTER);
		c.add(rightTabs, BorderLayout.EAST);
		c.add(getStatusBar(), BorderLayout.SOUTH);
		VisualCanvasGroup frames = new VisualCanvasGroup(false);
		frames.setName(strings.get("FramesTab"));
		// Must follow buildMenus: install ends with updateMenus, which looks up the menu items and
		// captureItem.
		install(new VisualTreeAnimation(frames), strings.get("UntitledName"), null);
		prefHandler = new FramePreferenceHandler(this, new Preference[] { new LibraryPanelPreference(this) });
		new Mac141PrefsHandler(prefHandler);
		pack();
	}

	private void buildToolbar() {
		javax.swing.Action[] tools = { actions.newAnimation, actions.openAnimation, actions.saveAnimation, null,
				actions.addFrameBlank, actions.addFrameFile, null, actions.addText,
				actions.addImage, actions.addShape, actions.addAudio, null, actions.stepPrev, actions.stepNext, null,
				actions.makeAnimation };
		for (int i = 0; i < tools.length; i++) {
			// A null entry stands for a separator.
			if (tools[i] == null) {
				toolbar.addSeparator();
				continue;
			}
			JButton b = new JButton(tools[i]);
			// Toolbar buttons take no focus, so keyboard focus stays where it was.
			b.setFocusable(false);
			toolbar.add(b);
			// the shape and audio buttons drop down their tools; their own action does nothing
			if (tools[i] == actions.addShape)
				dropDown(b, new javax.swing.Action[] { actions.addShapeTriangle, actions.addShapeCircle,
						actions.addShapeRectangle, actions.addShapeStar, actions.addShapePolygon });
			else if (tools[i] == actions.addAudio)
				dropDown(b, new javax.swing.Action[] { actions.addAudioFile, actions.addAudioRecord });
		}
	}

	private void dropDown(final JButton b, javax.swing.Action[] a) {
		final JPopupMenu m = new JPopupMenu();
		for (int i = 0; i < a.length; i++)
			m.add(actions.makeMenuItem(a[i], false));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The popup opens just below the button.
				m.show(b, 0, b.getHeight());
			}
		});
	}

	private void buildMenus() {
		JMenuBar bar = new JMenuBar();
		FRWindowActions a = actions;
		bar.add(menu("FileMenu", new Object[] { a.newAnimation, a.openAnimation,
				new RecentDocumentMenu(strings.get("OpenRecent"), this), a.closeAnimation, null,
				a.saveAnimation, a.saveAnimationAs, a.revertAnimation, null, a.makeAnimation, "ExportFrame",
				"ExportFrames", "PublishFolder", "PublishFTP", null, a.openBatchConverter, "Preferences" }));
		bar.add(menu("EditMenu", new Object[] { a.undo, a.redo, null, a.cut, a.copy, a.paste, a.pasteMultiple,
				a.duplicate, a.delete, null, a.selectAll, a.selectSimilar, a.unselect, null, a.rename }));
		bar.add(menu("FrameMenu", new Object[] { a.addFrameBlank, a.addFrameFile, a.addFrameFolder, null,
				a.newGroup, a.group, a.ungroup, null, a.stepPrev, a.stepNext, a.collapse, a.expand, null,
				a.transition, a.textEffect, "Play", "VideoCapture", null, a.resize, a.cropToGuides, "ClearGuides",
				a.doChromakeying }));
		bar.add(menu("InsertMenu", new Object[] { a.addText, a.addImage, a.addShapeTriangle, a.addShapeCircle,
				a.addShapeRectangle, a.addShapeStar, a.addShapePolygon, null, a.addAudioFile, a.addAudioRecord }));
		bar.add(menu("ViewMenu", new Object[] { "ZoomIn", "ZoomOut", "ZoomToFit", "Zoom100", null, "Rulers" }));
		bar.add(getObjectMenu());
		setJMenuBar(bar);
		cutItem = item(a.cut);
		copyItem = item(a.copy);
		pasteItem = item(a.paste);
		deleteItem = item(a.delete);
		duplicateItem = item(a.duplicate);
		selectAllItem = item(a.selectAll);
		groupItem = item(a.group);
		ungroupItem = item(a.ungroup);
		collapseItem = item(a.collapse);
		expandItem = item(a.expand);
		clearGuidesItem = item("ClearGuides");
		captureItem = (JCheckBoxMenuItem) item("VideoCapture");
	}

	JMenuItem item(Object key) {
		return (JMenuItem) items.get(key);
	}

	/**
	 * A menu of actions, menu items and (for Strings) of commands named by bundle keys; null is a separator.
	 * Clear Guides goes to the action listener, which matches the item itself.
	 */
	private JMenu menu(String name, Object[] o) {
		JMenu m = new JMenu(strings.get(name));
		for (int i = 0; i < o.length; i++) {
			JMenuItem it;
			if (o[i] == null) {
				m.addSeparator();
				continue;
			} else if (o[i] instanceof String) {
				// VideoCapture is a check box item, since buildMenus casts it to
				// JCheckBoxMenuItem.
				it = o[i].equals("VideoCapture") ? new JCheckBoxMenuItem() : new JMenuItem();
				it.setText(strings.get((String) o[i]));
				it.setActionCommand((String) o[i]);
				it.addActionListener(o[i].equals("ClearGuides") ? actionListener : commands);
			} else if (o[i] instanceof JMenuItem)
				it = (JMenuItem) o[i];
			else
				it = actions.makeMenuItem((javax.swing.Action) o[i], true);
			// An Action put into two menus would keep only its last item here.
			items.put(o[i], it);
			m.add(it);
		}
		return m;
	}

	/** Makes root the window's document: a new document editor, tree model, canvas panel and frame list. */
	void install(VisualTreeAnimation root, String name, File file) {
		// The old editor is kept so it can be unlocked and removed once the new one is in place.
		FRDocumentEditor old = docEditor;
		docEditor = new FRDocumentEditor(this, name, root);
		actionManager = docEditor.getActionManager();
		treeModel = new DefaultTreeModel(root) {
			/** A name typed in the frame list renames the node as the storyboard does, as a change. */
			public void valueForPathChanged(TreePath path, Object value) {
				rename((VectorSelectableNode) path.getLastPathComponent(), String.valueOf(value));
			}
		};
		VisualCanvas[] c = getCanvases();
		for (int i = 0; i < c.length; i++)
			if (c[i].getName() == null) c[i].setName(strings.get("FrameName", new Integer(i + 1)));
		// The previous document's canvas panel leaves before the new one goes in under the same
		// card name.
		if (vcp != null) centre.remove(vcp);
		vcp = docEditor.vcp = new VisualCanvasPanel(docEditor);
		// a library item dragged onto the canvas goes in at the drop point, as the library panel inserts it
		new DropTarget(vcp.getContentPanel(), new DropTargetAdapter() {
			public void drop(DropTargetDropEvent e) {
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					List files = (List) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					// The dragged item's name is taken out of DRAG_HASHTABLE, so it serves one
					// drop only.
					String name = (String) VisualMember.DRAG_HASHTABLE.remove("name");
					for (int i = 0; i < files.size(); i++)
						library.fileSelected(name, files.get(i), vcp.transformToAbstract(e.getLocation()));
					e.dropComplete(true);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		});
		centre.add(vcp, "vcp");
		frameTree = new FRFrameTree(this);
		treeScroll.setViewportView(frameTree);
		// Only a file that counts as this program's document becomes the saved file and is locked.
		if (file != null) {
			docEditor.setSavedFile(file);
			docEditor.setFileLocking(file, true);
		}
		// The old editor is unlocked and removed only after the new one is built.
		if (old != null) {
			old.setFileLocking(null, false);
			docManager.removeDocumentEditor(old);
		}
		getSimpleDocumentManager().addDocumentEditor(docEditor);
		// lastIndex restarts at the first frame of the new document.
		lastIndex = 0;
		// The first frame is selected, or nothing when the animation has none.
		docEditor.getSelectionModel().setSelection(c.length > 0 ? new Object[] { c[0] } : new Object[0]);
		updateFrameTitle();
		updateMenus();
	}

	// ApplicationFrame

	public String getApplicationName() {
		return "Frames";
	}

	public float getApplicationVersion() {
		return Frames.version;
	}

	public boolean supportsTabbedDocuments() {
		return false;
	}

	public boolean usesMagnificationSlider() {
		return false;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public SimpleDocumentManager getSimpleDocumentManager() {
		if (docManager == null) docManager = new SimpleDocumentManager();
		return docManager;
	}

	public DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	public EditingPanel getEditingPanel() {
		return editingPanel;
	}

	public String[] getMediaLibraryKeys() {
		return new String[] { LibraryPanel.KEY_PHOTOS, LibraryPanel.KEY_CLIPART, LibraryPanel.KEY_SOUNDS,
				LibraryPanel.KEY_TUTORIAL, LibraryPanel.KEY_MYPICTURES, LibraryPanel.KEY_MYDOCUMENTS,
				LibraryPanel.KEY_IPHOTO, LibraryPanel.KEY_ITUNES };
	}

	public boolean getMediaLibraryDefaultState(String key) {
		return true;
	}

	public JMenuItem[][] getRulerContextualMenuItems() {
		return new JMenuItem[][] { { new MimicMenuItem(clearGuidesItem, false) } };
	}

	public boolean isFileAddedToRecentDocuments(Object root, File file) {
		// Only files with the FR_FILE suffix go on the recent list and become the saved file.
		return MiscIO.getSuffix(file).equalsIgnoreCase(Tech4Learning.FR_FILE);
	}

	/** A .vbd file is read by the older format's reader; everything else as ApplicationFrame does. */
	public VectorSelectableNode parse(File file, FeedbackMonitor pm, boolean revert) throws Exception {
		if (MiscIO.getSuffix(file).equalsIgnoreCase(Tech4Learning.VBD_FILE))
			return VBAnimation.open(file, pm).convertToVisualAnimation();
		return super.parse(file, pm, revert);
	}

	/**
	 * Shows a document read from file. A window already holding work keeps it: the document then
	 * opens in a new window. Only .fra files become the saved file.
	 */
	public void loadDocument(final Object root, final File file, boolean isReverting, String creator) {
		// Decided before the switch to the event thread: this window is reused when reverting, or
		// when it has no changes, no saved file and no frame.
		final boolean here = isReverting || !(docEditor.isDirty() || docEditor.getSavedFile() != null || getCanvases().length > 0);
		// install touches Swing, so it runs on the event thread; loadDocument returns once the
		// document is shown.
		onEventThread(new Runnable() {
			public void run() {
				FRWindow w = FRWindow.this;
				if (!here) {
					w = new FRWindow();
					WindowManager.handleNewFrame(w, true, false, false);
				}
				w.install(w.asAnimation(root), MiscIO.getFileNameWithoutSuffix(file),
						isFileAddedToRecentDocuments(root, file) ? file : null);
			}
		});
	}

	/** The document as an animation: a lone chapter, page or object becomes one. */
	VisualTreeAnimation asAnimation(Object o) {
		if (o instanceof VisualTreeAnimation) return (VisualTreeAnimation) o;
		// A lone member is put on a new frame, scaled down to fit.
		if (o instanceof VisualMember) o = frameOf(new VisualMember[] { (VisualMember) o }, true, 0);
		if (o instanceof VisualCanvas) {
			VisualCanvasGroup g = new VisualCanvasGroup(false);
			g.add((VisualCanvas) o);
			o = g;
		}
		// Anything that is none of these kinds fails here with ClassCastException.
		return new VisualTreeAnimation((VisualCanvasGroup) o);
	}

	/** Shows vc, making it the selection unless the selection is already on it. */
	public void setSelectedCanvas(VisualCanvas vc) {
		Object lead = docEditor.getSelectionModel().getLeadingSelection();
		// When an object on vc is already the lead, it stays selected instead of being replaced by
		// the page.
		if (vc != null && !(lead instanceof VisualComponent && ((VisualComponent) lead).getCanvas() == vc))
			docEditor.getSelectionModel().setSelection(new Object[] { vc });
	}

	/** Shows the frame of the selection and sets what the commands and menus can do with it. */
	public void updateMenus() {
		if (docEditor == null) return; // still being built
		Object[] sel = docEditor.getSelectionModel().getSelection();
		Object lead = docEditor.getSelectionModel().getLeadingSelection();
		VisualCanvas[] all = getCanvases();
		showFrame(all, sel, lead);
		VisualCanvas c = getCanvas();
		// frame holds only while a frame is shown and the camera is off; the object commands need
		// both.
		boolean any = sel.length > 0, frame = c != null && capture == null, pages = false;
		for (int i = 0; i < sel.length; i++)
			pages |= sel[i] instanceof VisualCanvas || sel[i] instanceof VisualCanvasGroup;
		FRWindowActions a = actions;
		enable(new javax.swing.Action[] { a.cut, a.copy, a.delete, a.duplicate }, any);
		enable(new javax.swing.Action[] { a.pasteMultiple, a.group }, pages);
		enable(new javax.swing.Action[] { a.selectAll, a.unselect, a.addText, a.addImage, a.addShape,
				a.addShapeTriangle, a.addShapeCircle, a.addShapeRectangle, a.addShapeStar, a.addShapePolygon,
				a.cropToGuides, a.textEffect, a.resize }, frame);
		a.selectSimilar.setEnabled(frame && any);
		a.ungroup.setEnabled(lead instanceof VisualCanvasGroup);
		a.rename.setEnabled(lead instanceof VectorSelectableNode);
		a.stepPrev.setEnabled(c != null && c.getPreviousCanvas() != null);
		a.stepNext.setEnabled(c != null && c.getNextCanvas() != null);
		// frame is false when c is null, so getNextCanvas is only reached with a frame.
		a.transition.setEnabled(frame && c.getNextCanvas() != null);
		a.revertAnimation.setEnabled(docEditor.getSavedFile() != null);
		a.collapse.setEnabled(frameTree.getCollapsableNodeCount() > 0);
		a.expand.setEnabled(frameTree.getExpandableNodeCount() > 0);
		String[] k = { "ExportFrame", "ExportFrames", "PublishFolder", "PublishFTP", "ClearGuides", "Play", "ZoomIn",
				"ZoomOut", "ZoomToFit", "Zoom100", "Rulers" };
		for (int i = 0; i < k.length; i++)
			item(k[i]).setEnabled(c != null);
		JMenu m = getObjectMenu();
		// The Object menu is rebuilt on each update from the editors now shown; an empty one is
		// disabled.
		m.removeAll();
		for (int i = 0; i < editors.length; i++)
			if (editors[i].shouldShow()) editors[i].updateObjectMenu(m);
		m.setEnabled(m.getItemCount() > 0);
	}

	private static void enable(javax.swing.Action[] a, boolean b) {
		for (int i = 0; i < a.length; i++)
			a[i].setEnabled(b);
	}

	/**
	 * Shows the frame of the lead selection; if that frame is gone, the one shown stays, or else
	 * the frame now at the place of the last one shown. The storyboard follows.
	 */
	private void showFrame(VisualCanvas[] all, Object[] sel, Object lead) {
		VisualCanvas c = null;
		if (lead instanceof VisualComponent)
			c = ((VisualComponent) lead).getCanvas();
		else if (lead instanceof VisualCanvasGroup) {
			Vector v = new Vector();
			collect((TreeNode) lead, v);
			if (v.size() > 0) c = (VisualCanvas) v.get(0);
		}
		List l = Arrays.asList(all);
		// If the lead's frame is not in the animation, the frame already shown stays.
		if (!l.contains(c)) c = vcp.getCanvas();
		// Failing that, the frame at lastIndex, clamped: lastIndex 7 with 5 frames left shows the
		// frame at index 4.
		if (!l.contains(c)) c = all.length == 0 ? null : all[Math.min(lastIndex, all.length - 1)];
		// lastIndex only moves while there is a frame, so it survives an empty animation.
		if (c != null) lastIndex = l.indexOf(c);
		vcp.setCanvas(c);
		((CardLayout) centre.getLayout()).show(centre, capture != null ? "capture" : c == null ? "empty" : "vcp");
		storyboard.update(all, sel);
	}

	/** Adds the pages in and below n to v, in document order. */
	static void collect(TreeNode n, Vector v) {
		if (n instanceof VisualCanvas)
			v.add(n);
		else if (n instanceof VectorSelectableNode && !(n instanceof VisualComponent))
			for (int i = 0; i < ((VectorSelectableNode) n).getRealChildCount(); i++)
				collect(n.getChildAt(i), v);
	}

	/** Every frame of the animation, in order. */
	VisualCanvas[] getCanvases() {
		Vector v = new Vector();
		collect(docEditor.root, v);
		return (VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]);
	}

	/** The group that holds the animation's frames. */
	static VectorSelectableNode framesGroup(VectorSelectableNode root) {
		for (int i = 0; i < root.getRealChildCount(); i++)
			if (root.getChildAt(i) instanceof VisualCanvasGroup) return (VectorSelectableNode) root.getChildAt(i);
		// With no group among its children, root itself holds the frames.
		return root;
	}

	/** Puts nodes after (or before) at, or at the end of the frames when at is null, as one undo step. */
	Action insert(TreeNode at, boolean before, Object[] nodes) {
		VectorSelectableNode parent = at == null ? framesGroup(docEditor.root) : (VectorSelectableNode) at.getParent();
		// After at, the index is at's own plus 1; before it, at's own index.
		int index = at == null ? -1 : parent.getIndex(at) + (before ? 0 : 1);
		try {
			AddAction a = new AddAction(docEditor, parent, nodes, index, false, 0);
			actionManager.perform(a);
			return a;
		} catch (LockedException e) {
			// A locked target is reported to the user and null returned; nothing is inserted.
			Editor.raiseLocked(this, e);
			return null;
		}
	}

	/** Records a change made outside an undoable action, so the document counts as changed. */
	void changed(Object o) {
		try {
			actionManager.perform(new EmptyAction(this, docEditor, new Object[] { o }));
		} catch (LockedException e) {
		}
	}

	void rename(VectorSelectableNode n, String name) {
		// Retyping the same name records no change.
		if (name.equals(n.getName())) return;
		n.setName(name);
		treeModel.nodeChanged(n);
		changed(n);
	}

	// frames

	/** The name of a new page, by its number; made: the pages of its batch made before it. */
	String frameName(int made) {
		// With 6 frames and made 2, the new page gets number 9.
		return strings.get("FrameName", new Integer(getCanvases().length + made + 1));
	}

	/** A blank page the size of the current frame, named by frameName(made). */
	VisualCanvas newFrame(int made) {
		VisualCanvas c = getCanvas();
		// Without a current frame the page is DEFAULT_WIDTH by DEFAULT_HEIGHT, 320 by 240.
		c = new VisualCanvas(Color.white, c == null ? DEFAULT_WIDTH : c.getWidth(), c == null ? DEFAULT_HEIGHT : c.getHeight());
		c.setName(frameName(made));
		return c;
	}

	/** A new page with the members centred on it; with fit, members larger than the page are scaled down. */
	VisualCanvas frameOf(VisualMember[] m, boolean fit, int made) {
		VisualCanvas c = newFrame(made);
		for (int i = 0; i < m.length; i++) {
			// Fitting happens before the member goes onto the page.
			if (fit) fitMemberOnCanvas(c, m[i]);
			c.add(m[i], true);
		}
		return c;
	}

	/** Adds to frames a page for the picture in f, or a page for each frame of a movie. */
	private void read(File f, boolean fit, Vector frames) {
		try {
			// Movies are recognised by their file name; every other file goes through
			// createVisualMember.
			FrameImporter movie = MovieUtilities.getFilenameFilter().accept(f.getParentFile(), f.getName())
					? MovieUtilities.getFrameImporter(f) : null;
			if (movie != null) {
				for (int i = 0; i < movie.getFrameCount(); i++) {
					// frames.size() numbers each movie frame on from those already read in this
					// batch.
					VisualCanvas c = frameOf(new VisualMember[] { new VisualImage(movie.getFrame(i)) }, fit, frames.size());
					// Durations are kept in hundredths: at time scale 100, a duration of 0.04
					// becomes cadence 4.
					c.setCadence((int) Math.round(movie.getFrameDuration(i) * 100));
					c.setTimeScale(100);
					frames.add(c);
				}
			} else {
				VisualMember[] m = VisualMember.createVisualMember(f, null);
				if (m != null && m.length > 0) frames.add(frameOf(m, fit, frames.size()));
			}
		} catch (UserCancelledException e) {
			throw e;
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Adds a blank frame (f null), or frames made from a picture or movie, after the current
	 * frame. Returns the action, or null if the file gave no frame.
	 */
	Action addFrame(File f) {
		return addFrame(f, true);
	}

	Action addFrame(File f, boolean fit) {
		Vector frames = new Vector();
		if (f == null)
			frames.add(newFrame(0));
		else
			read(f, fit, frames);
		return insertFrames(frames);
	}

	/** Adds a frame for each supported picture in dir, in name order; null if there was none. */
	Action addFolder(File dir) {
		File[] f = dir.listFiles();
		// listFiles gives null when dir cannot be listed as a folder.
		if (f == null) return null;
		// Sorted by File.compareTo, so frames follow file-name order, with case handled as the
		// platform does.
		Arrays.sort(f);
		FilenameFilter filter = Tech4Learning.getGraphicImageFileFilter();
		Vector frames = new Vector();
		for (int i = 0; i < f.length; i++)
			if (!f[i].isHidden() && !f[i].isDirectory() && filter.accept(dir, f[i].getName())) read(f[i], true, frames);
		return insertFrames(frames);
	}

	/** Inserts the frames after the current frame, the last of them becoming the current one; null if there is none. */
	private Action insertFrames(Vector frames) {
		if (frames.isEmpty()) return null;
		Action a = insert(getCanvas(), false, frames.toArray());
		docEditor.getSelectionModel().setLeadingSelection(frames.lastElement());
		return a;
	}

	/** Adds the frames of another animation file after the current frame. */
	void addFRFile(final File f) {
		// Parsing runs off the event thread with a progress monitor, which finally always closes.
		new Thread() {
			public void run() {
				FeedbackMonitor pm = showFeedbackMonitor(f.getName(), strings.get("AddingFramesTitle"));
				try {
					VectorSelectableNode g = framesGroup(asAnimation(parse(f, pm, false)));
					Vector v = new Vector();
					for (int i = 0; i < g.getRealChildCount(); i++)
						if (g.getChildAt(i) instanceof VisualCanvas || g.getChildAt(i) instanceof VisualCanvasGroup)
							v.add(g.getChildAt(i));
					insert(getCanvas(), false, v.toArray());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pm.finish();
				}
			}
		}.start();
	}

	/** Frames pasted alone go in as frames after the current one; anything else onto the current frame. */
	public void pasteObjects(Object[] objs) {
		int pages = 0;
		for (int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualCanvas || objs[i] instanceof VisualCanvasGroup) pages++;
		// A mix of frames and objects goes to the ordinary paste; objects with no current frame
		// are not pasted at all.
		if (pages > 0 && pages == objs.length)
			insert(getCanvas(), false, objs);
		else if (getCanvas() != null)
			super.pasteObjects(objs);
	}

	protected void pasteAudioEntry(AudioEntry e) {
		addAudioEntry(e, null);
	}

	/** A selected frame or group is duplicated as a whole, right after itself. */
	protected boolean duplicateSelection(boolean offset) {
		Object lead = docEditor.getSelectionModel().getLeadingSelection();
		// A selected object is duplicated by ApplicationFrame as usual.
		if (!(lead instanceof VisualCanvas || lead instanceof VisualCanvasGroup)) return super.duplicateSelection(offset);
		// The clone goes right after lead; offset has no effect on frames.
		insert((TreeNode) lead, false, new Object[] { ((VectorSelectableNode) lead).clone() });
		return true;
	}

	/** Pastes the clipboard's objects into each selected frame, as one undo step. */
	void pasteMultiple() throws Exception {
		Vector frames = new Vector();
		Object[] sel = docEditor.getSelectionModel().getSelection();
		for (int i = 0; i < sel.length; i++)
			if (sel[i] instanceof TreeNode) collect((TreeNode) sel[i], frames);
		// Pasting into a single frame is left to the ordinary paste.
		if (frames.size() < 2) throw new IllegalStateException("Fewer than two frames are selected.");
		// The in-process copy takes precedence over the system clipboard.
		Object obj = ClipboardManager.javaObjects;
		if (obj == null) obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
		Object[] a = obj instanceof Vector ? ((Vector) obj).toArray() : new Object[] { obj };
		for (int i = 0; i < a.length; i++)
			if (!(a[i] instanceof VisualMember)) throw new IllegalArgumentException("Only objects can go into several frames.");
		for (int k = 0; k < frames.size(); k++) {
			Object[] copies = new Object[a.length];
			for (int i = 0; i < a.length; i++) {
				// Each frame gets its own clones, unlocked.
				copies[i] = ((VisualMember) a[i]).clone();
				((VisualMember) copies[i]).setLocked(false);
			}
			AddAction add = new AddAction(docEditor, (VisualCanvas) frames.get(k), copies, false, 1);
			// Only the first add is not transparent; the adds after it are marked transparent.
			add.setTransparent(k > 0);
			actionManager.perform(add);
		}
	}

	/** The ordinary paste into the current frame. */
	void normalPaste() {
		// Deferred to a later event, so the paste runs after the current event has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				paste();
			}
		});
	}

	/** Selects the objects of the current frame that are of the same kinds as the selected ones. */
	void selectSimilar() {
		VisualCanvas c = getCanvas();
		Object[] sel = getSelectionModel().getSelection();
		Vector v = new Vector();
		// c is taken as non-null: selectSimilar is enabled only while a frame is shown.
		for (int k = 0; k < c.getRealChildCount(); k++)
			for (int i = 0; i < sel.length; i++)
				if (c.getChildAt(k).getClass() == sel[i].getClass()) {
					v.add(c.getChildAt(k));
					// The break adds each child once, however many selected objects match it.
					break;
				}
		if (v.size() > 0) getSelectionModel().setSelection(v.toArray());
	}

	/** Crops every frame to the area between the outermost guides of the current frame. */
	void cropToGuides() {
		VisualCanvas c = getCanvas();
		double[] x = c.getGuides().getPositions(true), y = c.getGuides().getPositions(false);
		Arrays.sort(x);
		Arrays.sort(y);
		// With fewer than two guides on an axis, that axis keeps the whole page; guides outside
		// are clamped, so -10, 40 and 400 on a 320-wide page give 0 to 320.
		double x0 = x.length > 1 ? Math.max(0, x[0]) : 0, x1 = x.length > 1 ? Math.min(c.getWidth(), x[x.length - 1]) : c.getWidth();
		double y0 = y.length > 1 ? Math.max(0, y[0]) : 0, y1 = y.length > 1 ? Math.min(c.getHeight(), y[y.length - 1]) : c.getHeight();
		// Refused when neither axis has two guides, or the area is under one unit wide or high.
		if ((x.length < 2 && y.length < 2) || x1 - x0 < 1 || y1 - y0 < 1) {
			MessageDialog.showErrorDialog(this, strings.get("CropNoGuides"));
			return;
		}
		try {
			// Every frame is cropped by the current frame's guides.
			actionManager.perform(new CropAction(docEditor, getCanvases(), new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0)));
		} catch (LockedException e) {
			Editor.raiseLocked(this, e);
		}
	}

	/** Crops frames to r: their contents and guides move by -r.x, -r.y and the pages take r's size. */
	static class CropAction extends Action {
		final Rectangle2D r;
		final MeasuredDimension2D[] sizes;

		CropAction(DocumentEditor d, VisualCanvas[] c, Rectangle2D r) throws LockedException {
			super(d, c);
			this.r = r;
			sizes = new MeasuredDimension2D[c.length];
		}

		protected void doWork() {
			// Doing shifts contents by -r.x, -r.y; undoing shifts them back by the same amount.
			move(-1);
		}

		protected void undoWork() {
			move(1);
		}

		private void move(int s) {
			Object[] o = getChangedObjects();
			for (int i = 0; i < o.length; i++) {
				VisualCanvas c = (VisualCanvas) o[i];
				c.transformContents(AffineTransform.getTranslateInstance(s * r.getX(), s * r.getY()));
				Guides g = c.getGuides();
				double[] gx = g.getPositions(true), gy = g.getPositions(false);
				// The guides are moved along with the contents so they stay over the same places.
				g.clear();
				for (int k = 0; k < gx.length; k++)
					g.add(true, gx[k] + s * r.getX());
				for (int k = 0; k < gy.length; k++)
					g.add(false, gy[k] + s * r.getY());
				if (s < 0) {
					// Each page's old size is saved on doing and restored on undoing, so an undo
					// needs a prior do.
					sizes[i] = c.getDimension2D();
					c.setDimensions2D(new MeasuredDimension2D(r.getWidth(), r.getHeight(), 0));
				} else
					c.setDimensions2D(sizes[i]);
				// Thumbnails show the old size and contents, so they are dropped.
				c.clearThumbnails();
			}
		}
	}

	/** A new group after the current frame holding one blank frame, or (groupSelection) a group of the selected frames. */
	void createNewGroup(boolean groupSelection) {
		try {
			if (groupSelection)
				actionManager.perform(new VisualCanvasGroupAction(docEditor));
			else {
				VisualCanvasGroup g = new VisualCanvasGroup(false);
				g.setName(strings.get("NewGroupName"));
				g.add(newFrame(0));
				insert(getCanvas(), false, new Object[] { g });
			}
		} catch (LockedException e) {
			Editor.raiseLocked(this, e);
		}
	}

	void ungroup() {
		Object lead = docEditor.getSelectionModel().getLeadingSelection();
		if (lead instanceof VisualCanvasGroup) try {
			actionManager.perform(new UngroupAction(docEditor, (VisualCanvasGroup) lead));
		} catch (LockedException e) {
			Editor.raiseLocked(this, e);
		}
	}

	/** Puts a group's frames in the group's place and takes the group away. */
	static class UngroupAction extends Action {
		final VisualCanvasGroup g;
		VectorSelectableNode parent;
		int index;
		Object[] children;

		UngroupAction(DocumentEditor d, VisualCanvasGroup g) throws LockedException {
			super(d, new Object[] { g });
			this.g = g;
		}

		protected void doWork() {
			DefaultTreeModel m = getTreeModel();
			parent = (VectorSelectableNode) g.getParent();
			index = parent.getIndex(g);
			// The children are recorded on each do, for undo to put them back in order.
			children = g.getChildArray();
			TreePosition.removeNodeFromParent(m, g);
			for (int i = 0; i < children.length; i++)
				new TreePosition(parent, index + i).insertNode((MutableTreeNode) children[i], m, false);
			setSelectionAfterAction(children);
		}

		protected void undoWork() {
			DefaultTreeModel m = getTreeModel();
			for (int i = 0; i < children.length; i++) {
				TreePosition.removeNodeFromParent(m, (MutableTreeNode) children[i]);
				// Undo reverses doing: the children go back into g first, then g returns to its
				// old place.
				g.add((MutableTreeNode) children[i]);
			}
			new TreePosition(parent, index).insertNode(g, m, false);
		}
	}

	// audio

	/** Adds a sound file (f null: the user picks one), named name (null: its file name). */
	void addAudioFile(File f, String name) {
		if (f == null) f = MiscIO.openFileDialog(null, this, AudioUtilities.getFilenameFilter(), strings.get("SupportedAudioFiles"));
		// Cancelling the file dialog adds nothing.
		if (f == null) return;
		AudioEntry e = AudioUtilities.createAudioEntry(f, name == null ? MiscIO.getFileNameWithoutSuffix(f) : name);
		// A file that gives no audio entry is refused with an exception naming it.
		if (e == null) throw new UnsupportedFileException(strings.get("UnsupportedError1") + f.getName());
		addAudioEntry(e, null);
	}

	/** Adds a sound at the end of track (null: the animation's first track, made if there is none). */
	void addAudioEntry(AudioEntry e, AudioTrack track) {
		VectorSelectableNode r = docEditor.root;
		// Only the root's direct children are searched, and the first track found wins.
		for (int i = 0; track == null && i < r.getRealChildCount(); i++)
			if (r.getChildAt(i) instanceof AudioTrack) track = (AudioTrack) r.getChildAt(i);
		try {
			if (track == null) {
				track = new AudioTrack();
				// A new track gets the sound at time 0 and is added whole, so one undo removes
				// both.
				track.addAudioEntry(e, 0);
				actionManager.perform(new AddAction(docEditor, r, new Object[] { track }, false, 0));
			} else {
				// The sound starts where the track now ends.
				e.setStartTime(track.getDuration());
				actionManager.perform(new AddAction(docEditor, track, new Object[] { e }, false, 0));
			}
		} catch (LockedException x) {
			Editor.raiseLocked(this, x);
		}
	}

	// chroma key and capture

	/** Asks for the colour that snapshots make transparent, or whether to turn it off. */
	void setProjectChromakey() {
		VectorSelectableNode r = docEditor.root;
		Object k = r.getValue(CHROMAKEY);
		// With a key set, the user is first asked; answer 0 turns it off, any other goes on to the
		// colour chooser.
		if (k != null && MessageDialog.showQuestionDialog(this, strings.get("ChromakeyOffQuestion"), 0) == 0)
			r.setValue(CHROMAKEY, null, true);
		else {
			Color c = JColorChooser.showDialog(this, strings.get("action.doChromakeying"),
					k == null ? Color.green : new Color(((Number) k).intValue()));
			// Cancelling the chooser changes nothing and records no change.
			if (c == null) return;
			// The int holds alpha as well, but snapshot compares only the red, green and blue
			// bytes.
			r.setValue(CHROMAKEY, new Integer(c.getRGB()), true);
		}
		changed(r);
	}

	/** True while the window shows the camera instead of the frame. */
	public boolean isCaptureMode() {
		return capture != null;
	}

	/** Starts or stops the camera; while on, Snapshot adds its picture as a new frame. */
	void setCaptureMode(boolean b) {
		// Asking for the mode already on does nothing.
		if (b == (capture != null)) return;
		if (b) {
			VisualCanvas c = getCanvas();
			Dimension d = c == null ? new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT) : new Dimension(c.getWidth(), c.getHeight());
			QTVideoCapture q = null;
			String error;
			try {
				q = new QTVideoCapture(this, d);
				error = q.getSetupError(d);
			} catch (Throwable t) {
				error = t.toString();
			}
			if (error != null) {
				// The menu item has already toggled itself, so its check is cleared again.
				captureItem.setSelected(false);
				MessageDialog.showErrorDialog(this, error);
				return;
			}
			capture = q;
			final JComponent live = new JComponent() {
				protected void paintComponent(Graphics g) {
					// capture is read on each paint, since it can be cleared while a repaint is
					// still pending.
					BufferedImage i = capture == null ? null : capture.getPlaythroughImage();
					if (i == null) return;
					// Scaled to fit and centred: a 640x480 image in a 320x320 area gives s = 0.5,
					// drawn 320x240 at y 40.
					double s = Math.min(getWidth() / (double) i.getWidth(), getHeight() / (double) i.getHeight());
					int w = (int) (i.getWidth() * s), h = (int) (i.getHeight() * s);
					g.drawImage(i, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
				}
			};
			q.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					live.repaint();
				}
			});
			JButton snap = new JButton(strings.get("Snapshot"));
			snap.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					snapshot();
				}
			});
			JPanel south = new JPanel();
			south.add(q.getControls());
			south.add(snap);
			// The capture panel is emptied and refilled each time the camera starts.
			capturePanel.removeAll();
			capturePanel.add(live, BorderLayout.CENTER);
			capturePanel.add(south, BorderLayout.SOUTH);
		} else {
			// Only reached while capture is set, by the check at the start.
			capture.dispose();
			capture = null;
		}
		captureItem.setSelected(b);
		editingPanel.stateChanged(null);
		updateMenus();
	}

	/** Adds the camera's picture as a frame after the current one, without the chroma-key colour. */
	void snapshot() {
		BufferedImage img = capture.getSnapshotImage();
		if (img == null) return;
		Object k = docEditor.root.getValue(CHROMAKEY);
		if (k != null) {
			int key = ((Number) k).intValue();
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++) {
					int p = img.getRGB(x, y);
					// The distance is the sum of the three channel differences, 0 to 765; key
					// 0x00FF00 and pixel (20, 230, 30) give 20 + 25 + 30 = 75.
					int d = Math.abs((p >> 16 & 255) - (key >> 16 & 255)) + Math.abs((p >> 8 & 255) - (key >> 8 & 255))
							+ Math.abs((p & 255) - (key & 255));
					// Pixels closer than 90 to the key become 0, fully transparent.
					if (d < 90) img.setRGB(x, y, 0);
				}
		}
		insert(getCanvas(), false, new Object[] { frameOf(new VisualMember[] { new VisualImage(img) }, true, 0) });
	}

	// publishing

	/** The frame drawn at w x h. */
	static BufferedImage render(VisualCanvas c, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// Scaled from the page's size to w by h; at the page's own size the scale is 1.
		g.scale(w / (double) c.getWidth(), h / (double) c.getHeight());
		c.paint(g, true);
		g.dispose();
		return img;
	}

	/** Publishes the frames as web pages, one per frame, to a folder or over FTP. */
	void publish(final boolean ftp) {
		// The frames are taken here, before the publishing thread starts.
		final VisualCanvas[] c = getCanvases();
		new Thread() {
			public void run() {
				AbstractHTMLWriter w;
				try {
					w = ftp ? (AbstractHTMLWriter) new FTPHTMLWriter(FRWindow.this) : new FileHTMLWriter(FRWindow.this);
				} catch (UserCancelledException e) {
					// Cancelling while the writer is made publishes nothing.
					return;
				}
				if (!w.isWriting()) return;
				HTMLExporter[] pages = new HTMLExporter[c.length];
				for (int i = 0; i < c.length; i++)
					pages[i] = new FramePage(c, i);
				FeedbackMonitor pm = showFeedbackMonitor(getOpenDocumentName(), strings.get("PublishingTitle"));
				try {
					w.write(pages, pm);
					if (!w.getNonFatalErrors().isEmpty())
						MessageDialog.showWarningDialog(FRWindow.this, w.getNonFatalErrors().toString(), null);
				} catch (UserCancelledException e) {
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pm.finish();
				}
			}
		}.start();
	}

	/** One frame as a web page: its picture and links to the previous and next pages. */
	static class FramePage implements HTMLExporter {
		final VisualCanvas[] frames;
		final int i;

		FramePage(VisualCanvas[] frames, int i) {
			this.frames = frames;
			this.i = i;
		}

		public String getTitle() {
			return frames[i].getName();
		}

		static String page(int i) {
			// The first page is index.html, page i otherwise is page(i+1).html: index 1 gives
			// page2.html, so there is never a page1.html.
			return i == 0 ? "index.html" : "page" + (i + 1) + ".html";
		}

		public void exportHTML(BufferedWriter out, String prefix, ResourceManager rm, StringBuffer style, Object extra)
				throws Exception {
			final VisualCanvas c = frames[i];
			// The returned name can differ from the one asked for, so it is the one written into
			// the tag.
			String name = rm.addUniqueResource("frame" + (i + 1) + ".png", new ResourceWriter() {
				public void outputResource(OutputStream o) throws IOException {
					ImageIO.write(render(c, c.getWidth(), c.getHeight()), "png", o);
				}

				public boolean isComparable() {
					return true;
				}
			});
			out.write("<img src=\"" + prefix + name + "\" width=\"" + c.getWidth() + "\" height=\"" + c.getHeight() + "\"><br>\n");
			// The first page has no back link and the last no forward link.
			if (i > 0) out.write("<a href=\"" + page(i - 1) + "\">&lt;</a>\n");
			if (i + 1 < frames.length) out.write("<a href=\"" + page(i + 1) + "\">&gt;</a>\n");
		}
	}

	/** Closes the window, first offering to save unsaved changes. */
	void close() {
		if (docEditor.isDirty()) {
			int a = MessageDialog.showQuestionDialog(this, strings.get("SaveChangesQuestion", getOpenDocumentName()), 1);
			// Answer 0 cancels the close; 2 saves first, and a save that fails or returns false
			// cancels too; any other answer drops the changes.
			if (a == 0) return;
			try {
				if (a == 2 && !docEditor.save()) return;
			} catch (Exception e) {
				return;
			}
		}
		// The camera is stopped and the file lock released before the window goes away.
		setCaptureMode(false);
		docEditor.setFileLocking(null, false);
		dispose();
	}

	private static void onEventThread(Runnable r) {
		// Already on the event thread it runs at once, since invokeAndWait from that thread
		// throws.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// Failures, including one thrown inside r, come back as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/** The animation of a window, kept in a .fra file. */
	static class FRDocumentEditor extends FileDocumentEditor implements VisualDocumentEditor {
		final VisualTreeAnimation root;
		VisualCanvasPanel vcp;

		FRDocumentEditor(FRWindow w, String name, VisualTreeAnimation root) {
			super(w, name, Tech4Learning.FR_FILE);
			this.root = root;
		}

		/** The animation, marked with this program's name and version for proofCreator. */
		protected XMLSerializable getDocument() {
			// Set on every save, so the file names the version that wrote it last.
			root.setValue("creator", "Frames " + Frames.versionString, true);
			return root;
		}

		public VisualCanvasPanel getVisualCanvasPanel() {
			return vcp;
		}
	}

	/** Stands in for the canvas while the animation has no frame; files dropped here are added. */
	static class EmptyAnimationPanel extends JPanel {
		final FRWindow window;
		boolean draggingOver;

		EmptyAnimationPanel(final FRWindow window) {
			this.window = window;
			JPanel p = new JPanel(new GridLayout(0, 1, 5, 5));
			p.add(new JLabel(strings.get("EmptyPanelText")));
			p.add(new JButton(window.actions.addFrameBlank));
			p.add(new JButton(window.actions.addFrameFile));
			JButton open = new JButton(strings.get("action.openAnimation"));
			open.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					new OpenFileThread(window).start();
				}
			});
			p.add(open);
			add(p);
			new DropTarget(this, new EmptyPanelDropListener(this));
		}

		void setDraggingOver(boolean b) {
			draggingOver = b;
			repaint();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (!draggingOver) return;
			g.setColor(SystemColor.textHighlight);
			((Graphics2D) g).setStroke(new BasicStroke(4));
			g.drawRect(2, 2, getWidth() - 5, getHeight() - 5);
		}
	}

	/** The opacity of the selected objects, as a slider. */
	static class OpacityEditor extends TransparencyEditor {
		final JSlider slider = new JSlider(0, 100, 100);
		final JPanel panel = new JPanel(new BorderLayout());
		boolean loading;

		OpacityEditor(FRWindow w) {
			super(w.getSelectionModelDelegate(), w.getDocumentManager());
			panel.add(new JLabel(strings.get("OpacityLabel")), BorderLayout.WEST);
			panel.add(slider);
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Setting the slider while loading, and dragging, change nothing; only a
					// released slider sets the transparency.
					if (!loading && !slider.getValueIsAdjusting()) setTransparency(slider.getValue() / 100f, null);
				}
			});
		}

		public boolean shouldShow() {
			// Hidden with nothing selected, unlike Editor.shouldShow, which passes an empty
			// selection.
			return getSelectionModel().getSelection().length > 0 && super.shouldShow();
		}

		public JPanel getPanel() {
			return panel;
		}

		public void updatePanel() {
			// loading keeps the slider's own change event from writing the value back to the
			// objects.
			loading = true;
			// Transparency 0 to 1 maps to 0 to 100 on the slider: 0.456 shows 46.
			slider.setValue(Math.round(getTransparency() * 100));
			loading = false;
		}
	}

	/** Quarter turns and a rotation by degrees for the selected objects, in the Object menu. */
	static class RotationEditor extends RotatableEditor {
		RotationEditor(FRWindow w) {
			super(w);
		}

		public boolean shouldShow() {
			return getSelectionModel().getSelection().length > 0 && super.shouldShow();
		}

		public void updateObjectMenu(JMenu menu) {
			final String[] k = { "RotateClockwise", "RotateCounterClockwise", "RotateBy" };
			for (int i = 0; i < k.length; i++) {
				// A final copy of i for the listener to read.
				final int n = i;
				JMenuItem m = new JMenuItem(strings.get(k[i]));
				m.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (n == 0)
							rotateClockwise();
						else if (n == 1)
							rotateCounterClockwise();
						else
							rotate(strings.get(k[2]));
					}
				});
				menu.add(m);
			}
		}
	}
}
