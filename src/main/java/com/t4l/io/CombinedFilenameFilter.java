package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts a name that any of its filters accepts; the filters are asked anew on every call. */
public class CombinedFilenameFilter extends SimpleFileFilter {
	private final FilenameFilter[] filters;

	public CombinedFilenameFilter(FilenameFilter[] filters, String description) {
		// The null filter is never asked, because accept(File, String) is overridden below.
		super(null, description);
		this.filters = filters;
	}

	public CombinedFilenameFilter(FilenameFilter a, FilenameFilter b, String description) {
		this(new FilenameFilter[] { a, b }, description);
	}

	public boolean accept(File dir, String name) {
		// An empty array accepts nothing; a null element throws NullPointerException.
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].accept(dir, name))
				return true;
		}
		return false;
	}
}
