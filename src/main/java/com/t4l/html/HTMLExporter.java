package com.t4l.html;

import com.t4l.io.ResourceManager;

import java.io.BufferedWriter;

/**
 * A page that can be published as a web page by an AbstractHTMLWriter.
 */
public interface HTMLExporter
{
	/**
	 * Writes the body of this page to out. Images and media are registered through rm, and the
	 * names it returns (under "media/") are written into the page, preceded by prefix.
	 * CSS rules the page needs may be appended to style; they go into the page's head.
	 * @param extra reserved; the writers pass null.
	 */
	public void exportHTML(BufferedWriter out, String prefix, ResourceManager rm, StringBuffer style, Object extra) throws Exception;
	/**
	 * The text for the page's title.
	 */
	public String getTitle();
}
