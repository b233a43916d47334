package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts names whose text after the last dot is one of the suffixes, ignoring case. */
public class SuffixFileFilter implements FilenameFilter {
	private final String[] suffixes;
	private final String description;

	public SuffixFileFilter(String suffix) {
		this(new String[] { suffix });
	}

	public SuffixFileFilter(String[] suffixes) {
		this(suffixes, null);
	}

	public SuffixFileFilter(String[] suffixes, String description) {
		this.suffixes = suffixes;
		this.description = description;
	}

	public boolean accept(File dir, String name) {
		int i = name.lastIndexOf('.');
		// Only the text after the last dot counts: "a.tar.gz" gives "gz". No dot means no match; a
		// name ending in a dot gives an empty extension.
		String ext = i == -1 ? null : name.substring(i + 1);
		for (i = 0; i < suffixes.length; i++) {
			// Case is ignored, so "PNG" and "png" both match.
			if (ext != null && ext.equalsIgnoreCase(suffixes[i]))
				return true;
		}
		return false;
	}

	/** The description, if any (MiscIO prints the filter to the log). */
	public String toString() {
		return description == null ? super.toString() : description;
	}
}
