package com.t4l.vb;

import com.obberex.AttributeSequence;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

public class VBText extends VBFrameComponent implements Serializable, TreeNode {
    private static final long serialVersionUID = -957195739775490737L;
    public static Font currentFont = new Font("Default", Font.PLAIN, 14);
    public static float currentSize = 24;
    public static int currentStyle = Font.PLAIN;
    public static Paint currentForeground = Color.black;
    public static Paint currentBackground = null;
    public static AffineTransform currentTransform = new AffineTransform();
    public static char[] separator = { '\r', '\n' };
    Rectangle onScreen = new Rectangle(0, 0, 100, 100);
    public Color frame = new Color(0, 0, 0, 0), fill = Color.black,
            boxFill = new Color(0, 0, 0, 0), boxFrame = new Color(0, 0, 0, 0);
    private float alignment = 0.5f;
    AttributeSequence attributes;
    String text = "";
    public float frameWidth = 0, boxFrameWidth = 0;
    protected static Icon imageIcon;

    /**
     * Convert this to a VisualMember.
     * 
     * @return a VisualMember which is like this VBText.
     */
    public VisualMember convertToVisualMember() {
        VisualTextBox tb = new VisualTextBox();
        tb.setSelection(0, tb.getText().length());
        tb.delete();
        tb.insert(this.getAttributedString());
        tb.setEditing(false);
        tb.setBounds(getBounds());
        tb.setTransform(getTransform(new AffineTransform()));
        // The background fill is only turned on when boxFill is not fully transparent. The default
        // is alpha 0, so by default there is no fill.
        tb.setBackgroundFillActive(boxFill.getAlpha() != 0);
        tb.setName(this.toString());

        if (tb.isBackgroundFillActive()) {
            tb.setBackgroundFill(boxFill);
        }
        // 0 = left, 1 = centered, 2 = right
        if (alignment < 0.3) {
            tb.setAlignment(0);
        } else if (alignment < 0.6) {
            tb.setAlignment(1);
        } else {
            tb.setAlignment(2);
        }
        return tb;

    }

    /**
     * Read the object from an input stream.
     * 
     * @param in a stream from which to read the object.
     * @throws IOException            if there is a problem reading from the stream.
     * @throws ClassNotFoundException if there is a class which could not be found in
     *                                the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // format version, not used
        in.readFloat();
        onScreen = (Rectangle) in.readObject();
        frame = (Color) in.readObject();
        fill = (Color) in.readObject();
        boxFill = (Color) in.readObject();
        boxFrame = (Color) in.readObject();
        alignment = in.readFloat();
        attributes = (AttributeSequence) in.readObject();
        text = (String) in.readObject();
        frameWidth = in.readFloat();
        boxFrameWidth = in.readFloat();
    }

    /**
     * Write this object to a stream.
     * 
     * @param out a stream to which this object should be written.
     * @throws IOException if there is an error writing to the stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The fields below have to match readObject order exactly. The transient layout caches are
        // not written and are rebuilt lazily after a read.
        out.writeFloat(VBAnimation.versionNumber);
        out.writeObject(onScreen);
        out.writeObject(frame);
        out.writeObject(fill);
        out.writeObject(boxFill);
        out.writeObject(boxFrame);
        out.writeFloat(alignment);
        out.writeObject(attributes);
        out.writeObject(text);
        out.writeFloat(frameWidth);
        out.writeFloat(boxFrameWidth);
    }

    public Shape getOutline() {
        return onScreen;
    }

    /**
     * Set the bounds of this VBText.
     * 
     * @param r the new bounds.
     */
    public void setBounds(Rectangle r) {
        onScreen.setBounds(r.x, r.y, r.width, r.height);
        cachedLayouts = null;
    }

    public VBText() {
        attributes = new AttributeSequence(0, VBAnimation.currentInstance.getDefaultFont(), Color.white);
    }

    /**
     * Create a new VBText with the specified text.
     * 
     * @param s the initial text.
     */
    public VBText(String s) {
        this();
        insert(0, s);
        resize();
    }

