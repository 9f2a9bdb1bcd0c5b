package com.torrotro.deployit.service.deployment;

/** A generator that works on what the next generator of the chain makes. */
public abstract class AbstractChainGenerator implements DeployedGenerator {
    protected final DeployedGenerator nextGenerator;

    protected AbstractChainGenerator(DeployedGenerator nextGenerator) {
        this.nextGenerator = nextGenerator;
    }
}
