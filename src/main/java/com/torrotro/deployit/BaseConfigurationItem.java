package com.torrotro.deployit;

import java.io.Serializable;

/**
 * Base of the annotated configuration items: a CI is known by its label, which is also its text form.
 */
public abstract class BaseConfigurationItem implements Serializable {

	@ConfigurationItemLabel
	protected String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** CIs of one type are the same CI when they have the same label; unlabelled ones only when identical. */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		return label != null && o != null && o.getClass() == getClass() && label.equals(((BaseConfigurationItem) o).label);
	}

	@Override
	public int hashCode() {
		return label == null ? System.identityHashCode(this) : label.hashCode();
	}

	@Override
	public String toString() {
		return label;
	}
}
