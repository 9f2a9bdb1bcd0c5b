/*
 * Holds an artifact configuration item together with an optional binary payload as a stream. A
 * null stream means no payload is held, which containsData reports.
 */
package com.torrotro.deployit.repository;

import java.io.InputStream;

public class ArtifactEntity extends ConfigurationItemEntity {

	/**
	 * Null until setData is called or after clearData; this state decides whether a payload is
	 * present.
	 */
	private InputStream data;

	public ArtifactEntity(ArchetypeEntity configurationItemArchetype) {
		super(configurationItemArchetype);
	}

	public ArtifactEntity(String configurationItemTypeName) {
		super(configurationItemTypeName);
	}

	public boolean containsData() {
		return data != null;
	}

	public void clearData() {
		data = null;
	}

	public InputStream getData() {
		return data;
	}

	public void setData(InputStream data) {
		this.data = data;
	}
}
