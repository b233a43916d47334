package com.t4l.qt;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.VideoMedia;

/** Writes the frames of an Animation into a movie as a video track. */
public class QTVideoData {
	/**
	 * Adds a track of the animation's frames (PNG samples, each as long as its frame) to the movie,
	 * updating fm (if any) and stopping when it is done. The track is added to disposables.
	 */
	public static void addVideoTrack(Movie m, Animation a, FeedbackMonitor fm, Vector disposables)
			throws QTException, IOException {
		// Frame lengths are asked for in the movie's time scale, so the media is made with the
		// same scale.
		int w = a.getWidth(), h = a.getHeight(), n = a.getFrameCount(), scale = m.getTimeScale();
		VideoMedia media = new VideoMedia(scale, new ImageDescription(quicktime.util.QTUtils.toOSType("png "), "PNG"));
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		if (fm != null)
			fm.setIndeterminate(false);
		for (int i = 0; i < n; i++) {
			// The track is only added after every frame is written, so a cancel adds nothing to
			// the movie.
			if (fm != null && fm.isDone())
				throw new UserCancelledException();
			// The image is reused for every frame, so the transform is reset and the pixels
			// cleared to transparent before each paint.
			g.setTransform(new AffineTransform());
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, w, h);
			g.setComposite(AlphaComposite.SrcOver);
			a.paint(g, i);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", out);
			media.add(out.toByteArray(), a.getFrameLength(i, scale));
			if (fm != null)
				fm.setProgress((i + 1) * 100 / n);
		}
		g.dispose();
		disposables.add(m.addTrack(media, w, h));
	}
}
