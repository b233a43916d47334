package com.t4l.awt;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

/**
 * Octree colour quantiser. Added colours are counted in 32768 cells of 5 bits per channel, whose
 * index interleaves the channel bits so that index>>3 is the parent node. Reducing merges the
 * least-used nodes, deepest first, into their parents; the counts are kept, so the tree can be
 * reduced again to another size.
 */
public class ColorTree{

	/** Spreads 5 bits three places apart, for the interleaved cell index. */
	private static final int[] SPREAD = new int[32];
	static{
		for(int i=0; i<32; i++)
			for(int b=0; b<5; b++) SPREAD[i] |= ((i>>b)&1)<<(3*b);
	}

	/** Per level 0..5: pixel count and red, green and blue sums of each node. */
	long[][] count = new long[6][],red = new long[6][],green = new long[6][],blue = new long[6][];
	Color[] colors;
	int maxColors = Integer.MAX_VALUE;

	public ColorTree(){
		for(int k=0; k<6; k++){
			// Level k has 8 to the k nodes: 1, 8, 64, up to 32768 at level 5.
			int n = 1<<(3*k);
			count[k] = new long[n]; red[k] = new long[n]; green[k] = new long[n]; blue[k] = new long[n];
		}
	}

	public void addColor(int r,int g,int b){
		// Keeps the top 5 bits of each channel; inputs must lie in 0 to 255.
		int i = SPREAD[r>>3]<<2 | SPREAD[g>>3]<<1 | SPREAD[b>>3];
		count[5][i]++;
		red[5][i] += r;
		green[5][i] += g;
		blue[5][i] += b;
		// Any new colour invalidates the cached palette.
		colors = null;
	}

	/** Limits the palette to at most maxColors colours. */
	public void reduceTo(int maxColors){
		this.maxColors = maxColors;
		colors = null;
	}

	public int size(){
		return getColors().length;
	}

	/** Returns the palette: the average colour of each remaining leaf. */
	public Color[] getColors(){
		if(colors==null) colors = build(maxColors);
		return colors;
	}

	private Color[] build(int max){
		boolean[][] leaf = new boolean[6][];
		int leaves = 0;
		for(int k=5; k>=0; k--){
			int n = count[k].length;
			leaf[k] = new boolean[n];
			for(int i=0; i<n; i++){
				if(k<5){
					// Parent sums are rebuilt from the children on every build, so earlier
					// reductions never add up.
					count[k][i] = red[k][i] = green[k][i] = blue[k][i] = 0;
					for(int c=8*i; c<8*i+8; c++){
						count[k][i] += count[k+1][c]; red[k][i] += red[k+1][c];
						green[k][i] += green[k+1][c]; blue[k][i] += blue[k+1][c];
					}
				}
				else if(count[k][i]>0){
					leaf[k][i] = true;
					leaves++;
				}
			}
		}
		for(int k=4; k>=0 && leaves>max; k--){
			// The nodes of this level, least used first, each packed as count<<15 | index.
			long[] order = new long[count[k].length];
			int m = 0;
			// An index needs at most 12 bits here, so sorting the packed values orders by count,
			// then by index.
			for(int i=0; i<order.length; i++) if(count[k][i]>0) order[m++] = count[k][i]<<15 | i;
			Arrays.sort(order,0,m);
			for(int j=0; j<m && leaves>max; j++){
				int i = (int)(order[j]&0x7fff);
				for(int c=8*i; c<8*i+8; c++){
					// Merging eight leaf children into their parent lowers the leaf count by 7.
					if(leaf[k+1][c]){ leaf[k+1][c] = false; leaves--; }
				}
				leaf[k][i] = true;
				leaves++;
			}
		}
		Color[] result = new Color[leaves];
		int j = 0;
		for(int k=0; k<6; k++){
			for(int i=0; i<count[k].length; i++){
				if(!leaf[k][i]) continue;
				long n = count[k][i];
				// A rounded average; a red sum of 5 over 2 pixels gives 3.
				result[j++] = new Color((int)((red[k][i]+n/2)/n),(int)((green[k][i]+n/2)/n),(int)((blue[k][i]+n/2)/n));
			}
		}
		return result;
	}

	/**
	 * Returns an 8-bit palette of the colours; with includeTransparentIndex one more, fully
	 * transparent entry is added last, so at most 255 colours are kept then.
	 */
	public IndexColorModel getIndexColorModel(boolean includeTransparentIndex){
		int max = includeTransparentIndex ? 255 : 256;
		// Builds a smaller palette just for this call; the cached palette and maxColors stay
		// unchanged.
		Color[] c = maxColors>max ? build(max) : getColors();
		int n = c.length+(includeTransparentIndex ? 1 : 0);
		// At least one entry, so the colour model never gets empty arrays.
		byte[] r = new byte[Math.max(n,1)],g = new byte[r.length],b = new byte[r.length];
		for(int i=0; i<c.length; i++){
			r[i] = (byte)c[i].getRed();
			g[i] = (byte)c[i].getGreen();
			b[i] = (byte)c[i].getBlue();
		}
		// The transparent entry is the last one, at c.length; -1 means none.
		return new IndexColorModel(8,r.length,r,g,b,includeTransparentIndex ? c.length : -1);
	}
}
