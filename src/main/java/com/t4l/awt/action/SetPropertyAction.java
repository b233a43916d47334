package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Sets one bean property (through the objects' public getter and setter) on every changed object
 * that has it; undo restores the old values. Consecutive actions with the same non-null event key
 * on the same objects (a slider drag) merge into one undo step.
 */
abstract class SetPropertyAction extends Action {

	private final String property;
	private final Class type;
	private final Object value;
	private final Object eventKey;
	/**
	 * One slot per changed object, null where it lacks the property; set by doWork or taken from a
	 * merged earlier action.
	 */
	private Object[] oldValues;

	SetPropertyAction(DocumentEditor docEditor, Object[] objs, String property, Class type, Object value,
			Object eventKey) throws LockedException {
		super(docEditor, objs);
		this.property = property;
		this.type = type;
		this.value = value;
		this.eventKey = eventKey;
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		oldValues = new Object[obj.length];
		for (int i = 0; i < obj.length; i++) {
			// boolean properties are read through isX, all others through getX.
			Method get = method(obj[i], (type == boolean.class ? "is" : "get") + property, null);
			Method set = method(obj[i], "set" + property, type);
			// Objects without a public getter and a setter of exactly this type are skipped.
			if (get != null && set != null) {
				oldValues[i] = get.invoke(obj[i], new Object[0]);
				// invoke unboxes the Boolean or Float value for primitive setters.
				set.invoke(obj[i], new Object[] { value });
			}
		}
	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for (int i = 0; i < obj.length; i++)
			if (oldValues[i] != null)
				method(obj[i], "set" + property, type).invoke(obj[i], new Object[] { oldValues[i] });
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetPropertyAction a = (SetPropertyAction) earlierAction;
		// A null event key never merges.
		if (eventKey == null || !eventKey.equals(a.eventKey) || !Arrays.equals(getChangedObjects(), a.getChangedObjects()))
			return false;
		// Taking the earlier old values makes undo of the merged step restore the state before the
		// whole drag.
		oldValues = a.oldValues;
		return true;
	}

	private static Method method(Object obj, String name, Class arg) {
		try {
			// getMethod finds public methods only, inherited ones included.
			return obj.getClass().getMethod(name, arg == null ? new Class[0] : new Class[] { arg });
		} catch (NoSuchMethodException e) {
			return null;
		}
	}
}
