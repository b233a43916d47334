package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Static helpers for geometry, painting visual objects, Swing panels and raw image cache files.
 */
public class MiscAWT{

	/**
	 * Returns an integer rectangle for r: with outward the smallest one that encloses it,
	 * otherwise the one with rounded edges.
	 */
	public static Rectangle round(Rectangle2D r,boolean outward){
		double x1 = r.getMinX(),y1 = r.getMinY(),x2 = r.getMaxX(),y2 = r.getMaxY();
		// Outward floors the minimum and ceils the maximum: x from 0.5 to 2.2 gives x 0, width 3,
		// but rounding gives x 1, width 1.
		int x = (int)(outward ? Math.floor(x1) : Math.round(x1));
		int y = (int)(outward ? Math.floor(y1) : Math.round(y1));
		int w = (int)(outward ? Math.ceil(x2) : Math.round(x2))-x;
		int h = (int)(outward ? Math.ceil(y2) : Math.round(y2))-y;
		return new Rectangle(x,y,w,h);
	}

	/** Returns the union of the bounds of the objects (visual components or shapes) on their canvas. */
	public static Rectangle2D getBounds(Object[] objs){
		Rectangle2D r = null;
		for(int i=0; i<objs.length; i++){
			Rectangle2D b;
			if(objs[i] instanceof VisualComponent){
				// Component bounds are in the parent's space, so the ancestors' transforms bring
				// them onto the canvas.
				b = parentTransform(objs[i]).createTransformedShape(((VisualComponent)objs[i]).getBounds()).getBounds2D();
			}
			else if(objs[i] instanceof Shape) b = ((Shape)objs[i]).getBounds2D();
			else continue;
			// r starts as the first bounds found; objects of neither kind are skipped.
			if(r==null) r = b;
			else r.add(b);
		}
		// With no usable object the result is an empty rectangle at the origin, never null.
		return r==null ? new Rectangle2D.Double() : r;
	}

	/** Returns the bounds of s under t (none when null), stored in dest when dest is given. */
	public static Rectangle2D getBounds(Shape s,AffineTransform t,Rectangle2D dest){
		Rectangle2D r = (t==null ? s : t.createTransformedShape(s)).getBounds2D();
		if(dest==null) return r;
		dest.setRect(r);
		return dest;
	}

	/** The transforms of the member ancestors of a visual component, outermost last. */
	private static AffineTransform parentTransform(Object obj){
		AffineTransform t = new AffineTransform();
		Object p = ((VisualComponent)obj).getParent();
		while(p instanceof VisualMember){
			// Each further ancestor goes outside those already gathered, so a point is mapped by
			// the nearest parent first.
			t.preConcatenate(((VisualMember)p).getTransform());
			p = ((VisualMember)p).getParent();
		}
		return t;
	}

	/**
	 * Paints the visual components among objs into a new pooled ARGB image that covers the
	 * canvas rectangle bounds (their own bounds when null, rounded outward), one pixel per canvas
	 * unit. Hidden members are left out unless ignoreVisibility; paintChildren goes to each
	 * component's paint. Hand the image back with ImageUtilities.checkinImage.
	 */
	public static BufferedImage paint(Object[] objs,Rectangle2D bounds,boolean highQuality,boolean ignoreVisibility,boolean paintChildren){
		Rectangle r = round(bounds==null ? getBounds(objs) : bounds,true);
		// At least 1x1, so bounds with no area still yield a one-pixel image.
		BufferedImage bi = ImageUtilities.checkoutImage(Math.max(1,r.width),Math.max(1,r.height),BufferedImage.TYPE_INT_ARGB,true);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(highQuality ? VisualComponent.qualityHints : VisualComponent.previewHints);
		// Moves the rectangle's corner to the image origin.
		AffineTransform base = AffineTransform.getTranslateInstance(-r.x,-r.y);
		for(int i=0; i<objs.length; i++){
			if(!(objs[i] instanceof VisualComponent)) continue;
			if(!ignoreVisibility && objs[i] instanceof VisualMember && !((VisualMember)objs[i]).isVisible()) continue;
			// A fresh copy per object, so one component's ancestors do not pile onto the next.
			AffineTransform t = new AffineTransform(base);
			t.concatenate(parentTransform(objs[i]));
			g.setTransform(t);
			((VisualComponent)objs[i]).paint(g,highQuality,paintChildren);
		}
		g.dispose();
		return bi;
	}

	/**
	 * Moves to in place onto the nearest line through from whose angle is offset plus a whole
	 * number of steps, e.g. steps of PI/4 give horizontal, vertical and diagonal lines.
	 */
	public static void snapPoint(Point2D from,Point2D to,double offset,double step){
		double dx = to.getX()-from.getX(),dy = to.getY()-from.getY();
		// Rounds to the nearest allowed angle: offset 0, step PI/4 and a 30 degree drag give 45
		// degrees.
		double a = offset+step*Math.round((Math.atan2(dy,dx)-offset)/step);
		// d is the signed projection of the drag on that direction, so to lands at the foot of the
		// perpendicular.
		double d = dx*Math.cos(a)+dy*Math.sin(a);
		to.setLocation(from.getX()+d*Math.cos(a),from.getY()+d*Math.sin(a));
	}

