package com.t4l.action;

/**
 * Code run on the event thread after an action's work is done and its selection applied.
 */
public interface ActionHook {

	/**
	 * action is the action whose work has just been done and whose selection has been applied.
	 */
	public void run(Action action);
}
