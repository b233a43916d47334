package com.t4l.raster.paint;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;

/**
 * Finds the region a magic wand selects: the pixels 4-connected to a seed whose colour is close
 * to the seed's.
 */
public class FloodFiller{

	public FloodFiller(){
	}

	/**
	 * Returns a pooled TYPE_INT_ARGB mask of img's size: black inside the region around (x,y),
	 * white outside. A pixel joins when no channel, alpha included, differs from the seed by more
	 * than tolerance squared times 255 (0.5 allows 63), so low tolerances are finely graded.
	 */
	public BufferedImage makeMask(BufferedImage img,int x,int y,float tolerance){
		int w = img.getWidth(),h = img.getHeight();
		int[] src = img.getRGB(0,0,w,h,null,0,w);
		int[] mask = Closet.getIntArray(w*h);
		// Each pixel is pushed at most once, so w*h entries always suffice.
		int[] stack = Closet.getIntArray(w*h);
		java.util.Arrays.fill(mask,0xffffffff);
		// Tolerance 1 gives 255, which lets every connected pixel join.
		int limit = (int)(tolerance*tolerance*255);
		// A seed outside the image leaves the mask all white.
		if(x>=0 && y>=0 && x<w && y<h){
			int seed = src[y*w+x],n = 0;
			stack[n++] = y*w+x;
			mask[y*w+x] = 0xff000000;
			while(n>0){
				int i = stack[--n],px = i%w;
				// Left, right, up and down; each pixel is marked as it is pushed, so once at most.
				for(int d=0; d<4; d++){
					// Left and right are refused at a row's edge so they do not wrap; up and down
					// past the image fail the bounds check below.
					int j = d==0 ? (px>0 ? i-1 : -1) : d==1 ? (px<w-1 ? i+1 : -1) : d==2 ? i-w : i+w;
					if(j<0 || j>=mask.length || mask[j]==0xff000000 || !near(src[j],seed,limit)) continue;
					mask[j] = 0xff000000;
					stack[n++] = j;
				}
			}
		}
		BufferedImage result = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);
		result.getRaster().setDataElements(0,0,w,h,mask);
		// The pooled arrays go back only after setDataElements has copied the mask into the
		// raster.
		Closet.putIntArray(mask);
		Closet.putIntArray(stack);
		return result;
	}

	private static boolean near(int a,int b,int limit){
		// Compares blue, green, red and alpha, 8 bits each.
		for(int s=0; s<32; s+=8)
			if(Math.abs(((a>>>s)&0xff)-((b>>>s)&0xff))>limit) return false;
		return true;
	}
}
