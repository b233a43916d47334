/*
 * The real registration-code check is not available here. This check refuses every code, so
 * no code registers and the trial period rules.
 */
package com.t4l.registrar;

import com.t4l.registrar.resources.Messages;

/** Checks registration codes. */
public class Code {

	/** Null if code is valid for the application and version, otherwise the error to show. */
	public static String checkCode(String appName, int version, String code) {
		// The arguments are ignored; the message comes from the registrar's texts.
		return Messages.getString("Code.Invalid");
	}
}
