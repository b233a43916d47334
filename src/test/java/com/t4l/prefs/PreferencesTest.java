package com.t4l.prefs;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Preferences written through FilePreferenceHandler, as PreferenceManager joins them, and read back from disk. */
class PreferencesTest {
	@Test
	void valuesSurviveSaveAndReload() {
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");
		PreferenceManager.roaming.setString("s", "hello");
		PreferenceManager.roaming.setInt("i", 42);
		PreferenceManager.roaming.setRectangle("r", new Rectangle(1, 2, 3, 4));
		// 123456789 ms after the epoch.
		PreferenceManager.nonroaming.setDate("d", new Date(123456789L));
		PreferenceManager.hidden.setBoolean("b", true);
		PreferenceManager.roaming.save();
		PreferenceManager.nonroaming.save();
		PreferenceManager.hidden.save();

		File f = new File(FilePreferenceHandler.getRoamingPrefFolder(), "Test Prefs.pref");
		// on this system the preference folders are under the user's home (the build points it at target/)
		assertTrue(f.getAbsolutePath().startsWith(System.getProperty("user.home")));
		assertTrue(f.length() > 0);

		// Initialising again drops the values in memory, so the reads below come from the saved
		// files.
		PreferenceManager.initialize("Test Prefs.pref", "test.cfg");
		assertEquals("hello", PreferenceManager.roaming.getString("s", null));
		assertEquals(42, PreferenceManager.roaming.getInt("i", 0));
		assertEquals(new Rectangle(1, 2, 3, 4), PreferenceManager.roaming.getRectangle("r", null));
		assertEquals(new Date(123456789L), PreferenceManager.nonroaming.getDate("d", null));
		assertTrue(PreferenceManager.hidden.getBoolean("b", false));
		// "s" was set only in roaming; the nonroaming set is separate.
		assertNull(PreferenceManager.nonroaming.getString("s", null));
	}
}
