package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.library.LibraryPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In the window's preferences, a library switched off and a folder added are saved in the
 * roaming preferences, and the media library shows them when the window comes back to the front.
 */
public class FRWindowPreferencesTest extends WindowTestBase {

	/** The user's pictures folder, a library that shows when it exists as the window opens. */
	static final File pictures = new File(MiscIO.mypictures);

	/**
	 * The folder must exist before the window opens, or My Pictures is not listed.
	 */
	@BeforeAll
	static void makePictures() throws Exception {
		pictures.mkdirs();
		FRWindowAddFramesTest.png(pictures, "sun.png", 10, 10, 0xffffff00);
	}

	/**
	 * Puts back what the test saves in the roaming preferences, so later tests see My Pictures on
	 * and no added folders.
	 */
	@AfterAll
	static void restorePreferences() {
		// The picture is removed first because delete() on a folder only succeeds when the folder
		// is empty.
		new File(pictures, "sun.png").delete();
		pictures.delete();
		PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_MYPICTURES, true);
		PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
		PreferenceManager.roaming.save();
	}

	/** The first showing dialog holding a component of class c. */
	static JDialog dialog(Class c) throws Exception {
		// Polls for about five seconds, 250 times 20 ms, then fails.
		for (int i = 0; i < 250; i++) {
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j] instanceof JDialog && all[j].isShowing() && find((Container) all[j], c, null) != null) return (JDialog) all[j];
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog with a " + c.getName());
	}

	/** The first component of class c in k, with the label text if that is not null. */
	static Component find(Container k, Class c, String text) {
		for (int i = 0; i < k.getComponentCount(); i++) {
			Component x = k.getComponent(i);
			// Matching on text casts to AbstractButton, so text may be non-null only when c is a
			// button class.
			if (c.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText()))) return x;
			// The search is depth-first, so the first match in component order wins.
			Component f = x instanceof Container ? find((Container) x, c, text) : null;
			if (f != null) return f;
		}
		return null;
	}

	/** The labels of the library tree's top rows. */
	String libraries(final JTree t) throws Exception {
		final StringBuffer sb = new StringBuffer();
		edt(new Step() {
			public void run() {
				for (int i = 0; i < t.getRowCount(); i++)
					if (t.getPathForRow(i).getPathCount() == 2) sb.append(t.getPathForRow(i).getLastPathComponent()).append(';');
			}
		});
		return sb.toString();
	}

	/** Adds folder to the libraries of the preferences dialog prefs through its folder chooser. */
	static void addFolder(final JDialog prefs, final File folder) throws Exception {
		// The click is queued, not waited on, because it opens the chooser that dialog() then
		// polls for.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				FRWindowCaptureTest.button(prefs, Messages.getString("prefsAdd")).doClick();
			}
		});
		final JDialog chooser = dialog(JFileChooser.class);
		edt(new Step() {
			public void run() {
				JFileChooser fc = (JFileChooser) find(chooser, JFileChooser.class, null);
				fc.setSelectedFile(folder);
				fc.approveSelection();
			}
		});
	}

	@Test
	void chosenLibrariesAreSavedAndShown() throws Exception {
		// Each temporary parent lets the folder be named exactly "Clips". That name becomes the
		// library's label and its preference key suffix.
		final File clips = new File(Files.createTempDirectory("prefs").toFile(), "Clips");
		clips.mkdir();
		final FRLibraryPanel lib = (FRLibraryPanel) w.rightTabs.getComponentAt(1);
		final JTree tree = FRWindowLibraryTest.tree(lib);
		edt(new Step() {
			public void run() {
				w.setVisible(true);
			}
		});
		final String mine = pictures.getName();
		// Only My Pictures is listed at the start.
		assertEquals(mine + ";", libraries(tree));

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.item("Preferences").doClick();
			}
		});
		final JDialog prefs = dialog(JCheckBox.class);
		edt(new Step() {
			public void run() {
				JCheckBox box = (JCheckBox) find(prefs, JCheckBox.class, mine);
				assertNotNull(box, mine);
				box.setSelected(false);
			}
		});
		addFolder(prefs, clips);
		edt(new Step() {
			public void run() {
				// OK writes the choices to the roaming preferences that are checked next.
				FRWindowCaptureTest.button(prefs, UIManager.getString("OptionPane.okButtonText")).doClick();
			}
		});

		// The default is true, so a missing key fails as well as a true value.
		assertFalse(PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_MYPICTURES, true));
		assertEquals(clips.getAbsolutePath(), PreferenceManager.roaming.getString(LibraryPanel.KEY_DIRECTORIES + ".Clips", null));
		// the panel rebuilds when the window is active again; Xvfb has no window manager to activate it
		edt(new Step() {
			public void run() {
				w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_ACTIVATED));
			}
		});
		// My Pictures is gone because it was switched off. Clips is listed by its folder name.
		assertEquals("Clips;", libraries(tree));

		// opened again, the dialog shows what was saved
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.item("Preferences").doClick();
			}
		});
		final JDialog again = dialog(JCheckBox.class);
		edt(new Step() {
			public void run() {
				assertFalse(((JCheckBox) find(again, JCheckBox.class, mine)).isSelected());
				assertEquals("[Clips]", ((JList) find(again, JList.class, null)).getModel().toString());
				FRWindowCaptureTest.button(again, UIManager.getString("OptionPane.cancelButtonText")).doClick();
			}
		});

		// a second folder of the same name is kept beside the first
		final File other = new File(Files.createTempDirectory("prefs").toFile(), "Clips");
		other.mkdir();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.item("Preferences").doClick();
			}
		});
		// The third dialog is the one that adds the second Clips folder.
		final JDialog third = dialog(JCheckBox.class);
		addFolder(third, other);
		edt(new Step() {
			public void run() {
				assertEquals(2, ((JList) find(third, JList.class, null)).getModel().getSize());
				FRWindowCaptureTest.button(third, UIManager.getString("OptionPane.okButtonText")).doClick();
			}
		});
		assertEquals(clips.getAbsolutePath(), PreferenceManager.roaming.getString(LibraryPanel.KEY_DIRECTORIES + ".Clips", null));
		// The second folder of the same name is stored under "Clips 2", and the first key keeps
		// its path.
		assertEquals(other.getAbsolutePath(), PreferenceManager.roaming.getString(LibraryPanel.KEY_DIRECTORIES + ".Clips 2", null));
	}
}
