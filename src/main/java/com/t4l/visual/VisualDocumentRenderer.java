package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLZipReader;

import java.awt.Image;
import java.io.InputStream;

/**
 * Renders the first page (or the member) of a saved document, e.g. as a file chooser preview.
 */
public class VisualDocumentRenderer {
	private final VisualComponent page;

	/** Reads the zipped document from in. */
	public VisualDocumentRenderer(InputStream in, FeedbackMonitor pm) throws Exception {
		XMLZipReader r = new XMLZipReader(in, -1, pm, new String[] { "large_preview.png", "preview.png" }, null);
		r.read();
		// page is null when the document holds no page or member to show.
		page = VisualMember.readFirst(r.getMainTag(), r.resourceMap, pm);
	}

	/** The page scaled to fit and centred in a w x h image; null when the document has none. */
	public Image createImage(int width, int height) {
		// A null background leaves the margins and an unfilled page transparent.
		return page == null ? null : VisualComponent.render(page, width, height, null);
	}
}
