package com.t4l.awt;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
Color reducer class to collapse color buffer to a smaller size.
To use, add colors from an image and then call reduceTo() to reduce to smaller colors (obviously) and then call getIndexColorModel to get the IndexColorModel that represents the colors in image that was added.
*/
public class ColorReducer{

	/**
	 * Set only when addColors is called with check true and finds a pixel whose alpha is below
	 * 255; it is never cleared.
	 */
	boolean alphaComponentsFound = false;

	/**
	Returns true if an alpha component was found in the image that was added.
	*/
	public boolean containsAlphaComponent(){
		return alphaComponentsFound;
	}

	private ColorTree root;

	/**
	Constructs a <code>ColorReducer</code> object holding no colors (except for a ColorTree object for holding them that was created in the process of creating the ColorReducer object).
	*/
	public ColorReducer(){
		root = new ColorTree();
	}

	/**
	Constructs a <code>ColorReducer</code> object and adds the image as if calling addImage(img) immediately after construction.
	@exception Exception a warning about pixel grabbing that occurred.
	*/
	public ColorReducer(Image img) throws Exception{
		addImage(img);
	}

	/**
	Constructs a <code>ColorReducer</code> object using notable <code>ColorTree</code> object and then adds the image as if calling addImage(img).
	@exception Exception a warning about pixel grabbing that occurred.
	*/
	public ColorReducer(Image img,ColorTree root) throws Exception{
		this.root = root;
		addImage(img);
	}

	/**
	Constructs a <code>ColorReducer</code> object using notable <code>ColorTree</code> object.
	@exception Exception a warning about pixel grabbing that occurred (this shouldn't happen)
	*/
	public ColorReducer(ColorTree root) throws Exception{
		this.root = root;
	}

	/**
	Constructs a <code>ColorReducer</code> object and adds the array of colors as if calling addColors(colors,currentColor,check)
	@see #addColors
	*/
	public ColorReducer(int[] colors,int currentColor, boolean check){
		addColors(colors,currentColor,check);
	}

	/**
	Constructs a <code>ColorReducer</code> object and adds the colors from the index color model.
	*/
	public ColorReducer(IndexColorModel colorModel){
		// Only the red, green and blue parts of each map entry are added; the alpha of the model
		// is ignored.
		for(int a=0; a < colorModel.getMapSize(); a++)
			addColor(colorModel.getRed(a), colorModel.getGreen(a), colorModel.getBlue(a));
	}


	/**
	Add the colors found in the given image to the color (index) model.
	@exception IOException if the pixels could not be grabbed from the image.
	*/
	public void addImage(Image img) throws Exception{
		// Root is created lazily, because the image constructors call this method before any tree
		// exists.
		if (root == null)
			root = new ColorTree();
		long then = System.currentTimeMillis();
		if(img instanceof BufferedImage){
			BufferedImage bi = (BufferedImage)img;
			int t = bi.getType();
			// Integer-packed images are read straight from their data buffer, which avoids a pixel
			// grab; for TYPE_INT_RGB, alpha is not checked because its top byte has no meaning.
			if(t==BufferedImage.TYPE_INT_ARGB || t==BufferedImage.TYPE_INT_RGB){
				DataBufferInt dbi = (java.awt.image.DataBufferInt) bi.getRaster().getDataBuffer();
				int[] array = dbi.getData();
				then = System.currentTimeMillis();
				this.addColors(array,array.length,t==BufferedImage.TYPE_INT_ARGB);
				return;
			}
		}
		// Other image types are grabbed as default-model ARGB pixels, so alpha is always checked
		// for them.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
		String errmsg = null;
		try {
			if (!pg.grabPixels())
			errmsg = "can't grab pixels from image";
		} catch (InterruptedException e) {
			errmsg = "interrupted grabbing pixels from image";
		}
		// Check for an error while grabbing the pixel data
		if (errmsg != null) {
			throw new IOException(errmsg + " (" + getClass().getName() + ")");
		}

		// Get the width and height of the grabbed image
		int theWidth = pg.getWidth();
		int theHeight = pg.getHeight();
		// GEt the pixels from the pixel grabber
		int[] argbPixels = (int[])pg.getPixels();
		// Exactly width times height pixels are read from the grabbed array.
		addColors(argbPixels, theWidth * theHeight, true);
	}

	/**
	Add the array of colors to the color (index) model.
	@param colors the color array
	@param currentColor defines how many values within the array should be examined
	*/
	public void addColors(Color[] colors, int currentColor){
		for(int a=0; a < currentColor; a++)
			addColor(colors[a].getRed(), colors[a].getGreen(), colors[a].getBlue());
	}

	/**
	Add the array of colors to the color (index) model.
	@param argbPixels the pixels to get color information from
	@param numPixels defines how many values within the array should be examined
	*/
	public void addColors(int[] argbPixels, int numPixels,boolean check){
		if (root == null)
			root = new ColorTree();
		for(int a=0; a < numPixels; a++){
			// Red, green and blue are extracted with masks, for example 0x80FF4020 gives 255, 64,
			// 32; the alpha of each pixel is used only for the flag and never goes into the tree.
			int red = (argbPixels[a] & 0x00FF0000) / 65536;
			int green = (argbPixels[a] & 0x0000FF00) / 256;
			int blue = (argbPixels[a] & 0x000000FF) / 1;
			int alpha = (argbPixels[a] & 0xFF000000) >>> 24;
			if(alpha < 255 && check) alphaComponentsFound = true;
			root.addColor(red, green, blue);
		}
	}

	/**
	Add the color (given the red, green, and blue components) to the color (index) model.
	@param red a value between 0 and 255, defining the red component of the color
	@param green a value between 0 and 255, defining the green component of the color
	@param blue a value between 0 and 255, defining the blue component of the color
	*/
	public void addColor(int red, int green, int blue){
		if (root == null)
			root = new ColorTree();
		root.addColor(red, green, blue);
	}

	/**
	Reduce the number of colors to numColors.
	@param numColors repuested maximum count of colors to be left after reduction is complete.
	*/
	public void reduceTo(int numColors){
		// Fails with NullPointerException when no constructor or add call has created a tree yet.
		root.reduceTo(numColors);
	}

	/**
	Returns the number of colors within this color (index) model.
	*/
	public int getColorCount(){
		return root.size();
	}


	/**
	Create an IndexColorModel object from this ColorReducer, representing that actual colors (r,g,b) with internal numbers
	@param includeTransparentIndex hint as to whether to create an opaque or transparent index color model.
	@see java.awt.image.IndexColorModel
	*/
	public IndexColorModel getIndexColorModel(boolean includeTransparentIndex){
		return root.getIndexColorModel(includeTransparentIndex);
	}

	/**
	Returns an array of colors used for this color (index) model.
	*/
	public Color[] getColors(){
		return root.getColors();
	}
}
