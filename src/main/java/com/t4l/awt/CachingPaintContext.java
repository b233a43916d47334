/*
 * Renders a tiled texture for the paint in this package by mapping each device pixel through the
 * inverse paint transform into anchor-rectangle units. The mapped point is wrapped into the unit
 * square, and the matching texel is read from the paint's source pixel array. Results go row by
 * row into one ARGB image, which is reused while the requested rectangle and anchor stay
 * unchanged. getRaster is synchronized because that image and the last-request fields are shared
 * across calls.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.image.ImageFactory;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

class CachingPaintContext implements java.awt.PaintContext{

	private static ColorModel model = ColorModel.getRGBdefault();
	CachingTexturePaint paint;
	boolean antialias = true;
	/**
	 * Inverse transform in AffineTransform.getMatrix order {m00, m10, m01, m11, m02, m12}, so
	 * device (x, y) maps to user x = mi[0]*x + mi[2]*y + mi[4] and user y = mi[1]*x + mi[3]*y +
	 * mi[5].
	 */
	double[] mi = new double[6];

	protected CachingPaintContext(CachingTexturePaint paint,AffineTransform trans,boolean antialias){
		this.paint = paint;
		try{
			trans.createInverse().getMatrix(mi);
		}
		catch(java.awt.geom.NoninvertibleTransformException ex){
			throw new ArithmeticException("This transform could be inverted: "+trans);
		}
		this.antialias = antialias;
	}

	public void dispose(){
		if(cachedImage!=null) cachedImage.flush();
		imageFactory.checkinImage(cachedImage);
		cachedImage = null;
	}

	static ImageFactory imageFactory = new ImageFactory();

	protected void finalize() throws Throwable{
		dispose();
		super.finalize();
	}

	public ColorModel getColorModel(){
		return model;
	}

	static int idCtr = 0;

	int id = idCtr++;

	BufferedImage cachedImage;
	int lastX,lastY,lastW,lastH;
	java.awt.geom.Rectangle2D lastAnchor;

	public synchronized Raster getRaster(int x, int y, int w, int h){
		// try and cache
		if(x!=lastX || y!=lastY || w!=lastW || h!=lastH || cachedImage==null || !paint.anchor.equals(lastAnchor)){
			// Only a size change forces a new image; an image of equal size is overwritten in
			// place.
			if(cachedImage==null || cachedImage.getWidth()!=w || cachedImage.getHeight()!=h){
				if(cachedImage!=null) imageFactory.checkinImage(cachedImage);
				cachedImage = imageFactory.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB,true);
			}
			lastX = x;
			lastY = y;
			lastW = w;
			lastH = h;
			lastAnchor = paint.getAnchorRect();
			float m0 = (float) mi[0]; float m1 = (float)mi[1];
			float m2 = (float) mi[2]; float m3 = (float)mi[3];
			float m4 = (float) mi[4]; float m5 = (float)mi[5];
			double aw = lastAnchor.getWidth();
			double ah = lastAnchor.getHeight();
			int[] row = Closet.getIntArray(w);
			int[] array = paint.getSourceArray();
			// adjust for anchor rect
				m4 -= lastAnchor.getX();
				m5 -= lastAnchor.getY();
			// True when one device pixel steps exactly one texel with no shear. For example, an
			// identity transform with a 100-wide anchor over a 100-pixel image gives 1*100/100 =
			// 1, so the plain path is taken even with antialiasing on.
			boolean amIaTranslation = Math.abs((m0*paint.imageW/aw)-1)<1e-5 && Math.abs((m3*paint.imageH/ah)-1)<1e-5 && Math.abs(m2)<1e-5 && Math.abs(m1)<1e-5;
			m0 /= aw;
			m2 /= aw;
			m4 /= aw;
			m1 /= ah;
			m3 /= ah;
			m5 /= ah;
			if(antialias && !amIaTranslation){
				float dx = (float) (0.2/aw),dy=(float) (0.2/ah);
				for(int yy=y; yy<y+h; yy++){
					float fxx = m2*yy+m4;
					float fyy = m3*yy+m5;
					for(int xx=x; xx<x+w; xx++){
						// convert to image pixel location
						double fx = m0*xx+fxx;
						double fy = m1*xx+fyy;
						// wrap around
						if(fx<0) fx += -(int)(fx-1);
						if(fx>=1){fx-=(int)(fx);}
						if(fy<0) fy+=-(int)(fy-1);
						if(fy>=1) fy-=(int)(fy);
						int r=0,g=0,b=0,a=0;
						// sample neighbours left/right and above/below
						for(int i=-1; i<=1;i+=2){
							double x2 = fx+i*dx;
							if(x2<0){x2 += -(int)(x2-1);}
							else if(x2>1){x2-=(int)(x2);}
							// Texels are row-major, so the index is row (int)(fy*imageH) times
							// imageW plus column (int)(x2*imageW).
							int rgb = array[(int)(fy*paint.imageH)*paint.imageW+(int)(x2*paint.imageW)];
							a+=(rgb>>24)&0xff;
							r+=(rgb>>16)&0xff;
							g+=(rgb>>8)&0xff;
							b+=(rgb)&0xff;
							double y2 = fy + i*dy;
							if(y2<0) y2+=-(int)(y2-1);
							else if(y2>1) y2 -= (int)(y2);
							rgb = array[(int)(y2*paint.imageH)*paint.imageW+(int)(fx*paint.imageW)];
							a+=(rgb>>24)&0xff;
							r+=(rgb>>16)&0xff;
							g+=(rgb>>8)&0xff;
							b+=(rgb)&0xff;
						}
						// The centre texel is counted twice, so four neighbours plus the centre
						// weigh 6, and each channel sum divided by 6 is the weighted mean.
						int rgb = array[(int)(fy*paint.imageH)*paint.imageW+(int)(fx*paint.imageW)];
						a+=2*((rgb>>24)&0xff);
						r+=2*((rgb>>16)&0xff);
						g+=2*((rgb>>8)&0xff);
						b+=2*((rgb)&0xff);
						a/=6;
						r/=6;
						g/=6;
						b/=6;
						rgb = (a<<24)+(r<<16)+(g<<8)+b;
						row[xx-x] = rgb;
					}
					// Row yy of the device rectangle lands at raster row yy-y, so raster
					// coordinates start at 0,0 for device point x,y.
					cachedImage.getRaster().setDataElements(0,yy-y,w,1,row);
				}
			}
			else{
				for(int yy=y; yy<y+h; yy++){
					float fxx = m2*yy+m4;
					float fyy = m3*yy+m5;
					for(int xx=x; xx<x+w; xx++){
						// convert to image pixel location
						double fx = m0*xx+fxx;
						double fy = m1*xx+fyy;
						// wrap around
						if(fx<0) fx += -(int)(fx-1);
						if(fx>=1) fx -= (int)(fx+.001);
						if(fy<0) fy+=-(int)(fy-1);
						if(fy>=1) fy-=(int)(fy);
						int rgb = array[(int)(fx*paint.imageW)+(int)(fy*paint.imageH)*paint.imageW];
						row[xx-x] = rgb;
					}
					cachedImage.getRaster().setDataElements(0,yy-y,w,1,row);
				}
			}
			Closet.putIntArray(row);
		}
		return cachedImage.getRaster();
	}



}
