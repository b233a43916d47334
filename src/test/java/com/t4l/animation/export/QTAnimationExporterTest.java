package com.t4l.animation.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A two-frame animation written as a movie through the QuickTime stand-in, as
 * MakeAnimationThread calls the exporter, then read back as frames as FRWindow adds a movie file.
 */
public class QTAnimationExporterTest {

	@Test
	void movieWrittenAndReadBackAsFrames() throws Exception {
		VisualCanvasGroup frames = new VisualCanvasGroup(false);
		VisualCanvas red = new VisualCanvas(Color.red, 64, 48);
		red.setCadence(50);
		red.setTimeScale(100);
		VisualCanvas blue = new VisualCanvas(Color.blue, 64, 48);
		blue.setCadence(3);
		blue.setTimeScale(2);
		frames.add(red);
		frames.add(blue);

		QTAnimationExporter exporter = new QTAnimationExporter();
		assertTrue(Arrays.asList(exporter.getMovieTypes()).contains("mov"));
		File dest = new File(Files.createTempDirectory("movie").toFile(), "movie.mov");
		FeedbackMonitor fm = new FeedbackMonitor("movie.mov", 0, 100);
		File r = exporter.exportMovie(new VisualTreeAnimation(frames), null, fm, dest,
				new PreferenceManager("test", new Properties()));
		assertEquals(dest, r);
		assertTrue(dest.length() > 0);

		assertTrue(MovieUtilities.getFilenameFilter().accept(dest.getParentFile(), dest.getName()));
		FrameImporter movie = MovieUtilities.getFrameImporter(dest);
		assertNotNull(movie);
		assertEquals(2, movie.getFrameCount());
		assertEquals(0.5, movie.getFrameDuration(0), 1e-3);
		assertEquals(1.5, movie.getFrameDuration(1), 1e-3);
		BufferedImage first = movie.getFrame(0), second = movie.getFrame(1);
		assertEquals(64, first.getWidth());
		assertEquals(48, first.getHeight());
		assertEquals(0xffff0000, first.getRGB(32, 24));
		assertEquals(0xff0000ff, second.getRGB(32, 24));

		// the type's description comes from exporting the bundled 81x57 sample movie
		Object[] d = exporter.getMovieTypeDescription("mov", new PreferenceManager("test", new Properties()));
		assertEquals("PNG", d[0]);
		assertEquals("None", d[1]);
		assertNull(d[2]); // the size is kept

		// the best-quality MOV setting flattens the movie without an exporter
		File best = new File(dest.getParentFile(), "best.mov");
		assertEquals(best, exporter.exportMovie(new VisualTreeAnimation(frames), "BEST MOVIE",
				new FeedbackMonitor("best.mov", 0, 100), best, new PreferenceManager("test", new Properties())));
		assertEquals(2, MovieUtilities.getFrameImporter(best).getFrameCount());
	}
}
