package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

/**
 * A repository upgrade that could not be carried out.
 */
@SuppressWarnings("serial")
public class UpgradeException extends DeployitException {
    public UpgradeException(String message, Object... args) {
        super(message, args);
    }

    public UpgradeException(String message, Throwable cause) {
        super(cause, message);
    }
}
