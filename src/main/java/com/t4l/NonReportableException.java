package com.t4l;

/** A problem that is never offered for a session-log report; while debugging it is only logged. */
public class NonReportableException extends RuntimeException {
}
