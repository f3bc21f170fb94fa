/*
 * Base class with a sticky modified flag. updateModifiedStatus can turn the flag on, but only
 * setModified turns it off.
 */
package com.drasator.apps.common;

public class ValueObject {

	private boolean isModified = false;

	public ValueObject() {
		super();
	}
	
	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	public boolean isModified() {
		return isModified;
	}

	/**
	 * Runs only while the flag is false. Unequal or one-sided null values set it; for example, "a"
	 * to null sets it. Equal values leave it unchanged unless the new value is a ValueObject that
	 * reports itself modified.
	 */
	public void updateModifiedStatus(Object oldValue, Object newValue) {

		if (!isModified) {

			if (oldValue == null && newValue == null) {
				isModified = false;
			} else if ((oldValue == null && newValue != null) || (oldValue != null && newValue == null)) {
				isModified = true;
			} else if (oldValue == null || !oldValue.equals(newValue)) {
				isModified = true;
			} else if (newValue instanceof ValueObject) {
				isModified = ((ValueObject) newValue).isModified();
			}

		}

	}

}
