/*
 * Stand-in for QuickTime for Java (no native engine here): the devices of a channel.
 */
package quicktime.std.sg;

import quicktime.QTException;

/** The devices of a channel: here its one generated device. */
public class SGDeviceList {
	private String name;

	SGDeviceList(String name) {
		this.name = name;
	}

	/** The device at an index; -50 (paramErr) past the list. */
	public SGDeviceName getDeviceName(int i) throws QTException {
		if (i != 0)
			throw new QTException(-50);
		return new SGDeviceName(name);
	}

	public int getCount() throws QTException {
		return 1;
	}

	public int getSize() throws QTException {
		return 1;
	}

	public int getSelectedIndex() throws QTException {
		return 0;
	}
}
