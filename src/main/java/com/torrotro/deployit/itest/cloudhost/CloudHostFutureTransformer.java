/*
 * Provides, for a host's launch future, a function that ItestHostLauncher runs after host setup.
 */
package com.torrotro.deployit.itest.cloudhost;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.torrotro.overcast.host.CloudHost;

public interface CloudHostFutureTransformer {
    public Function<CloudHost, CloudHost> transform(final ListenableFuture<CloudHost> future);
}