	/** Sets the font size of c and, if recursive, of everything inside it. */
	public static void setFontSize(Component c,float size,boolean recursive){
		Font f = c.getFont();
		// A null font is left alone; children are still visited.
		if(f!=null) c.setFont(f.deriveFont(size));
		if(recursive && c instanceof Container){
			Component[] k = ((Container)c).getComponents();
			for(int i=0; i<k.length; i++) setFontSize(k[i],size,true);
		}
	}

	/** Returns the panel background a little darker. */
	public static Color getDarkenedBackgroundColor(){
		Color c = UIManager.getColor("Panel.background");
		// Each channel is scaled to 90 percent with integer division, 238 giving 214; the result
		// is opaque.
		return new Color(c.getRed()*9/10,c.getGreen()*9/10,c.getBlue()*9/10);
	}

	/** Sets the background of c and of every panel inside it. */
	public static void tintPanel(Container c,Color color){
		c.setBackground(color);
		Component[] k = c.getComponents();
		for(int i=0; i<k.length; i++)
			if(k[i] instanceof JPanel) tintPanel((Container)k[i],color);
	}

	/** Writes the image to f as raw data: width, height, then the ARGB pixels row by row. */
	public static void cache(BufferedImage img,File f) throws IOException{
		int w = img.getWidth(),h = img.getHeight();
		int[] row = new int[w];
		// Holds one row or the two header ints, whichever is larger, so width 1 still fits the
		// header.
		ByteBuffer b = ByteBuffer.allocate(4*Math.max(w,2));
		FileOutputStream out = new FileOutputStream(f);
		try{
			FileChannel ch = out.getChannel();
			b.putInt(w).putInt(h).flip();
			write(ch,b);
			for(int y=0; y<h; y++){
				img.getRGB(0,y,w,1,row,0,w);
				b.clear();
				// The int view starts at position 0 after clear, so the row fills the buffer's
				// start; the limit trims it to exactly one row.
				b.asIntBuffer().put(row);
				b.limit(4*w);
				write(ch,b);
			}
		}
		finally{
			out.close();
		}
	}

	/**
	 * FileChannel.write may write fewer bytes than remain, so this loops until the buffer is
	 * drained.
	 */
	private static void write(FileChannel ch,ByteBuffer b) throws IOException{
		while(b.hasRemaining()) ch.write(b);
	}

	/** Reads a file written by cache: width, height, then the pixels. */
	private static int[] read(File f) throws IOException{
		FileInputStream in = new FileInputStream(f);
		try{
			FileChannel ch = in.getChannel();
			ByteBuffer b = ByteBuffer.allocate((int)ch.size());
			while(b.hasRemaining() && ch.read(b)>=0);
			b.flip();
			// Trailing bytes short of a whole int are ignored.
			int[] a = new int[b.remaining()/4];
			b.asIntBuffer().get(a);
			// Requires both header ints and at least width times height pixels; extra ints are
			// tolerated.
			if(a.length<2 || a.length<2+a[0]*a[1]) throw new IOException("Not a complete cache file: "+f);
			return a;
		}
		finally{
			in.close();
		}
	}

	/** Reads the pixels of a cache file, row by row, into dest, whose length is width times height. */
	public static void uncache(File f,int[] dest) throws IOException{
		// Pixels start after the two header ints; dest's length decides how many are copied.
		System.arraycopy(read(f),2,dest,0,dest.length);
	}

	public static BufferedImage uncache(BufferedImage dest,File f,String key) throws IOException{
		return uncache(dest,f,key,true);
	}

	/**
	 * Rebuilds the image of a cache file, into dest when it has the same size, or else into a
	 * pooled ARGB image. With keep and a key, the pixels stay in Closet for a while under the key
	 * and file, so that repeated calls do not read the disk.
	 */
	public static BufferedImage uncache(BufferedImage dest,File f,String key,boolean keep) throws IOException{
		// The absolute path in the key lets one key serve several files.
		String k = key==null ? null : "MiscAWT.uncache "+key+" "+f.getAbsolutePath();
		int[] a = k==null ? null : (int[])Closet.get(k);
		if(a==null) a = read(f);
		// Put back after a hit from Closet as well as after a read.
		if(keep && k!=null) Closet.put(k,a,10000L,false);
		int w = a[0],h = a[1];
		// A missing or mismatched dest is not written; a pooled image is returned instead.
		if(dest==null || dest.getWidth()!=w || dest.getHeight()!=h)
			dest = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);
		// Offset 2 skips the header; scansize w reads the pixels row by row.
		dest.setRGB(0,0,w,h,a,2,w);
		return dest;
	}
}
