package com.obberex;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Vector;

/**
 * The styles of a text as runs: each run starts at a character index and holds a font (with its
 * size and style) and a colour up to the next run; the first run also covers what lies before it
 * and the last one everything after.
 */
public class AttributeSequence implements Serializable {
	private static final long serialVersionUID = 1L;

	static class Run implements Serializable {
		private static final long serialVersionUID = 1L;
		int start;
		Font font;
		Color color;

		Run(int start, Font font, Color color) {
			this.start = start;
			this.font = font;
			this.color = color;
		}

		boolean looksLike(Run r) {
			// Compares style only, never start; the colour may be null, the font may not.
			return font.equals(r.font) && (color == null ? r.color == null : color.equals(r.color));
		}
	}

	/** The runs, by start. */
	Vector runs = new Vector();

	public AttributeSequence(int start, Font font, Color color) {
		runs.add(new Run(start, font, color));
	}

	public AttributeSequence(AttributeSequence s) {
		for (int i = 0; i < s.runs.size(); i++) {
			Run r = s.run(i);
			runs.add(new Run(r.start, r.font, r.color));
		}
	}

	Run run(int i) {
		return (Run) runs.get(i);
	}

	/** The run in effect at the index. */
	Run at(int index) {
		// Run 0 applies even before its own start, so an index below every start still gets run 0.
		Run r = run(0);
		for (int i = 1; i < runs.size() && run(i).start <= index; i++)
			r = run(i);
		return r;
	}

	/** The text styled as the characters from offset on in the whole text. */
	public AttributedString createAttributedString(String text, int offset) {
		AttributedString s = new AttributedString(text);
		for (int i = 0; i < runs.size(); i++) {
			// Run 0 always covers from 0 of this text, and each later run is moved back by offset.
			// Example: runs at 0 and 10, offset 4, text length 8: run 0 covers [0,6), run 1 [6,8).
			int a = i == 0 ? 0 : Math.max(run(i).start - offset, 0);
			int b = i + 1 < runs.size() ? Math.min(run(i + 1).start - offset, text.length()) : text.length();
			// A run lying wholly before offset or past the text end gives b <= a and is skipped.
			if (b > a) {
				s.addAttribute(TextAttribute.FONT, run(i).font, a, b);
				if (run(i).color != null)
					s.addAttribute(TextAttribute.FOREGROUND, run(i).color, a, b);
			}
		}
		return s;
	}

	/** Gives [start, end) the font at that size and style, and the colour. */
	public void assign(int start, int end, Font font, float size, int style, Color color) {
		// Read before the removal below, so the style in effect at end resumes at end.
		Run after = at(end);
		int k = 0;
		for (int i = runs.size() - 1; i >= 0; i--) {
			// The range is inclusive at both ends; a run at end is removed and remade from after.
			if (run(i).start >= start && run(i).start <= end)
				runs.remove(i);
		}
		while (k < runs.size() && run(k).start < start)
			k++;
		// k is the first run starting at or after start, so both inserts keep the runs ordered by
		// start.
		runs.add(k, new Run(start, font.deriveFont(style, size), color));
		runs.add(k + 1, new Run(end, after.font, after.color));
		tidy();
	}

	/**
	 * Moves the runs at or after where by delta: a positive delta opens a gap at where, a negative
	 * one closes [where, where - delta).
	 */
	public void increment(int where, int delta) {
		for (int i = 0; i < runs.size(); i++) {
			if (run(i).start >= where)
				run(i).start = Math.max(where, run(i).start + delta);
		}
		tidy();
	}

	/** Removes the runs that start at or after the index (the first run stays). */
	public void drop(int from) {
		// Stops at 1, so run 0 remains even when from is 0.
		for (int i = runs.size() - 1; i > 0; i--) {
			if (run(i).start >= from)
				runs.remove(i);
		}
	}

	/** Removes runs left empty by a later one at the same start, and runs that repeat the one before. */
	void tidy() {
		// Walks backwards so a removal never shifts a run not yet visited; of runs sharing a
		// start, the later one is kept.
		for (int i = runs.size() - 1; i > 0; i--) {
			if (run(i - 1).start >= run(i).start)
				runs.remove(i - 1);
			else if (run(i - 1).looksLike(run(i)))
				runs.remove(i);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AttributeSequence))
			return false;
		AttributeSequence s = (AttributeSequence) obj;
		if (s.runs.size() != runs.size())
			return false;
		for (int i = 0; i < runs.size(); i++) {
			if (run(i).start != s.run(i).start || !run(i).looksLike(s.run(i)))
				return false;
		}
		return true;
	}
}
