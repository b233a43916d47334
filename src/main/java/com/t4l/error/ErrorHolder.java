/*
 * One queued dialog entry: its throwable (null for text-only errors) and {message, exit note}.
 */
package com.t4l.error;

class ErrorHolder {

  Throwable t = null;
  String[] msg = null;

  ErrorHolder(Throwable t, String[] msg) {
    this.t = t;
    this.msg = msg;
  }
}