    /**
     * This widens the box by half each time, starting from 100 by 100, until the total line height
     * is no more than the width. The height is then set to that total plus 8.5, which covers the
     * 4-pixel insets and rounds. Calling setBounds clears the cache, so every pass measures again.
     */
    public void resize() {
        Point p = new Point(onScreen.x, onScreen.y);

        // estimate suitable width.
        int width = 100, height = 100;
        boolean run = true;
        setBounds(new Rectangle(p.x, p.y, width, height));
        while (run) {
            cachedLayouts = null;
            TextLayout[] tl = getLayouts(new FontRenderContext(new AffineTransform(), true, true));
            float f = 0;
            for (int layoutIndex = 0; layoutIndex < tl.length; layoutIndex++) {
                f += (tl[layoutIndex].getAscent() + tl[layoutIndex].getDescent() + tl[layoutIndex].getLeading());
            }

            if (f > width) {
                width *= 1.5;
                // From the first pass on, the origin is set to 0,0, so the position saved in p is
                // only used for the first setBounds.
                setBounds(new Rectangle(0, 0, width, (int) (f + 8.5)));
                run = true;
            } else {
                run = false;
                setBounds(new Rectangle(0, 0, width, (int) (f + 8.5)));
            }

        }

    }

    /**
     * Alter the attributes of this VBText.
     * 
     * @param s new attributes for this VBText.
     */
    public void setAttributes(AttributeSequence s) {
        attributes = s;
        cachedLayouts = null;
    }

    /**
     * Get the attributes of this VBText.
     * 
     * @return the AttributeSequence used by this VBText.
     */
    public AttributeSequence getAttributes() {
        return attributes;
    }

    /**
     * create a new VBText containing the data from another.
     * 
     * @param other a VBText to copy data from.
     */
    public VBText(VBText other) {
        assign(other);
    }

    /**
     * Turn this VBText into an AttributedString.
     * 
     * @return an AttributedString similar to the text and attributes of this VBText.
     */
    public AttributedString getAttributedString() {
        return attributes.createAttributedString(text, 0);
    }

    /**
     * Assign another VBText to this one. Throws a RuntimeException if the
     * component is not a VBText.
     * 
     * @param component the component to assign to this one.
     */
    public void assign(final VBFrameComponent component) {
        if (!(component instanceof VBText)) {
            throw new RuntimeException(
                    "Illegal attempt to assign a " + component.getClass().getName() + " to a VBText.");
        }
        super.assign(component);
        // The fields are copied on the event dispatch thread, which keeps them away from painting
        // that happens while the copy is in progress. The true flag is passed through to
        // VBCurve.runInEventDispatchThread.
        Runnable runnable = new Runnable() {
            public void run() {
                VBText src = (VBText) component;
                alignment = src.alignment;
                // The bounds and attributes get fresh copies, so changing one VBText does not
                // change the other. Colors and text are immutable, so they are shared.
                onScreen = new Rectangle(src.onScreen);
                text = src.text;
                attributes = new AttributeSequence(src.attributes);
                frameWidth = src.frameWidth;
                frame = src.frame;
                fill = src.fill;
                boxFrame = src.boxFrame;
                boxFill = src.boxFill;
                boxFrameWidth = src.boxFrameWidth;

                uniqueID = src.getUniqueID();
                linkID = src.getLinkID();
                if (src.getValue("NAME") != null)
                    setValue("NAME", src.getValue("NAME"));
            }

        };
        VBCurve.runInEventDispatchThread(runnable, true);
    }

    public Icon getIcon() {
        if (imageIcon == null) {
            imageIcon = new ImageIcon(this.getClass().getResource("images/fl_textobject.png"));
        }
        return imageIcon;
    }

    /**
     * clone this VBText.
     * 
     * @return a clone of this VBText.
     */
    public Object clone() {
        return new VBText(this);
    }

    /**
     * replace some characters in this string.
     * 
     * @param who  string to examine.
     * @param evil string to find.
     * @param good string to replace with.
     * @return string for which all occurances of evil have been replaced by good.
     */
    public String replace(String who, String evil, String good) {
        // The search starts again from the beginning after each replacement. If good contains
        // evil, this loop never ends, and an empty evil also loops forever.
        while (who.indexOf(evil) != -1) {
            who = who.substring(0, who.indexOf(evil)) + good
                    + who.substring(who.indexOf(evil) + evil.length());
        }
        return who;
    }

