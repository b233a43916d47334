package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * A box of styled text, wrapped to the box width; the box grows down to fit its text. It is edited
 * in place: while editing, processEvent takes the page's keys and mouse. Saved as the values
 * "text", "styles" (the style of each character, as the character 'A' + n) and "style table" (one
 * style a line: family, size, flags 1 bold 2 italic 4 underline, ARGB colour, tab separated).
 */
public class VisualTextBox extends VisualMember {
	private static final long serialVersionUID = 1L;
	/**
	 * Untransformed, antialiased, with fractional metrics: every box is measured the same way at
	 * any zoom.
	 */
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
	private static final Color HIGHLIGHT = new Color(0x99, 0xcc, 0xff, 160);

	private transient boolean editing;
	/** The selection runs from anchor to caret. */
	private transient int anchor, caret;
	private transient String layoutKey;
	private transient Vector lines;

	/** A laid-out line: length characters from start, drawn at x with its top at y. */
	private static class Line {
		TextLayout layout;
		int start, length;
		float x, y;
	}

	/** A box with the text "Text". */
	public VisualTextBox() {
		this("Text", false);
	}

	/** deleteTextWhenEditingBegins marks placeholder text: editing begins with all of it selected. */
	public VisualTextBox(String text, boolean deleteTextWhenEditingBegins) {
		// Text and styles must exist before replace, which reads them; 'A' is the first row of the
		// table.
		setValue("style table", "Arial\t24.0\t0\tff000000", true);
		setValue("text", "", true);
		setValue("styles", "", true);
		// A height of 0 lets the box take the height of its text.
		setBounds(new Rectangle(0, 0, 300, 0));
		StringBuffer st = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
			st.append('A');
		// The selection is empty at 0 here, so the whole text is inserted in style 'A'.
		replace(text, st.toString());
		setValue("delete on edit", deleteTextWhenEditingBegins ? Boolean.TRUE : null, true);
	}

	VisualTextBox(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(tag, resources, pm);
	}

	public String getXMLObjectType() {
		return "text";
	}

	public Object clone() {
		VisualTextBox c = (VisualTextBox) super.clone();
		// A clone starts out not editing.
		c.editing = false;
		return c;
	}

	// text

	public String getText() {
		return (String) getValue("text");
	}

	private String styles() {
		return (String) getValue("styles");
	}

	private String[] table() {
		return getValue("style table").toString().split("\n");
	}

	/** The style index character of character i (clamped), 'A' for an empty text. */
	private char styleChar(int i) {
		String st = styles();
		// Clamping lets i be -1 or past the end; before position 0 the first character's style is
		// used.
		return st.length() == 0 ? 'A' : st.charAt(Math.max(0, Math.min(i, st.length() - 1)));
	}

	private String[] style(int i) {
		// The index character minus 'A' is the row in the table.
		return table()[styleChar(i) - 'A'].split("\t");
	}

	/** The index character of a style, added to the table when new. */
	private char styleIndex(String s) {
		String[] t = table();
		for (int i = 0; i < t.length; i++)
			if (t[i].equals(s))
				return (char) ('A' + i);
		// New styles are appended, so existing index characters keep their meaning.
		setValue("style table", getValue("style table") + "\n" + s, true);
		return (char) ('A' + t.length);
	}

	/** Replaces the selection with s, styled by st, and puts the caret after it. */
	private void replace(String s, String st) {
		// "styles" and "text" stay the same length, one style character for each character.
		int a = Math.min(anchor, caret), b = Math.max(anchor, caret);
		String t = getText(), y = styles();
		setValue("styles", y.substring(0, a) + st + y.substring(b), true);
		setValue("text", t.substring(0, a) + s + t.substring(b), false);
		anchor = caret = a + s.length();
		// Any edit clears the placeholder mark.
		setValue("delete on edit", null, true);
	}

	public void setSelection(int start, int end) {
		anchor = start;
		caret = end;
	}

	/** Deletes the selected text. */
	public void delete() {
		replace("", "");
	}

