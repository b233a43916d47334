/*
 * Paints an image tiled over an anchor rectangle and keeps the image on disk so the in-memory copy
 * can be dropped. Each instance holds two temp files: orgFile, a PNG or a copy of the source, and
 * cacheFile, written by MiscAWT.cache. cacheFile is read back by getSourceArray for
 * CachingPaintContext and by getImage to restore the image. Serialization writes only the file
 * references, the size and the anchor, so the files must still exist when an instance is read
 * back.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

public class CachingTexturePaint implements java.awt.Paint,IsTexturePaint,java.io.Serializable{

	transient File cacheFile;
	transient File orgFile;
	transient String orgName = "pattern.png";
	transient int imageW,imageH;
	transient java.awt.geom.Rectangle2D anchor;
	transient BufferedImage txtr;

	/**
	 * Writes the image to a PNG temp file, then builds cacheFile without releasing the image.
	 * Checked exceptions are wrapped in RuntimeException; runtime ones pass through unchanged.
	 */
	public CachingTexturePaint(BufferedImage txtr,Rectangle2D anchor){
		if(txtr == null) throw new NullPointerException();
		imageW = txtr.getWidth();
		imageH = txtr.getHeight();
		this.txtr = txtr;
		if(anchor == null){
			this.anchor = new Rectangle2D.Double(0,0,txtr.getWidth(),txtr.getHeight());
		}
		else{
			this.anchor = (Rectangle2D) anchor.clone();
		}
		try{
			// write the texture out to a temp file
			orgFile = FileManager.createTempFile(null,"image","png",true);
			ImageUtilities.writeImage(txtr,orgFile,"png",null);
		}
		catch(Exception e){
			if(e instanceof RuntimeException) throw ((RuntimeException)e);
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}
		cache(false);
	}

	/**
	 * Returns the texture as a row-major int array of imageW*imageH pixels, looked up in Closet
	 * under a key built from orgFile's path; on a miss, a new array is filled from cacheFile.
	 */
	protected int[] getSourceArray(){
		String key = "CachingTexturePaint int[] "+orgFile.getAbsolutePath();
		int[] array = (int[])Closet.get(key);
		if(array == null){
			array = Closet.getIntArray(imageH*imageW);
			try{
				MiscAWT.uncache(cacheFile,array);
			}
			catch(IOException ex){
				ErrorManager.println(ex);
				throw new RuntimeException(ex.getMessage());
			}
		}
		Closet.put(key,array,6000L,false);
		return array;
	}

	public CachingTexturePaint(java.awt.TexturePaint txtrPaint){
		this(txtrPaint.getImage(),txtrPaint.getAnchorRect());
	}

	/**
	 * Shares the other paint's image, files and anchor object, but the field initialiser gives the
	 * copy a new id. Its contexts are therefore kept apart in createContext, while equals still
	 * treats both paints as equal.
	 */
	public CachingTexturePaint(CachingTexturePaint paint){
		this.txtr = paint.txtr;
		this.cacheFile = paint.cacheFile;
		this.orgFile = paint.orgFile;
		this.orgName = paint.orgName;
		this.anchor = paint.anchor;
		this.imageW = paint.imageW;
		this.imageH = paint.imageH;
	}

	public CachingTexturePaint(File file,java.awt.geom.Rectangle2D anchor){
		setName(file.getName());
		String path = file.getAbsolutePath();
		String tempdir = System.getProperty("java.io.tmpdir");
		// A path that does not contain the temp directory path is copied to a new temp file; one
		// that does is used in place.
		if(path.indexOf(tempdir)==-1){
			try{
				orgFile = FileManager.createTempFile(null,MiscIO.getFileNameWithoutSuffix(file.getName()),MiscIO.getSuffix(file),true);
				MiscIO.copyFile(file,orgFile);
			}
			catch(java.io.IOException ex){
				throw new RuntimeException(ex.getMessage());
			}
		}
		else{
			orgFile = file;
		}
		try{
			BufferedImage bi = ImageUtilities.getBufferedImage(file);
			if(bi == null){
				com.t4l.visual.VisualMember[] m = com.t4l.visual.VisualMember.createVisualMember(file,null);
				bi = MiscAWT.paint(m,null,false,false,true);
				for(int z=0; z<m.length; z++) m[z].cache();
			}
			txtr = bi;
			imageW = txtr.getWidth();
			imageH = txtr.getHeight();
			if(anchor == null){
				this.anchor = new Rectangle2D.Float(0,0,bi.getWidth(),bi.getHeight());
			}
			else {
				this.anchor = (Rectangle2D)anchor.clone();
			}
		}
		catch(Exception e){
			if(e instanceof RuntimeException) throw ((RuntimeException)e);
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}
		// Unlike the image constructor, this releases the loaded image once cacheFile is written.
		cache();
	}

	public java.io.File getFile(){
		// When no orgFile is held, the image is written to a new PNG temp file and the paint takes
		// that file's name.
		if(orgFile == null){
			try{
				orgFile = com.t4l.io.FileManager.createTempFile(null,"pattern","png",true);
				setName(orgFile.getName());
				com.t4l.image.ImageUtilities.writeImage(getImage(),orgFile,"png",null);
			}
			catch(java.io.IOException ex){
				throw new RuntimeException(ex.getMessage());
			}
		}
		return orgFile;
	}

	public String getName(){
		return orgName;
	}

	public void setName(String name){
		orgName = name;
	}

	public String toString(){
		return "CachingTexturePaint[ id="+id+" orgFile="+orgFile.getAbsolutePath()+" anchor="+getAnchorRect()+"]";
	}

	public void cache(){
		cache(true);
	}

	protected void cache(boolean dispose){
		try{
			if(txtr!=null){
				// cacheFile is written only on the first call; later calls only release the image
				// when asked.
				if(cacheFile == null){
					cacheFile = FileManager.createTempFile(null,"cvc","img",true);
					MiscAWT.cache(txtr,cacheFile);
				}
				if(dispose){
					ImageUtilities.checkinImage(txtr);
					txtr = null;
				}
			}
		}
		catch(java.io.IOException ex){
			ErrorManager.println(ex);
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void uncache(){}

	/**
	 * Restores the image from cacheFile, falling back to a generic image read if MiscAWT.uncache
	 * throws. A null result prints the file's state and throws NullPointerException.
	 */
	protected void uncacheImage(){
		if(txtr==null){
			BufferedImage bi;
			try{
				bi = MiscAWT.uncache(null,cacheFile,null,false);
			}
			catch(Exception ex){
				ErrorManager.printOnce(ex);
				bi = ImageUtilities.getBufferedImage(cacheFile);
			}
			if(bi == null){
				System.err.println("cacheFile = "+cacheFile);
				System.err.println("exists = "+cacheFile.exists());
				System.err.println("length = "+cacheFile.length());
				throw new NullPointerException();
			}
			txtr = bi;
		}
	}

	public PaintContext createContext(ColorModel cm,Rectangle r, Rectangle2D r2d,AffineTransform at,RenderingHints rh){
		if(txtr==null) uncache();
		// Antialiasing is on when no hint is given; any value other than VALUE_ANTIALIAS_ON,
		// including DEFAULT, turns it off.
		Object hint = (rh!=null) ? rh.get(RenderingHints.KEY_ANTIALIASING) : null;
		boolean antialias = hint==null ? true : hint.equals(RenderingHints.VALUE_ANTIALIAS_ON);
		// The key combines orgFile, the transform's text form, the antialias flag and this paint's
		// id, so a context is reused only for the same paint, transform and flag.
		String key = "CachingTexturePaintContext "+orgFile.getAbsolutePath()+" "+at+" "+antialias+" "+id;
		PaintContext pc = (PaintContext)Closet.get(key);
		if(pc==null) pc = new CachingPaintContext(this,at,antialias);
		Closet.put(key,pc,30000L,false);
		return pc;
	}

	public int getTransparency(){return Transparency.TRANSLUCENT;}

	/**
	 * Returns a clone, so callers cannot change the anchor that the contexts compare against.
	 */
	public Rectangle2D getAnchorRect(){
		return (Rectangle2D) anchor.clone();
	}

	static int idCtr = -1;
	int id = idCtr--;

	public void setAnchorRect(Rectangle2D rect){
		this.anchor = (Rectangle2D)rect.clone();
	}

	public BufferedImage getImage(){
		if(txtr==null) uncacheImage();
		return txtr;
	}

	public boolean equals(Object obj){
		if(obj==this) return true;
		if(!(obj instanceof CachingTexturePaint)) return false;
		CachingTexturePaint o = (CachingTexturePaint)obj;
		// Two paints are equal when their anchors match and they name the same orgFile; the image
		// and cacheFile are not compared.
		if(!anchor.equals(o.anchor)) return false;
		if(orgFile.equals(o.orgFile)) return true;
		return false;
	}

	public Object clone(){
		return new CachingTexturePaint(this);
	}

	private void writeObject(java.io.ObjectOutputStream out)
		throws java.io.IOException{
		// The field order here must match readObject; the image itself is not written.
		out.writeObject(cacheFile);
		out.writeObject(orgFile);
		out.writeUTF(orgName);
		out.writeInt(imageW);
		out.writeInt(imageH);
		out.writeDouble(anchor.getX()); out.writeDouble(anchor.getY());
		out.writeDouble(anchor.getWidth()); out.writeDouble(anchor.getHeight());
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,ClassNotFoundException{
		cacheFile = (File) in.readObject();
		orgFile = (File) in.readObject();
		orgName = in.readUTF();
		imageW = in.readInt();
		imageH = in.readInt();
		double x = in.readDouble(); double y = in.readDouble(); double w = in.readDouble(); double h = in.readDouble();
		anchor = new Rectangle2D.Double(x,y,w,h);
		// Field initialisers do not run when reading, so the paint takes its own id here.
		id = idCtr--;
	}

}
