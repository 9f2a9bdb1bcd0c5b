package com.torrotro.deployit;

import java.io.Serializable;

/**
 * Represents a change in a configuration item.
 *
 * @param <T> the type of configuration item this change applies to
 */
public interface Change<T extends Serializable> {
	/**
	 * Returns the class of the CI type this change applies to.
	 * @return the class of the CI type this change applies to
	 */
	public Class<T> getConfigurationItemClass();

	/**
	 * Returns true if this change represents the addition of a configuration
	 * item. Returns false otherwise.
	 */
	public boolean isAddition();

	/**
	 * Returns true if this change represents a modification to a configuration
	 * item. Returns false otherwise.
	 */
	public boolean isModification();

	/**
	 * Returns true if this change represents the deletion of a configuration
	 * item. Returns false otherwise.
	 */
	public boolean isDeletion();

	/**
	 * Returns the old revision of the configuration item. In case of an
	 * addition this method should return null.
	 * @return the old revision of the configuration item. In case of an
	 * addition this method should return null.
	 */
	public T getOldRevision();

	/**
	 * Returns the new revision of the configuration item. In case of a deletion
	 * this method should return null.
	 * @return the new revision of the configuration item. In case of an
	 * deletion this method should return null.
	 */
	public T getNewRevision();
}
