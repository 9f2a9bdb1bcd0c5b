/*
 * Exception that passes its id and parameters unchanged to the DeployitException constructor.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.exception.DeployitException;

public class ItemAlreadyExistsException extends DeployitException {

    public ItemAlreadyExistsException(String id, Object... params) {
        super(id, params);
    }

}
