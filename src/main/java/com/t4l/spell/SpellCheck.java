package com.t4l.spell;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualTextBox;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A plain spell checker over the system word list (/usr/share/dict/words), loaded once by
 * initialize(). Without that list isActive() is false and the spell-check items stay disabled.
 */
public class SpellCheck {
	static final String WORD_LIST = "/usr/share/dict/words";
	static HashSet words;
	static final ResourceBundle strings = ResourceBundle.getBundle("com.t4l.spell.resources.messages");

	final DocumentManager docManager;
	/** Words the user chose to ignore everywhere ("Ignore All"). */
	final HashSet ignored = new HashSet();

	public SpellCheck(DocumentManager docManager) {
		this.docManager = docManager;
	}

	/** Loads the word list; called once at start-up. */
	public static void initialize() {
		File f = new File(WORD_LIST);
		// With no readable list, words stays null and the checker inactive.
		if (!f.canRead()) return;
		HashSet set = new HashSet();
		try {
			// Read as UTF-8, one word per line; blank lines are skipped and spaces trimmed.
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			try {
				for (String s = r.readLine(); s != null; s = r.readLine())
					if (s.trim().length() > 0) set.add(s.trim());
			} finally {
				r.close();
			}
		} catch (Exception e) {
			ErrorManager.println(e);
			return;
		}
		// Assigned only after the whole list is read, so a read error never leaves a partial set
		// in use.
		words = set;
	}

	public static boolean isActive() {
		return words != null;
	}

	/** A word is known as listed, in lower case (sentence starts, capitals) or, capitalised, as a name. */
	static boolean isKnown(String w) {
		String lower = w.toLowerCase();
		// For example, "The" matches "the" and "PARIS" matches "Paris". w must not be empty, and
		// words must be loaded.
		return words.contains(w) || words.contains(lower) || (Character.isUpperCase(w.charAt(0))
				&& words.contains(Character.toUpperCase(lower.charAt(0)) + lower.substring(1)));
	}

	/** Known words one edit (delete, swap, change or insert of a letter) away from w, at most 10. */
	static String[] suggest(String w) {
		String s = w.toLowerCase();
		boolean cap = Character.isUpperCase(w.charAt(0));
		Vector v = new Vector();
		// i runs through the length itself so letters can also be inserted at the end.
		for (int i = 0; i <= s.length(); i++) {
			String a = s.substring(0, i), b = s.substring(i);
			// Delete the letter at i.
			if (b.length() > 0) addKnown(v, a + b.substring(1), cap);
			// Swap the letters at i and i+1.
			if (b.length() > 1) addKnown(v, a + b.charAt(1) + b.charAt(0) + b.substring(2), cap);
			for (char c = 'a'; c <= 'z'; c++) {
				// Replace the letter at i; the next line inserts c before it.
				if (b.length() > 0) addKnown(v, a + c + b.substring(1), cap);
				addKnown(v, a + c + b, cap);
			}
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	private static void addKnown(Vector v, String s, boolean cap) {
		// Stops at 10 suggestions; an empty candidate, from deleting the only letter, is skipped.
		if (s.length() == 0 || v.size() >= 10) return;
		// Suggestions for a capitalised word are capitalised; others are tried as typed and, when
		// unknown, capitalised as names.
		if (cap || !isKnown(s)) s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
		if (isKnown(s) && !v.contains(s)) v.add(s);
	}

	/**
	 * Asks about every unknown word of t in turn; the changes chosen are made as one undoable
	 * action of the selected document.
	 */
	public void check(final VisualTextBox t) {
		final DocumentEditor doc = docManager.getSelectedDocumentEditor();
		if (doc == null || !isActive()) return;
		Frame owner = doc.getRootFrame();
		String text = t.getText();
		Vector edits = new Vector();
		int i = 0, n = text.length();
		boolean asked = false;
		while (i < n) {
			if (!Character.isLetter(text.charAt(i))) {
				i++;
				continue;
			}
			int start = i;
			// A word is a run of letters, joined by an apostrophe (' or ’) only when a letter
			// follows it.
			while (i < n && (Character.isLetter(text.charAt(i))
					|| (i + 1 < n && "'\u2019".indexOf(text.charAt(i)) >= 0 && Character.isLetter(text.charAt(i + 1)))))
				i++;
			String w = text.substring(start, i);
			// The curly apostrophe is looked up as ', but ignored words are kept as typed.
			if (isKnown(w.replace('\u2019', '\'')) || ignored.contains(w)) continue;
			asked = true;
			String r = ask(owner, w);
			// Stop ends the questions, but changes chosen so far are still made.
			if (r == null) break;
			// The text is not changed while asking, so start stays an offset into the original
			// text.
			if (!r.equals(w)) edits.add(new Object[] { new Integer(start), w, r });
		}
		if (edits.isEmpty()) {
			// When words were asked about but all left as they were, no message is shown.
			if (!asked) JOptionPane.showMessageDialog(owner, strings.getString("NoErrors"), strings.getString("Title"),
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		final Object[][] e = (Object[][]) edits.toArray(new Object[edits.size()][]);
		try {
			doc.getActionManager().perform(new Action(doc, new Object[] { t }) {
				protected void doWork() {
					// Doing puts new words in place of old ones; undoing swaps the columns back.
					replace(t, e, 1, 2);
				}

				protected void undoWork() {
					replace(t, e, 2, 1);
				}
			});
		} catch (LockedException ex) {
			Editor.raiseLocked(owner, ex);
		}
	}

	/**
	 * Puts column to of every edit {start in the original text, old word, new word} in place of
	 * column from, which the text now holds; from the end, so earlier positions stay valid.
	 */
	static void replace(VisualTextBox t, Object[][] e, int from, int to) {
		int[] pos = new int[e.length];
		int shift = 0;
		for (int i = 0; i < e.length; i++) {
			// With from=1 the text holds the old words and offsets are the original ones; with
			// from=2 each earlier edit shifts later ones by new minus old length, e.g. "teh" to
			// "then" at 0 moves a word at 10 to 11.
			pos[i] = ((Integer) e[i][0]).intValue() + shift;
			shift += ((String) e[i][from]).length() - ((String) e[i][1]).length();
		}
		for (int i = e.length - 1; i >= 0; i--) {
			t.setSelection(pos[i], pos[i] + ((String) e[i][from]).length());
			t.delete();
			// An empty replacement only deletes.
			if (((String) e[i][to]).length() > 0) t.insert(new AttributedString((String) e[i][to]));
		}
	}

	/** Asks about one unknown word: returns its replacement, w itself to leave it, or null to stop. */
	String ask(Frame owner, String w) {
		String[] s = suggest(w);
		// The field starts with the first suggestion, or with the word itself when there is none.
		final JTextField field = new JTextField(s.length > 0 ? s[0] : w, 20);
		final JList list = new JList(s);
		list.setVisibleRowCount(6);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (list.getSelectedValue() != null) field.setText((String) list.getSelectedValue());
			}
		});
		Object[] message = { strings.getString("NotFound") + " \"" + w + "\"", field, new JScrollPane(list) };
		String[] options = { strings.getString("Change"), strings.getString("Ignore"), strings.getString("IgnoreAll"),
				strings.getString("Stop") };
		int r = JOptionPane.showOptionDialog(owner, message, strings.getString("Title"), JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// The field text may equal w, in which case check records no edit.
		if (r == 0) return field.getText();
		if (r == 2) ignored.add(w);
		// Stop, or closing the dialog (-1), returns null and ends the check.
		return r == 1 || r == 2 ? w : null;
	}
}