    public int getWidth() {
        return onScreen.width;
    }

    public int getHeight() {
        return onScreen.height;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof VBText)) {
            return false;
        }
        VBText other = (VBText) obj;
        if (!onScreen.equals(other.onScreen)) {
            return false;
        }
        if (!text.equals(other.text)) {
            return false;
        }
        if (!attributes.equals(other.attributes)) {
            return false;
        }
        if (frameWidth != other.frameWidth) {
            return false;
        }
        if ((frame == null) != (other.frame == null)) {
            return false;
        }
        if (frame != null) {
            if (!frame.equals(other.frame)) {
                return false;
            }
        }
        if ((fill == null) != (other.fill == null)) {
            return false;
        }
        if (fill != null) {
            if (!fill.equals(other.fill)) {
                return false;
            }
        }
        if ((boxFrame == null) != (other.boxFrame == null)) {
            return false;
        }
        if (boxFrame != null) {
            if (!boxFrame.equals(other.boxFrame)) {
                return false;
            }
        }
        if ((boxFill == null) != (other.boxFill == null)) {
            return false;
        }
        if (boxFill != null) {
            if (!boxFill.equals(other.boxFill)) {
                return false;
            }
        }
        if (boxFrameWidth != other.boxFrameWidth) {
            return false;
        }
        // Every visible property is compared, but the inherited state set in super.assign is not.
        if (getAlignment() != (other.getAlignment())) {
            return false;
        }
        return true;
    }

    /**
     * Get the alignment of this member. 0 = left, 0.5 = centered, 1 = right
     * justified.
     * 
     * @return the alignment of this member.
     */
    public float getAlignment() {
        return alignment;
    }

    /**
     * Set the alignment of this member. 0 = left, 0.5 = centered, 1 = right
     * justified.
     * 
     * @param f the alignment of this member.
     */
    public void setAlignment(float f) {
        alignment = f;
    }

    /**
     * Assign the attributes of a range of the text to a new font, size, style, and
     * foreground color.
     * 
     * @param start the starting point of the range.
     * @param end   the exclusive ending point of the range.
     * @param font  the font for that range.
     * @param size  the size for text in that range.
     * @param style style information for text in that range.
     * @param fill  the color for that text.
     */
    public void assignAttributes(int start, int end, Font font, float size, int style,
            Color fill) {
        // The current* fields are updated even when start == end, so an empty selection still sets
        // the style for later typing. The cast of currentForeground to Color in insert depends on
        // these fields holding a Color.
        currentSize = size;
        currentStyle = style;
        currentFont = font;
        currentForeground = fill;
        if (start == end)
            return;
        attributes.assign(start, end, font, size, style, fill);
        cachedLayouts = null;
    }

    /**
     * delete a character from the text of this VBText.
     * 
     * @param where the location from which to delete the character.
     */
    public void delete(int where) {
        if (where >= text.length()) {
            where = text.length();
        }
        if (where <= 0)
            return;
        // A backspace: the character before where is removed, so where must be at least 1. Values
        // past the end are clamped, so a large index removes the last character. The attributes
        // after it shift left by one.
        text = text.substring(0, (where - 1)) + text.substring(where, text.length());
        attributes.increment(where, -1);
        cachedLayouts = null;
    }

    public void insert(int where, String s) {
        for (int index = 0; index < s.length(); index++) {
            insert(s.charAt(index), where + index);
        }
    }

    public static boolean isSeparator(char c) {
        for (int index = 0; index < separator.length; index++) {
            if (c == separator[index]) {
                return true;
            }
        }
        return false;
    }

    public void setText(String s) {
        text = s;
        cachedLayouts = null;
    }

    public void insert(char c, int where) {
        /* Add to the text. */
        if (where < text.length()) {
            text = text.substring(0, where) + c + text.substring(where, text.length());
        } else {
            text += c;
        }
        // The attributes are shifted to open a one-character slot at where before the current
        // font, size, style and colour are applied to it. Swapping these two steps would style the
        // wrong character.
        attributes.increment(where, +1);
        // Styling goes through assignAttributes, which also writes the static current* fields.
        // Those fields are shared by every VBText.
        assignAttributes(where, where + 1, currentFont, currentSize, currentStyle,
                (Color) currentForeground);
        cachedLayouts = null;
    }

    public void replace(int start, int finish, char c) {
        delete(start, finish);
        insert(c, start);
    }

    /**
     * Determine if this VBText is empty.
     * 
     * @return true if no text is currently stored in this VBText.
     */
    public boolean isEmpty() {
        if (text.length() == 0)
            return true;
        return false;
    }

    public void delete(int start, int finish) {
        int start0 = Math.min(start, finish);
        int finish0 = Math.max(start, finish);
        start0 = Math.max(start0, 0);
        finish0 = Math.min(finish0, text.length());
        // This must be checked before text is shortened. When the deletion reaches the end,
        // attributes from finish0 onward are dropped before the remaining runs shift by the
        // negative length.
        boolean b = (finish0 == text.length());
        text = text.substring(0, start0) + text.substring(finish0, text.length());
        if (b)
            attributes.drop(finish0);
        // The shift is start0 - finish0, which is zero or negative. Deleting 3..7 moves the
        // attributes at 7 and beyond left by 4.
        attributes.increment(start0, (start0 - finish0));
        cachedLayouts = null;
    }

    public void paintBackground(Graphics2D g) {
        AffineTransform oldTransform = g.getTransform();
        g.setTransform(getTransform(oldTransform));
        Stroke oldS = g.getStroke();
        g.setPaint(boxFill);
        g.fill(onScreen);
        g.setPaint(boxFrame);
        g.setStroke(new BasicStroke(boxFrameWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g.draw(onScreen);
        g.setStroke(oldS);
        g.setTransform(oldTransform);
    }

    public float[] getOffsets(TextLayout[] array) {
        float[] x = new float[array.length];
        for (int index = 0; index < array.length; index++) {
            // The leftover width after the 8-pixel inset is scaled by alignment. For example,
            // width 108, advance 60 and alignment 0.5 give (100 - 60) * 0.5 = 20. Right-to-left
            // lines are always pushed flush right, whatever the alignment.
            x[index] = (onScreen.width - 8) * alignment - array[index].getAdvance() * alignment;
            if (!array[index].isLeftToRight()) {
                x[index] = onScreen.width - 8 - array[index].getAdvance();
            }
        }
        return x;
    }

    public Insets getInsets() {
        return new Insets(4, 4, 4, 4);
    }

    public void paintForeground(Graphics2D g) {
        AffineTransform oldTransform = g.getTransform();
        g.setTransform(getTransform(oldTransform));

        if (text.length() > 0) {

            float x = 0, y = 0;
            Stroke oldS = g.getStroke();
            TextLayout[] array = getLayouts(g);
            float[] xOffsets = getOffsets(array);
            g.setStroke(new BasicStroke(frameWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            for (int index = 0; index < array.length; index++) {
                x = xOffsets[index];
                y += array[index].getAscent();
                // Drawing stops at the first line whose descent would pass the box height. Setting
                // index to array.length ends the loop, so any lines below are not drawn.
                if (y + array[index].getDescent() > onScreen.height) {
                    index = array.length;
                } else {
                    // The outline is taken in the same place the layout is drawn, offset by the
                    // 4-pixel inset, the line's offset x and the running baseline y. That way the
                    // frame stroke lines up with the glyphs.
                    AffineTransform lineTransform = getTextTransform(y);
                    lineTransform.translate(x, 0);
                    Shape shape = (array[index].getOutline(lineTransform));
                    array[index].draw(g, onScreen.x + 4 + x, onScreen.y + 4 + y);
                    if (frame != null) {
                        g.setPaint(frame);
                        g.draw(shape);
                    }
                    y += array[index].getDescent() + array[index].getLeading();
                }
            }
            g.setStroke(oldS);
        }
        g.setTransform(oldTransform);
    }

    public void paint(Graphics graphics, boolean topleft) {
        Graphics2D g = (Graphics2D) graphics;
        AffineTransform oldTransform = g.getTransform();
        if (topleft)
            g.setTransform(AffineTransform.getTranslateInstance(-onScreen.x, -onScreen.y));
        paintBackground(g);
        paintForeground(g);
        g.setTransform(oldTransform);
    }

    AffineTransform textTransform = new AffineTransform();

    public AffineTransform getTextTransform(float extraHeight) {
        if (textTransform == null)
            textTransform = new AffineTransform();
        // One AffineTransform is reused and changed on every call, so each returned value is only
        // good until the next call.
        textTransform.setToTranslation(onScreen.x + 4, onScreen.y + 4 + extraHeight);
        return textTransform;
    }

    public TextLayout[] getLayouts(Graphics2D g) {
        return getLayouts(g.getFontRenderContext());
    }

    transient Vector v = new Vector();
    transient TextLayout cachedLayouts[] = null;
    transient TextLayout emptyLayout[] = null;

    public synchronized TextLayout[] getLayouts(FontRenderContext frc) {
        float completion = 1;
        // completion is fixed at 1, so the substring always spans the whole text; this local text
        // shadows the field for the rest of the method.
        String text = this.text.substring(0, (int) (completion * this.text.length()));
        if (frc == null) {
            return (new TextLayout[0]);
        }
        // Empty text still yields one layout measured from a single space, so callers such as
        // resize() get a nonzero line height instead of zero; this array is built once and reused
        // without regard to width or attributes.
        if (text.length() == 0) {
            if (emptyLayout == null) {
                emptyLayout = new TextLayout[1];
                emptyLayout[0] = new TextLayout(new AttributedString(" ").getIterator(), frc);
            }
            return emptyLayout;
        }
        // The cache is cleared by every mutator and by setBounds, since wrapping depends on both
        // the text and onScreen.width; it is not keyed on frc, so a different render context
        // reuses layouts from the first one.
        if (cachedLayouts != null) {
            return cachedLayouts;
        }
        String temp = text;
        if (v == null) {
            v = new Vector();
        }
        v.clear();
        int b;
        String s;

        // split into lines, each separator replaced by a space
        while (temp.length() > 0) {
            b = -1;
            for (int sepIndex=0; sepIndex<separator.length; sepIndex++){
                int b1=temp.indexOf(separator[sepIndex]);
                // This keeps the separator found furthest into temp, not the nearest one. Text
                // before it, including any earlier separator, stays inside one line.
                if (b1!=-1&&(b==-1||b<b1)){
                    b=b1;
                }
            }
            if (b != -1) {
                s=temp.substring(0, b)+" ";
                v.add(s);
                temp = temp.substring(b + 1);

            } else {
                v.add(temp);
                temp = "";
            }
        }
        String[] lines = new String[v.size()];
        lines = (String[]) v.toArray(lines);
        v.clear();
        int handledText = 0;
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            AttributedCharacterIterator aci = attributes.createAttributedString(lines[lineIndex], handledText)
                    .getIterator();

            LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);
            lbm.setPosition(0);
            while (lbm.getPosition() < lines[lineIndex].length()) {
                // The wrap width leaves 4 pixels of inset on each side, matching getInsets(). It
                // is clamped at 0 so a box narrower than 8 pixels does not pass a negative width.
                TextLayout layout = lbm.nextLayout(Math.max(onScreen.width - 8, 0));
                v.add(layout);
            }
            // Every character of each line is counted, including the trailing space that replaced
            // a separator, so the next line's attributes start at the right text offset.
            handledText += lines[lineIndex].length();
        }
        TextLayout[] t = new TextLayout[v.size()];
        cachedLayouts = (TextLayout[]) v.toArray(t);
        return cachedLayouts;
    }
    /**
     * Get the text inside this VBText.
     * 
     * @return the text in this VBText.
     */
    public String getText() {
        return text;
    }

    /**
     * Get the bounds of this VBText.
     * 
     * @return the bounds of this VBText.
     */
    public Rectangle getBounds() {
        return new Rectangle(onScreen);
    }

    /**
     * Move this VBText.
     * 
     * @param dx distance to move in the x directon.
     * @param dy distance to move in the y direction.
     */
    public void translate(int dx, int dy) {
        super.translate(dx, dy);
        onScreen.translate(dx, dy);
    }

}
