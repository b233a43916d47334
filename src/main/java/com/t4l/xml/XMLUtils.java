package com.t4l.xml;

import java.io.PrintStream;

/** Prints XMLTag trees. */
public class XMLUtils {
	/** Prints the tree as XML, indenting each level by indent. An unnamed tag prints only its children. */
	public static void println(PrintStream out, XMLTag tag, String indent) {
		println(out, tag, indent, "");
	}

	private static void println(PrintStream out, XMLTag tag, String indent, String prefix) {
		if (tag.name == null) {
			for (int i = 0; i < tag.getTagCount(); i++)
				println(out, tag.getTag(i), indent, prefix);
			return;
		}
		if (tag.getTagCount() == 0) {
			out.println(prefix + "<" + tag.name + ">" + escape(tag.value) + "</" + tag.name + ">");
			return;
		}
		out.println(prefix + "<" + tag.name + ">");
		if (tag.value != null)
			out.println(prefix + indent + escape(tag.value));
		for (int i = 0; i < tag.getTagCount(); i++)
			println(out, tag.getTag(i), indent, prefix + indent);
		out.println(prefix + "</" + tag.name + ">");
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : String.valueOf(c));
		}
		return sb.toString();
	}
}
