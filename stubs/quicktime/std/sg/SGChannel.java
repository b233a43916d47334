/*
 * Stand-in for QuickTime for Java (no native engine here): a channel of a sequence grabber.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;

/** One source of a grabber, with a single generated device. */
public abstract class SGChannel extends QTObject {
	SequenceGrabber grabber;
	/** Usage flags: 1 record, 2 preview. */
	int usage = 3;
	private String device;

	SGChannel(SequenceGrabber sg, String device) {
		grabber = sg;
		this.device = device;
		sg.channels.add(this);
	}

	public SGDeviceList getDeviceList(int flags) throws QTException {
		return new SGDeviceList(device);
	}

	/** Chooses a device by name; only the one generated device is listed, any other is -50 (paramErr). */
	public void setDevice(String name) throws QTException {
		if (!device.equals(name))
			throw new QTException(-50);
	}

	public void setUsage(int u) throws QTException {
		usage = u;
	}

	/** The generated source has no settings to show. */
	public void settingsDialog() throws QTException {
	}

	public SGDeviceName getDataSourceName() throws QTException {
		return new SGDeviceName(device);
	}

	/** Called on each idle of the grabber. */
	void idle() throws QTException {
	}

	/** Called when a recording of the given length stops. */
	void recorded(long millis) throws QTException {
	}
}
