/*
 * Handles the Mac application menu's Preferences command. It ignores the event while a frame-based
 * handler's window is not foremost; otherwise it calls WindowManager.preparingDialog, shows the
 * dialog on a new thread, and marks the event handled.
 */
package com.t4l.prefs;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.window.WindowManager;

final class PreferencesMenuHandler extends ApplicationAdapter {
  final Mac141PrefsHandler outer;
  
  private final PreferenceHandler prefHandler;

  PreferencesMenuHandler(
    Mac141PrefsHandler outer,
    PreferenceHandler prefHandler
  ) {
    this.outer = outer;
    
    this.prefHandler = prefHandler;
  }
  public void handlePreferences(ApplicationEvent e) {
    if (prefHandler instanceof FramePreferenceHandler
        && !((FramePreferenceHandler)prefHandler).isForemost()) {
      return;
    }
    WindowManager.preparingDialog();
    Thread thread = new ShowPreferencesThread(this, prefHandler);
    thread.start();
    e.setHandled(true);
  }
}
