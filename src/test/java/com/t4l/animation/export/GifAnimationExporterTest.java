package com.t4l.animation.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

/** An animation exported as an animated GIF, as MakeAnimationThread calls the exporter (type null). */
public class GifAnimationExporterTest {

	/** Exports a red page of 0.5 s and a blue one of 1.25 s; per frame "delay:centre pixel" as ImageIO reads it. */
	static String export(Properties settings) throws Exception {
		VisualCanvasGroup frames = new VisualCanvasGroup(false);
		VisualCanvas red = new VisualCanvas(Color.red, 40, 30);
		red.setCadence(50);
		red.setTimeScale(100);
		VisualCanvas blue = new VisualCanvas(Color.blue, 40, 30);
		blue.setCadence(5);
		blue.setTimeScale(4);
		frames.add(red);
		frames.add(blue);
		File dest = new File(Files.createTempDirectory("gifexport").toFile(), "movie.gif");
		File r = new GifAnimationExporter().exportMovie(new VisualTreeAnimation(frames), null, null, dest,
				new PreferenceManager("test", settings));
		assertEquals(dest, r);

		ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream in = ImageIO.createImageInputStream(dest);
		try {
			reader.setInput(in);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < reader.getNumImages(true); i++) {
				IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
				IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
				NodeList app = root.getElementsByTagName("ApplicationExtension"); // NETSCAPE2.0: 1, repeats (low, high byte)
				if (app.getLength() > 0) {
					byte[] b = (byte[]) ((IIOMetadataNode) app.item(0)).getUserObject();
					sb.append("repeats ").append((b[1] & 255) | (b[2] & 255) << 8).append(" ");
				}
				sb.append(gce.getAttribute("delayTime")).append(":")
						.append(Integer.toHexString(reader.read(i).getRGB(20, 15))).append(" ");
			}
			return sb.toString().trim();
		} finally {
			in.close();
			reader.dispose();
		}
	}

	@Test
	void adaptivePaletteKeepsFramesDelaysAndColours() throws Exception {
		assertEquals("repeats 0 50:ffff0000 125:ff0000ff", export(new Properties())); // forever
	}

	@Test
	void basicPaletteKeepsRedAndBlue() throws Exception {
		Properties p = new Properties();
		p.setProperty("default.gifAnimationExport.optimized", "false");
		p.setProperty("default.gifAnimationExport.grays", "false");
		assertEquals("repeats 0 50:ffff0000 125:ff0000ff", export(p));
	}

	@Test
	void playsAsOftenAsTheSettingSays() throws Exception {
		Properties p = new Properties();
		p.setProperty("default.gifAnimationExport.loop", "3");
		assertEquals("repeats 2 50:ffff0000 125:ff0000ff", export(p));
		p.setProperty("default.gifAnimationExport.loop", "1");
		assertEquals("50:ffff0000 125:ff0000ff", export(p));
	}

	@Test
	void unwritableDestinationIsNotReportedAsWritten() throws Exception {
		VisualCanvasGroup frames = new VisualCanvasGroup(false);
		frames.add(new VisualCanvas(Color.red, 40, 30));
		File dest = new File(Files.createTempDirectory("gifexport").toFile(), "missing/movie.gif");
		assertNull(new GifAnimationExporter().exportMovie(new VisualTreeAnimation(frames), null, null, dest,
				new PreferenceManager("test", new Properties())));
	}
}
