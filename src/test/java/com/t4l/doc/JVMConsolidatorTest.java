/*
 * Starts the consolidator in this JVM, then launches a second JVM with the same user.home and a
 * document path, and expects that launch to exit 0 and the file to reach the first JVM as one call
 * to the registered App constructor. A second test registers an open document in a window and
 * checks that opening it again only raises that window.
 */
package com.t4l.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.xml.XMLSerializable;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** A second launch, in another JVM, hands its file to the first, which opens it through OpenDocumentManager. */
class JVMConsolidatorTest {
	/**
	 * Shared by App's constructor and the tests; each opening adds one array.
	 */
	static final LinkedBlockingQueue<File[]> opened = new LinkedBlockingQueue<File[]>();

	/** The application class registered with OpenDocumentManager: its (File[]) constructor opens documents. */
	public static class App {
		public App(File[] files) {
			opened.add(files);
		}
	}

	/** A window holding one document, as the program's windows do; it records being raised. */
	static class Window extends JFrame implements DocumentOpener, HasDocumentManager {
		final SimpleDocumentManager documents = new SimpleDocumentManager();
		/**
		 * Set by toFront, so the test can see a raise without a real window coming forward.
		 */
		boolean raised;

		public DocumentManager getDocumentManager() {
			return documents;
		}

		public void openDocument(File file) {
		}

		public void toFront() {
			raised = true;
		}
	}

	/** The second launch: exits with 0 when it handed its arguments to the running copy. */
	public static void main(String[] args) {
		// The run in this test returns true, so the second launch exits 0 only when initialize
		// returns false.
		System.exit(JVMConsolidator.initialize(App.class, args) ? 1 : 0);
	}

	/**
	 * The folder or archive the class was loaded from.
	 */
	static String location(Class c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	void aSecondLaunchHandsItsFileToTheFirst() throws Exception {
		File dir = Files.createTempDirectory("handover").toFile();
		File doc = new File(dir, "handed.fra");
		dir.deleteOnExit();
		doc.deleteOnExit();
		doc.createNewFile();
		String home = System.getProperty("user.home");
		new File(home).mkdirs();
		OpenDocumentManager.addDocumentOpener(null, App.class);
		assertTrue(JVMConsolidator.initialize(App.class, new String[0]));

		// Main classes, test classes and JUnit, which the test class needs to load in the child
		// JVM.
		String cp = location(JVMConsolidator.class) + File.pathSeparator + location(JVMConsolidatorTest.class)
				+ File.pathSeparator + location(Test.class);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home, "-cp", cp, JVMConsolidatorTest.class.getName(), doc.getPath()).inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue(), "the second launch handed over and quits");
		assertArrayEquals(new File[] { doc.getAbsoluteFile() }, opened.poll(10, TimeUnit.SECONDS));
		assertNull(opened.poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	void aHandedOverDocumentThatIsOpenComesForward() throws Exception {
		File doc = File.createTempFile("open", ".fra");
		doc.deleteOnExit();
		Window w = new Window();
		w.pack();
		// No document content is needed; only the saved file links the editor to doc.
		FileDocumentEditor d = new FileDocumentEditor(w, "open", "fra") {
			protected XMLSerializable getDocument() {
				return null;
			}
		};
		d.setSavedFile(doc);
		w.documents.addDocumentEditor(d);
		OpenDocumentManager.addDocumentOpener(null, App.class);
		OpenDocumentManager.openDocuments(new File[] { doc });
		// App is not constructed: the window holding the file comes forward instead.
		assertTrue(w.raised);
		assertNull(opened.poll(500, TimeUnit.MILLISECONDS), "an open document is not opened again");
	}
}
