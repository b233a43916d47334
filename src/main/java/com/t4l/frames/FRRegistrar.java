package com.t4l.frames;

import com.t4l.registrar.TrialPeriodRegistrar;

/** The trial period and registration of this application. */
public class FRRegistrar extends TrialPeriodRegistrar {

	/** Made on first use, after the preferences are loaded (Frames.main). */
	public static final FRRegistrar global = new FRRegistrar();

	/** A constant: it is read inside the superclass constructor. */
	public String getApplicationName() {
		return "Frames";
	}

	/** The major version that registration codes are issued for. */
	public int getApplicationVersion() {
		// The cast drops the fraction: version 2.5 gives 2.
		return (int) Frames.version;
	}
}
