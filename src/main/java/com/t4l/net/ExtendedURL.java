package com.t4l.net;

import java.net.URL;

/**
 * An item of an online library: the URL to download, with the name to show for it.
 */
public class ExtendedURL{

	URL url;
	String name;

	public ExtendedURL(URL url,String name){
		this.url = url;
		this.name = name;
	}

	public URL getURL(){
		return url;
	}

	/** The name shown in lists. */
	public String toString(){
		// The name as given. Lists show it instead of the URL.
		return name;
	}
}
