package com.t4l;

/** A throwable for debugging only: not echoed to the console, ignored by error handling, never reported. */
public class DebuggerException extends RuntimeException {
}
