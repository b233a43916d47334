package com.t4l.swing.library;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;
import com.t4l.visual.VisualMember;

import java.awt.BorderLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The media library: a tree of library folders (the shared media folders, the user's folders,
 * the folders added in the preferences) with their pictures, sounds and online items (Internet
 * shortcut ".url" files, given as ExtendedURL). An item is inserted by a double-click or by
 * dragging it out; Browse picks any file.
 */
public abstract class LibraryPanel extends JPanel {
	/** Preference keys: each library is shown while its roaming boolean is true. */
	public static final String KEY_ANIMATIONS = "library.animations", KEY_BUTTONS = "library.buttons",
			KEY_CLIPART = "library.clipart", KEY_PHOTOS = "library.photos", KEY_SOUNDS = "library.sounds",
			KEY_TUTORIAL = "library.tutorial", KEY_ITUNES = "library.itunes", KEY_IPHOTO = "library.iphoto",
			KEY_PICS4LEARNING = "library.pics4learning", KEY_MYDOCUMENTS = "library.mydocuments",
			KEY_MYPICTURES = "library.mypictures";
	/** The family of user folders: KEY_DIRECTORIES + "." + name = path. */
	public static final String KEY_DIRECTORIES = "library.folders";

	/** The shared media folder of each key. */
	static final String[][] MEDIA = { { KEY_ANIMATIONS, "Animations" }, { KEY_BUTTONS, "Buttons" },
			{ KEY_CLIPART, "Clip Art" }, { KEY_PHOTOS, "Photos" }, { KEY_SOUNDS, "Sounds" },
			{ KEY_PICS4LEARNING, "Pics4Learning" } };

	/**
	 * Shared by all panels and by Item.getChildCount. It is built by the first constructor, which
	 * must run before any folder is expanded.
	 */
	static FilenameFilter filter;

	ApplicationFrame owner;
	DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	/**
	 * asksAllowsChildren is true, so files show as leaves and empty folders still show as folders.
	 */
	DefaultTreeModel model = new DefaultTreeModel(root, true);
	JTree tree = new JTree(model);
	/** The preferences the libraries were built from. */
	String state;

