package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.prefs.PreferenceManager;
import com.t4l.registrar.resources.Messages;

import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The trial period of Frames and its registration, as FRRegistrar reads them from the preference stores. */
class FRRegistrarTest {
	/**
	 * Milliseconds in a day, 86,400,000, as a long so 31 * DAY cannot overflow an int.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	PreferenceManager roaming, nonroaming, hidden;

	/**
	 * Fresh in-memory stores: FilePreferenceHandler fixes its folders from user.home when it loads,
	 * which PreferencesTest relies on, so these tests keep away from it.
	 */
	@BeforeEach
	void newStores() {
		// Kept so oldStores can put them back for other tests.
		roaming = PreferenceManager.roaming;
		nonroaming = PreferenceManager.nonroaming;
		hidden = PreferenceManager.hidden;
		PreferenceManager.roaming = new PreferenceManager("roaming", new Properties());
		PreferenceManager.nonroaming = new PreferenceManager("nonroaming", new Properties());
		PreferenceManager.hidden = new PreferenceManager("hidden", new Properties());
	}

	@AfterEach
	void oldStores() {
		PreferenceManager.roaming = roaming;
		PreferenceManager.nonroaming = nonroaming;
		PreferenceManager.hidden = hidden;
	}

	@Test
	void aFreshInstallIsInItsTrialAndNoCodeRegisters() {
		FRRegistrar r = new FRRegistrar();
		// A new trial starts now with all 30 days and records its start in roaming.
		assertEquals(30, r.getDaysLeftInTrialPeriod());
		assertFalse(r.isLockedDown());
		assertFalse(r.isRegistered());
		assertNotNull(PreferenceManager.roaming.getDate("Frames.trial.started", null));

		// The real code check is unavailable: every code is refused and nothing is stored.
		assertEquals(Messages.getString("Code.Invalid"), r.register("FRMM-1234-5678", "Tester", true));
		assertFalse(r.isRegistered());
		assertFalse(r.isLockedDown());
		assertNull(PreferenceManager.roaming.getString("Frames.registrationKey", null));
		assertNull(PreferenceManager.nonroaming.getString("Frames.registrationKey", null));
	}

	@Test
	void aTrialStartedInAnyStoreOverThirtyDaysAgoIsLockedDown() {
		// Only the hidden store remembers the start: the earliest date of all stores counts.
		Date started = new Date(System.currentTimeMillis() - 31 * DAY);
		PreferenceManager.hidden.setDate("Frames.trial.started", started);
		FRRegistrar r = new FRRegistrar();
		assertTrue(r.isLockedDown());
		assertEquals(0, r.getDaysLeftInTrialPeriod());
		// The earliest start is copied into roaming.
		assertEquals(started, PreferenceManager.roaming.getDate("Frames.trial.started", null));

		// A refusal comes back as a message; registering does not lift a lockdown here.
		assertNotNull(r.register("FRAA-1234-5678", "Tester", true));
		assertFalse(r.isRegistered());
		assertTrue(r.isLockedDown());
	}
}
