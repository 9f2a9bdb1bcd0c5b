package com.torrotro.deployit.server.api.upgrade;

import com.torrotro.deployit.server.api.repository.RawRepository;

/**
 * An upgrade that works on the JCR repository's nodes. The upgrader hands it the repository
 * before it runs.
 */
public abstract class JcrUpgrade extends Upgrade {
    private RawRepository repository;

    public void setRawRepository(RawRepository repository) {
        this.repository = repository;
    }

    public abstract boolean doUpgrade(RawRepository repository) throws UpgradeException;

    @Override
    public boolean doUpgrade() throws UpgradeException {
        return doUpgrade(repository);
    }
}
