/*
 * Stand-in for QuickTime for Java (no native engine here): a time value with its scale.
 */
package quicktime.std.clocks;

/** A time of value units, scale units to the second. */
public class TimeRecord {
	private int scale;
	private long value;

	public TimeRecord(int scale, long value) {
		this.scale = scale;
		this.value = value;
	}

	public int getScale() {
		return scale;
	}

	public long getValue() {
		return value;
	}
}
