package com.obberex.qt;

/** The camera of the older movie toolkit; it never captured (see QTUtils.captureMovie). com.t4l.frames.capture.QTVideoCapture is the working one. */
public class QTVideoCapture {
}
