package com.torrotro.deployit.plugin.api.udm;

/** A deployed that embedded deployeds are deployed into: every deployed, as the deployed generation and change sets treat them. */
public interface EmbeddedDeployedContainer<D extends Deployable, C extends Container> extends Container {
    D getDeployable();

    void setDeployable(D deployable);

    C getContainer();

    void setContainer(C container);
}
