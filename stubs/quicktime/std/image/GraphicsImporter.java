/*
 * Stand-in for QuickTime for Java (no native engine here): a graphics importer. It is no codec of
 * its own: it reads the minimal PICT of the Jimi stand-in and hands every other file to javax.imageio.
 */
package quicktime.std.image;

import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.decoder.pict.PICTDecoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

/** Reads one picture file and draws it into a QDGraphics. */
public class GraphicsImporter extends QTObject {
	private BufferedImage picture;
	private QDGraphics gworld;

	public GraphicsImporter(QTFile f) throws QTException {
		byte[] data;
		try {
			data = Files.readAllBytes(f.toPath());
			picture = ImageIO.read(new ByteArrayInputStream(data));
		}
		catch (IOException e) {
			throw new QTException(f.exists() ? -36 : -43);
		}
		if (picture == null) {
			try {
				Image i = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
						new PICTDecoder().decode(new ByteArrayInputStream(data), new MemoryJimiImageFactory()))).getImage();
				picture = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = picture.createGraphics();
				g.drawImage(i, 0, 0, null);
				g.dispose();
			}
			catch (Exception e) {
				throw new QTException(-8960); // codecUnimpErr: no importer for this file
			}
		}
	}

	public QDRect getNaturalBounds() {
		return new QDRect(picture.getWidth(), picture.getHeight());
	}

	public void setGWorld(QDGraphics g, Object device) {
		gworld = g;
	}

	public void draw() {
		Graphics2D g = gworld.getImage().createGraphics();
		g.drawImage(picture, 0, 0, null);
		g.dispose();
	}
}