	/** Replaces the selection with s, keeping its styles. */
	public void insert(AttributedString s) {
		AttributedCharacterIterator it = s.getIterator();
		// Attributes missing from s come from the style of the character before the selection.
		String[] base = style(Math.min(anchor, caret) - 1);
		StringBuffer t = new StringBuffer(), st = new StringBuffer();
		for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
			t.append(c);
			st.append(styleIndex(toStyle(it.getAttributes(), base)));
		}
		replace(t.toString(), st.toString());
	}

	private static String toStyle(Map m, String[] base) {
		Font f = (Font) m.get(TextAttribute.FONT);
		Object family = m.get(TextAttribute.FAMILY), size = m.get(TextAttribute.SIZE), w = m.get(TextAttribute.WEIGHT);
		Object p = m.get(TextAttribute.POSTURE), u = m.get(TextAttribute.UNDERLINE), c = m.get(TextAttribute.FOREGROUND);
		int flags = Integer.parseInt(base[2]);
		// A Font attribute wins over the separate attributes, which win over the base style.
		// Weight 2 (WEIGHT_BOLD) or more is bold; any positive posture is italic.
		boolean bold = f != null ? f.isBold() : w != null ? ((Number) w).floatValue() >= 2 : (flags & 1) != 0;
		boolean italic = f != null ? f.isItalic() : p != null ? ((Number) p).floatValue() > 0 : (flags & 2) != 0;
		// UNDERLINE_ON is 0, so values from 0 up mean underlined. A key present with a null value
		// turns it off.
		boolean under = m.containsKey(TextAttribute.UNDERLINE) ? u != null && ((Number) u).intValue() >= 0 : (flags & 4) != 0;
		// Rows are compared as exact strings, so the size must print as a float, as in "24.0", to
		// match existing rows.
		return join(f != null ? f.getFamily() : family != null ? family.toString() : base[0],
				String.valueOf(f != null ? f.getSize2D() : size != null ? ((Number) size).floatValue() : Float.parseFloat(base[1])),
				String.valueOf((bold ? 1 : 0) | (italic ? 2 : 0) | (under ? 4 : 0)), c instanceof Color ? hex((Color) c) : base[3]);
	}

	private static String join(String a, String b, String c, String d) {
		return a + "\t" + b + "\t" + c + "\t" + d;
	}

	private static Map attributes(String[] s) {
		Hashtable h = new Hashtable();
		int flags = Integer.parseInt(s[2]);
		h.put(TextAttribute.FAMILY, s[0]);
		h.put(TextAttribute.SIZE, new Float(s[1]));
		h.put(TextAttribute.WEIGHT, (flags & 1) != 0 ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);
		h.put(TextAttribute.POSTURE, (flags & 2) != 0 ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
		if ((flags & 4) != 0)
			h.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		h.put(TextAttribute.FOREGROUND, color(s[3]));
		return h;
	}

	// formatting (whole text)

	/** Sets field i (0 family, 1 size, 3 colour) of every style. */
	private void format(int field, String v) {
		// The flags are left alone. Rows that become equal stay separate, so index characters keep
		// their meaning.
		String[] t = table();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < t.length; i++) {
			String[] s = t[i].split("\t");
			s[field] = v;
			sb.append(i == 0 ? "" : "\n").append(join(s[0], s[1], s[2], s[3]));
		}
		setValue("style table", sb.toString(), true);
	}

	public void setFontName(String name) {
		format(0, name);
	}

	public void setFontSize(float size) {
		format(1, String.valueOf(size));
	}

	/** The colour of the first character. */
	public Paint getFill() {
		return color(style(0)[3]);
	}

	/** Colours all the text; only a Color is used. */
	public void setFill(Paint p) {
		if (p instanceof Color)
			format(3, hex((Color) p));
	}

	/** 0 left, 1 centred, 2 right. */
	public int getAlignment() {
		return (int) getDouble("alignment", 0);
	}

	public void setAlignment(int a) {
		setValue("alignment", new Integer(a), true);
	}

	public boolean isBackgroundFillActive() {
		return is("background active", false);
	}

	public void setBackgroundFillActive(boolean b) {
		setValue("background active", Boolean.valueOf(b), true);
	}

	public void setBackgroundFill(Paint p) {
		setPaint("background", p);
	}

	/** The width wraps the text; the box is at least this high. */
	public void setBounds(Rectangle r) {
		setRect("bounds", r);
	}

	// editing

	public boolean isEditing() {
		return editing;
	}

	/** Editing begins with the placeholder text of a new box selected, and ends with no selection. */
	public void setEditing(boolean b) {
		// Only when editing starts, not when it is turned on again while already on.
		if (b && !editing && isDeleteTextWhenEditingBegins())
			setSelection(0, getText().length());
		// Collapses the selection to the caret.
		if (!b)
			anchor = caret;
		editing = b;
	}

	public boolean isDeleteTextWhenEditingBegins() {
		return is("delete on edit", false);
	}

	/** A click on the selected box starts editing. */
	public void setFocused(boolean b) {
		setEditing(b);
	}

	/**
	 * Edits with a key or mouse event while editing; p is the mouse location in the parent's
	 * coordinates. Returns whether the event was used. Escape ends editing.
	 */
	public boolean processEvent(AWTEvent e, Point2D p) {
		if (!editing)
			return false;
		int n = getText().length();
		if (e instanceof MouseEvent) {
			int id = e.getID();
			if (id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_DRAGGED)
				return false;
			caret = indexAt(VisualImage.inverse(getTransform()).transform(p, null));
			if (id == MouseEvent.MOUSE_PRESSED && !((MouseEvent) e).isShiftDown())
				anchor = caret;
			return true;
		}
		if (!(e instanceof KeyEvent) || ((KeyEvent) e).isControlDown() || ((KeyEvent) e).isMetaDown())
			return false;
		KeyEvent k = (KeyEvent) e;
		// Return is taken as a newline.
		char c = k.getKeyChar() == '\r' ? '\n' : k.getKeyChar();
		if (k.getID() == KeyEvent.KEY_TYPED) {
			// Control characters other than newline and tab, and DEL, are ignored, but the event
			// still counts as used. Typed text takes the style of the character before the
			// selection.
			if (c >= 32 && c != 127 || c == '\n' || c == '\t')
				replace(String.valueOf(c), String.valueOf(styleChar(Math.min(anchor, caret) - 1)));
			return true;
		}
		// Key releases also count as used, so the page does not act on them.
		if (k.getID() != KeyEvent.KEY_PRESSED)
			return true;
		int code = k.getKeyCode(), a = Math.min(anchor, caret), z = Math.max(anchor, caret);
		if (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_DELETE) {
			// With no selection, Backspace selects the character before and Delete the one after,
			// clamped at the ends of the text.
			if (a == z)
				setSelection(code == KeyEvent.VK_DELETE ? a : Math.max(0, a - 1), code == KeyEvent.VK_DELETE ? Math.min(n, z + 1) : z);
			delete();
		} else if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) {
			// With Shift the anchor stays, so the selection extends.
			caret = code == KeyEvent.VK_HOME ? 0 : code == KeyEvent.VK_END ? n : Math.max(0, Math.min(n, caret + (code == KeyEvent.VK_LEFT ? -1 : 1)));
			if (!k.isShiftDown())
				anchor = caret;
		} else if (code == KeyEvent.VK_ESCAPE)
			setEditing(false);
		return true;
	}

	// layout and painting

	private AttributedString attributed(int from, int to) {
		String st = styles();
		String[] t = table();
		AttributedString as = new AttributedString(getText().substring(from, to));
		for (int i = from, j; i < to; i = j) {
			// Each run of equal style characters gets one set of attributes.
			for (j = i; j < to && st.charAt(j) == st.charAt(i);)
				j++;
			as.addAttributes(attributes(t[st.charAt(i) - 'A'].split("\t")), i - from, j - from);
		}
		return as;
	}

	/** The lines of the text wrapped to the box width, laid out again only after a change. */
	private Vector layout() {
		String text = getText();
		float width = (float) Math.max(1, getRect("bounds").getWidth());
		int align = (int) getDouble("alignment", 0);
		// Everything the layout depends on; any change to it lays the text out again.
		String key = text + '\0' + styles() + '\0' + getValue("style table") + '\0' + width + ' ' + align;
		if (key.equals(layoutKey))
			return lines;
		Vector v = new Vector();
		float y = 0;
		// One paragraph for each newline. An empty paragraph, including one after a final newline,
		// is a single line laid out from a space in the style at that point, so it still has
		// height.
		for (int p = 0, e;; p = e + 1) {
			e = text.indexOf('\n', p);
			if (e < 0)
				e = text.length();
			// LineBreakMeasurer needs at least one character, so an empty paragraph has none.
			LineBreakMeasurer m = e == p ? null : new LineBreakMeasurer(attributed(p, e).getIterator(), FRC);
			do {
				Line l = new Line();
				l.start = p + (m == null ? 0 : m.getPosition());
				l.layout = m == null ? new TextLayout(" ", new Font(attributes(style(p))), FRC) : m.nextLayout(width);
				l.length = m == null ? 0 : p + m.getPosition() - l.start;
				// align / 2 takes 0, half or all of the free width: a 100-wide line centred in a
				// box 300 wide gets x = 100.
				l.x = (width - (l.length == 0 ? 0 : l.layout.getVisibleAdvance())) * align / 2;
				l.y = y;
				// Lines stack by ascent plus descent plus leading.
				y += l.layout.getAscent() + l.layout.getDescent() + l.layout.getLeading();
				v.add(l);
			} while (m != null && m.getPosition() < e - p);
			if (e == text.length())
				break;
		}
		layoutKey = key;
		return lines = v;
	}

	/** The bounds, made high enough for the text. */
	protected Shape getLocalShape() {
		Rectangle2D b = getRect("bounds");
		Line l = (Line) layout().lastElement();
		// The bottom of the last line, without its leading. There is always at least one line.
		double h = l.y + l.layout.getAscent() + l.layout.getDescent();
		return new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), Math.max(b.getHeight(), h));
	}

	/** The line showing character i: the last one starting at or before it. */
	private Line lineOf(int i) {
		Vector v = layout();
		Line l = (Line) v.get(0);
		// A position at a wrap belongs to the later line.
		for (int j = 1; j < v.size() && ((Line) v.get(j)).start <= i; j++)
			l = (Line) v.get(j);
		return l;
	}

	/** The caret position nearest to p, in the box's own coordinates. */
	private int indexAt(Point2D p) {
		Rectangle2D b = getRect("bounds");
		double y = p.getY() - b.getY();
		Vector v = layout();
		Line l = (Line) v.get(0);
		for (int j = 1; j < v.size() && ((Line) v.get(j)).y <= y; j++)
			l = (Line) v.get(j);
		// The point is taken relative to the line's baseline. The index is clamped to the line's
		// length, so a click past the end of a wrapped line stays on that line.
		int i = l.layout.hitTestChar((float) (p.getX() - b.getX() - l.x), (float) (y - l.y - l.layout.getAscent())).getInsertionIndex();
		return l.start + Math.min(l.length, i);
	}

	protected void paintContent(Graphics2D g, AffineTransform t, boolean highQuality) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.transform(t);
		Rectangle2D b = (Rectangle2D) getLocalShape();
		Paint bg = getPaint("background");
		if (isBackgroundFillActive() && bg != null) {
			g2.setPaint(bg);
			g2.fill(b);
		}
		if (editing) {
			g2.setColor(Color.gray);
			g2.draw(b);
		}
		g2.translate(b.getX(), b.getY());
		int a = Math.min(anchor, caret), z = Math.max(anchor, caret);
		Vector v = layout();
		for (int i = 0; i < v.size(); i++) {
			Line l = (Line) v.get(i);
			float base = l.y + l.layout.getAscent();
			// Only lines that overlap the selection are highlighted, each within its own range.
			if (editing && a < z && z > l.start && a < l.start + l.length) {
				g2.setColor(HIGHLIGHT);
				g2.fill(AffineTransform.getTranslateInstance(l.x, base).createTransformedShape(
						l.layout.getLogicalHighlightShape(Math.max(0, a - l.start), Math.min(l.length, z - l.start))));
			}
			if (l.length > 0)
				l.layout.draw(g2, l.x, base);
			// The caret is drawn on the line lineOf gives, so a caret at a wrap shows at the start
			// of the next line.
			if (editing && a == z && lineOf(caret) == l) {
				g2.setColor(Color.black);
				// The first caret shape is the strong caret.
				g2.draw(AffineTransform.getTranslateInstance(l.x, base).createTransformedShape(l.layout.getCaretShapes(caret - l.start)[0]));
			}
		}
		g2.dispose();
	}
}
