package com.t4l.util.win32.registry;

import com.t4l.util.jni.WinJNI;

/** Registry access through the native WinJNI library, which is loaded only when first used. */
public class JNIRegTool implements RegTool {

	public String get(String root, String path, String value) throws Exception {
		// A new WinJNI per call; nothing is kept between calls.
		return new WinJNI().getRegistry(root, path, value);
	}

	public String[] getSubkeys(String root, String path) {
		return new WinJNI().getSubkeys(root, path);
	}

	public void put(String root, String path, String value, String data) throws Exception {
		if (!new WinJNI().putRegistry(root, path, value, data)) {
			throw new Exception("Could not write " + root + "\\" + path + "\\" + value);
		}
	}

	public boolean keyExists(String root, String path) throws Exception {
		return new WinJNI().keyExists(root, path);
	}

	/** Whether the native library loads. */
	public boolean isAvailable() {
		try {
			WinJNI.init();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
}
