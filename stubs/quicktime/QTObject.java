/*
 * Stand-in for QuickTime for Java (no native engine here): the base of every QuickTime object.
 */
package quicktime;

/** An object that QuickTime allocates; it holds nothing outside Java here. */
public class QTObject {
	/** Releases the object; the Java heap does the work here. */
	public void disposeQTObject() throws QTException {
	}
}
