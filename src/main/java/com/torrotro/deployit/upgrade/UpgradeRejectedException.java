package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.UpgradeException;

/** The user declined an upgrade; the server stops instead of starting on the old repository. */
@SuppressWarnings("serial")
public class UpgradeRejectedException extends UpgradeException {
    public UpgradeRejectedException(String message) {
        super("%s", message);
    }
}