	public LibraryPanel(ApplicationFrame owner) {
		super(new BorderLayout());
		this.owner = owner;
		if (filter == null)
			filter = new CombinedFilenameFilter(Tech4Learning.getGraphicImageFileFilter(),
					AudioUtilities.getFilenameFilter(), Messages.getString("LibraryPanel.FileChooser"));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TreePath p = tree.getPathForLocation(e.getX(), e.getY());
				// Only a double-click on a leaf inserts; a double-click on a folder just expands
				// it.
				if (e.getClickCount() == 2 && p != null && p.getLastPathComponent() instanceof Item) {
					Item n = (Item) p.getLastPathComponent();
					if (!n.getAllowsChildren())
						fileSelected(n.name, n.getUserObject(), null);
				}
			}
		});
		tree.setDragEnabled(true);
		tree.setTransferHandler(new TransferHandler() {
			public int getSourceActions(JComponent c) {
				return COPY;
			}

			protected Transferable createTransferable(JComponent c) {
				Object o = tree.getLastSelectedPathComponent();
				// Only plain files can be dragged. Folders and online items return null, which
				// starts no drag.
				if (!(o instanceof Item) || !(((Item) o).getUserObject() instanceof File) || ((Item) o).getAllowsChildren())
					return null;
				// The display name travels through the shared DRAG_HASHTABLE rather than the
				// Transferable.
				VisualMember.DRAG_HASHTABLE.put("name", ((Item) o).name);
				final List files = Collections.singletonList(((Item) o).getUserObject());
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor f) {
						return DataFlavor.javaFileListFlavor.equals(f);
					}

					public Object getTransferData(DataFlavor f) {
						return files;
					}
				};
			}

			protected void exportDone(JComponent c, Transferable t, int action) {
				// Cleared only when the drag ends with nothing done; after a copy the entry stays.
				if (action == NONE)
					VisualMember.DRAG_HASHTABLE.clear();
			}
		});
		JButton browse = new JButton(Messages.getString("LibraryPanel.Browse"));
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					File f = browseForFile();
					// Cancel throws UserCancelledException, so fileSelected is not called.
					fileSelected(getName(f), f, null);
				} catch (UserCancelledException x) {
				}
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		add(browse, BorderLayout.SOUTH);
		buildSpecialFolders();
		// the preferences dialog changes the libraries: rebuild when the window comes back
		owner.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				// Rebuilds only when the shown keys or user folders differ from those the tree was
				// built from.
				if (!getState().equals(state))
					buildSpecialFolders();
			}
		});
	}

	String getState() {
		String[] keys = owner.getMediaLibraryKeys();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; keys != null && i < keys.length; i++)
			sb.append(isShown(keys[i]) ? '1' : '0');
		// One digit per key, then the folder family. Two keys with the first shown and the second
		// hidden give "10" followed by the folder list.
		return sb.append(PreferenceManager.roaming.getFamily(KEY_DIRECTORIES)).toString();
	}

	boolean isShown(String key) {
		return PreferenceManager.roaming.getBoolean(key, owner.getMediaLibraryDefaultState(key));
	}

	/** Rebuilds the list of libraries from the preferences. */
	public void buildSpecialFolders() {
		// reload() is needed because removeAllChildren does not notify the model or the tree.
		root.removeAllChildren();
		model.reload();
		state = getState();
		String[] keys = owner.getMediaLibraryKeys();
		for (int i = 0; keys != null && i < keys.length; i++) {
			File f = isShown(keys[i]) ? getFolder(keys[i]) : null;
			// Libraries that are hidden, have no folder, or whose folder is missing are skipped.
			if (f != null && f.isDirectory())
				addSpecialFolder(createLibraryObject(f));
		}
		Properties dirs = PreferenceManager.roaming.getFamily(KEY_DIRECTORIES);
		// Sorted by preference key, so user folders appear in a stable order regardless of
		// Properties hash order.
		for (Iterator i = new TreeSet(dirs.keySet()).iterator(); i.hasNext();) {
			File f = new File(dirs.getProperty((String) i.next()));
			if (f.isDirectory())
				addSpecialFolder(createLibraryObject(f));
		}
	}

	/** The folder of a library key, or null. */
	File getFolder(String key) {
		// Shared media keys come first; the other keys map to user or application folders.
		for (int i = 0; i < MEDIA.length; i++)
			if (MEDIA[i][0].equals(key))
				return MiscIO.getMediaDirectory(MEDIA[i][1]);
		String home = System.getProperty("user.home"), path = null;
		// The iPhoto and iTunes keys give null when that application is unavailable. The documents
		// and pictures paths may also be null.
		if (key.equals(KEY_MYDOCUMENTS))
			path = MiscIO.mydocuments;
		else if (key.equals(KEY_MYPICTURES))
			path = MiscIO.mypictures;
		else if (key.equals(KEY_IPHOTO) && IPhotoUtilities.isIPhotoAvailable())
			path = home + "/Pictures/iPhoto Library";
		else if (key.equals(KEY_ITUNES) && ITunesUtilities.isITunesAvailable())
			path = home + "/Music/iTunes";
		return path == null ? null : new File(path);
	}

	protected Object createLibraryObject(File folder) {
		return new Item(folder);
	}

	protected void addSpecialFolder(Object library) {
		// Appended after the existing libraries. The cast means createLibraryObject must return an
		// Item unless this method is also overridden.
		model.insertNodeInto((Item) library, root, root.getChildCount());
	}

	/** Called when the user picks item (a File or an ExtendedURL) named name; point may be null. */
	protected abstract void fileSelected(String name, Object item, Point2D point);

	/** Asks for a picture or sound; throws UserCancelledException on cancel. */
	protected File browseForFile() {
		File f = MiscIO.openFileDialog(null, owner, filter, Messages.getString("LibraryPanel.FileChooser"));
		if (f == null)
			throw new UserCancelledException();
		return f;
	}

	/** The name shown for a file: localized by its folder's index.properties, without suffix. */
	static String getName(File f) {
		String n = MiscIO.getLocalizedFilename(f);
		// A name from the folder's index.properties wins. Otherwise folders may get a localized
		// name, and files just drop their suffix.
		if (!n.equals(f.getName()))
			return n;
		if (f.isDirectory()) {
			String l = MiscIO.getLocalizedName(n);
			return l != null ? l : n;
		}
		return MiscIO.getFileNameWithoutSuffix(n);
	}

	/** A folder, file or online item of the tree; folders list their contents when first opened. */
	static class Item extends DefaultMutableTreeNode {
		String name;
		boolean loaded;

		Item(Object item) {
			// Only directories allow children. A File is kept as the user object so getChildCount
			// can list it.
			super(item, item instanceof File && ((File) item).isDirectory());
			// Online items use their toString as the displayed name.
			name = item instanceof File ? getName((File) item) : item.toString();
		}

		public int getChildCount() {
			if (!loaded && getAllowsChildren()) {
				// Set before listing because add() calls getChildCount, which would otherwise list
				// the folder again recursively.
				loaded = true;
				// listFiles gives null on an I/O error; the folder then stays empty and is not
				// retried.
				File[] f = ((File) getUserObject()).listFiles();
				if (f != null) {
					Arrays.sort(f);
					for (int i = 0; i < f.length; i++) {
						Object o = f[i];
						if (f[i].isHidden())
							continue;
						// Shortcut files are read before the filter runs; an unreadable one gives
						// null and is skipped.
						if (f[i].getName().toLowerCase().endsWith(".url"))
							o = readShortcut(f[i]);
						else if (!f[i].isDirectory() && !filter.accept(f[i].getParentFile(), f[i].getName()))
							continue;
						if (o != null)
							add(new Item(o));
					}
				}
			}
			return super.getChildCount();
		}

		public TreeNode getChildAt(int i) {
			// Lists the folder first, so getChildAt works even when it is called before
			// getChildCount.
			getChildCount();
			return super.getChildAt(i);
		}

		public String toString() {
			return name;
		}
	}

	/** The online item of an Internet shortcut file (a "URL=" line), or null. */
	static ExtendedURL readShortcut(File f) {
		try {
			String s = MiscIO.readFile(f).toString();
			// Takes the first "URL=" anywhere in the file.
			int i = s.indexOf("URL=");
			if (i < 0)
				return null;
			int j = s.indexOf('\n', i);
			// With no newline the URL runs to the end of the text. trim() removes a trailing \r
			// from \r\n line ends.
			return new ExtendedURL(new URL(s.substring(i + 4, j < 0 ? s.length() : j).trim()), getName(f));
		} catch (Exception e) {
			// Any failure, such as a read error or a malformed URL, gives null, and the shortcut
			// is skipped.
			return null;
		}
	}
}
