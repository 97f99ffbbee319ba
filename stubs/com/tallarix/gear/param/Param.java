// Stand-in for the host program's framework: only the members the plug-in calls.
package com.tallarix.gear.param;

import com.tallarix.gear.device.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One parameter of a device: a list of values (one for a plain value), an access level and an
 * optional constraint. Subclasses say which values fit.
 */
public abstract class Param<T> {

	public static final int READ_ONLY_ACCESS = 0;
	public static final int READ_WRITE_ACCESS = 1;

	/** Who wrote a value: the template, the camera, the device answering a change, or the host. */
	public enum UpdateType {
		Init, Report, SetResponse, UI
	}

	private final ObjectID oid;
	private final List<Object> values = new ArrayList<Object>();
	private volatile int access;
	private volatile Constraint constraint;
	private final List<ParamListener> listeners = new CopyOnWriteArrayList<ParamListener>();

	protected Param(ObjectID oid, Object initialValue, int access, Constraint constraint) {
		this.oid = oid;
		this.access = access;
		this.constraint = constraint;
		values.add(initialValue);
	}

	/** @throws ParameterEncodingException when the value is not of this param's kind */
	protected abstract void checkKind(Object value) throws ParameterEncodingException;

	public ObjectID getOid() {
		return oid;
	}

	public synchronized Object getValue(int index) {
		return index < values.size() ? values.get(index) : null;
	}

	public synchronized Object[] getValue() {
		return values.toArray();
	}

	/** Writes one element; an index past the end appends. */
	public void setValue(Device device, Object value, int index, UpdateType type) throws ParameterEncodingException {
		checkKind(value);
		synchronized (this) {
			if (index < values.size()) {
				values.set(index, value);
			} else {
				values.add(value);
			}
		}
		fireChanged();
	}

	/** An Object[] replaces the whole value; anything else is written to element 0. */
	public void setValue(Device device, Object value, UpdateType type) throws ParameterEncodingException {
		if (!(value instanceof Object[])) {
			setValue(device, value, 0, type);
			return;
		}
		Object[] newValues = (Object[]) value;
		for (Object element : newValues) {
			checkKind(element);
		}
		synchronized (this) {
			values.clear();
			values.addAll(Arrays.asList(newValues));
		}
		fireChanged();
	}

	private void fireChanged() {
		for (ParamListener listener : listeners) {
			listener.paramChanged(this);
		}
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public Constraint getConstraint() {
		return constraint;
	}

	/** Replaces the constraint when the param still holds oldConstraint. */
	public synchronized boolean replaceConstraint(Constraint oldConstraint, Constraint newConstraint) {
		if (constraint != oldConstraint) {
			return false;
		}
		constraint = newConstraint;
		return true;
	}

	public void addParamListener(ParamListener listener) {
		listeners.add(listener);
	}

	/** @return the value in the plain form the host stores (strings, numbers, maps). */
	public Object toSimpleObject(Object value) {
		return value;
	}
}
