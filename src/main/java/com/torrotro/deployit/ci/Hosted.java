package com.torrotro.deployit.ci;

import java.io.Serializable;

/**
 * Hosted needs an underlying host to do operations on.
 *
 */
public interface Hosted extends Serializable {

	/**
	 * Retrieve the container for this CI
	 * 
	 * @return the host of this CI
	 */
	Host getHost();
}
