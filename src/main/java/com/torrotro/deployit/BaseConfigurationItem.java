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

	@Override
	public String toString() {
		return label;
	}
}
