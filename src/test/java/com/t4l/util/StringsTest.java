package com.t4l.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Texts read through Strings (as Frames.main reads its bundles) and through a package's Messages class. */
class StringsTest {

	@Test
	void keysAreReadAndMissingKeysNeverThrow() {
		Strings s = new Strings("com/t4l/Application");
		assertEquals("splash.png", s.get("APPLICATION_SPLASH_IMAGE"));
		assertEquals(s.get("APPLICATION_SPLASHMESSAGE_FINSIHED"), s.getString("APPLICATION_SPLASHMESSAGE_FINSIHED"));
		assertEquals("no such key", s.get("no such key"));
		assertEquals("x", new Strings("com/t4l/NoSuchBundle").get("x"));

		assertFalse(com.t4l.io.resources.Messages.getString("IO.DefaultOpenFileDialogTitle").startsWith("!"));
		assertEquals("!IO.NoSuchKey!", com.t4l.io.resources.Messages.getString("IO.NoSuchKey"));
		assertNull(com.t4l.io.resources.Messages.getString("IO.NoSuchKey", true));
	}
}
