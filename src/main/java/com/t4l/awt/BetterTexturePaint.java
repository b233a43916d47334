package com.t4l.awt;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A texture paint that tiles an image from an anchor rectangle; shifting the anchor moves the
 * pattern, as the marching ants of a selection do.
 */
public class BetterTexturePaint extends TexturePaint implements IsTexturePaint{

	public BetterTexturePaint(BufferedImage img,Rectangle2D anchor){
		// The anchor's origin sets where tiling starts and its size sets each tile's size.
		super(img,anchor);
	}
}
