package com.t4l.html;

import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Publishes an array of HTMLExporter pages as a web site: "index.html", "page2.html"... and
 * their media in "media/". Subclasses decide where the files go.
 */
public abstract class AbstractHTMLWriter
{
	/** Stands in the resource table for a name reserved without a writer; writers skip it. */
	static final Object placeHolder = new Object();
	protected HTMLResourceManager rm = new HTMLResourceManager();
	/** CSS rules the page being rendered needs; writePage moves them into the page's head. */
	protected StringBuffer style = new StringBuffer();
	protected FeedbackMonitor feedbackMonitor;
	/** Messages for problems that did not stop the publish, to show the user afterwards. */
	protected Vector nonFatalErrors = new Vector();

	/** Returns true if there is a destination to publish to. */
	public abstract boolean isWriting();
	/** Publishes the pages, reporting progress to feedbackMonitor, which may be null. */
	public abstract void write(HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception;
	/** Writes every resource registered in rm. */
	public abstract void flushResources() throws Exception;

	void addNonFatalError(String s) {
		nonFatalErrors.add(s);
	}
	/** The problems collected by the last publish, as Strings. */
	public Vector getNonFatalErrors() {
		return nonFatalErrors;
	}
	/**
	 * Writes a complete HTML document to out: the head with the page's title and the style rules
	 * collected while it was rendered, then the body rendered into bodyText.
	 */
	void writePage(BufferedWriter out, BufferedWriter body, StringWriter bodyText, HTMLExporter page, HTMLResourceManager rm) throws IOException {
		// The body is rendered through body into bodyText, so it is flushed first; otherwise text
		// still buffered in body would be missing from the page.
		body.flush();
		out.write("<!DOCTYPE html>\n<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
		// the callers' OutputStreamWriter uses the default charset
		out.write(Charset.defaultCharset().name());
		out.write("\">\n<title>");
		String title = page.getTitle();
		// The & is replaced first, so the "&" of the "&lt;" and "&gt;" added after it is not
		// escaped a second time.
		out.write(title == null ? "" : title.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
		out.write("</title>\n");
		if (style.length() > 0) {
			out.write("<style type=\"text/css\">\n");
			out.write(style.toString());
			out.write("\n</style>\n");
			// The same buffer serves every page, so it is emptied once written; otherwise the next
			// page's head would also carry this page's rules.
			style.setLength(0);
		}
		out.write("</head>\n<body>\n");
		out.write(bodyText.toString());
		out.write("\n</body>\n</html>\n");
		out.flush();
	}
}
