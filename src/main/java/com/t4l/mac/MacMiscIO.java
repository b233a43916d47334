package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/** Mac file helpers, reached by reflection on a Mac only. */
public class MacMiscIO {

	/** The system's 32x32 icon of file, or null. */
	public static Image getFileIconImage(File file) {
		// May be null, and the icon it returns need not be 32x32.
		Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file, 32, 32);
		if (icon == null) {
			return null;
		}
		// Sized to the icon itself, not to 32x32.
		BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Painted at the origin with no component.
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return bi;
	}
}
