package com.t4l.qt;

import quicktime.std.movies.media.SoundDescription;

/** Names of sound sample formats. */
public class QTSoundInfo {
	/**
	 * Pairs of a four-char code and its name; describe steps by two, so the array must keep an
	 * even length.
	 */
	static final String[] NAMES = { "raw ", "Uncompressed (8-bit offset binary)", "twos", "Uncompressed (big-endian)",
			"sowt", "Uncompressed (little-endian)", "fl32", "32-bit Floating Point", "in24", "24-bit Integer",
			"ima4", "IMA 4:1", "ulaw", "\u00b5Law 2:1", "alaw", "ALaw 2:1", "MAC3", "MACE 3:1", "MAC6", "MACE 6:1",
			".mp3", "MPEG Layer 3", "mp4a", "AAC", "QDM2", "QDesign Music 2", "Qclp", "Qualcomm PureVoice" };

	/** The name of the description's format; its four-char code if it is not known. */
	public static String describe(SoundDescription sd) {
		// Codes are four characters, trailing spaces included, as in "raw ".
		String code = quicktime.util.QTUtils.fromOSType(sd.getDataFormat());
		for (int i = 0; i < NAMES.length; i += 2) {
			if (NAMES[i].equals(code))
				return NAMES[i + 1];
		}
		return code;
	}
}
