/*
 * Stand-in for QuickTime for Java (no native engine here): the list of image codecs.
 */
package quicktime.std.image;

import quicktime.util.QTUtils;

/** The names of the image formats this stand-in knows (it decodes none of them). */
public class CodecNameList {
	private static final String[] LIST = { "raw ", "None", "png ", "PNG", "jpeg", "Photo - JPEG" };

	/**
	 * showAll is ignored and the list is fixed; QuickTime lists the installed codecs.
	 */
	public CodecNameList(int showAll) {
	}

	public int getCount() {
		return LIST.length / 2;
	}

	public CodecName getNth(int i) {
		return new CodecName(QTUtils.toOSType(LIST[2 * i]), LIST[2 * i + 1]);
	}
}
