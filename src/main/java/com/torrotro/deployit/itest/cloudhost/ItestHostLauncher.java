/*
 * Starts cloud hosts by name in the background, keeps one future per name for the whole process,
 * and tears the hosts down when the JVM exits. launch runs the lookup and setup on a pooled
 * thread. It keeps that raw future in setupRegistry, then chains every registered transformer onto
 * it and stores the final future in hostRegistry. At shutdown the final future is tried first,
 * with a fallback to the raw one, so a host whose transformer failed is still torn down. The
 * registries are read and written under the instance lock.
 */
package com.torrotro.deployit.itest.cloudhost;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.torrotro.overcast.host.CloudHost;
import com.torrotro.overcast.host.CloudHostFactory;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.apache.log4j.MDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItestHostLauncher {
    private static Logger LOG = LoggerFactory.getLogger(ItestHostLauncher.class);

    public static final String MDC_KEY = "ProvisionedVm";

    /**
     * A cached pool wrapped so it returns ListenableFutures; setup and every transformer stage run
     * on it.
     */
    protected final ListeningExecutorService vmExecutor;

    protected final Map<String, ListenableFuture<CloudHost>> hostRegistry = Maps.newHashMap();

    /**
     * Holds only the setup future, so shutdown can still reach the host when a later transformer
     * stage has failed.
     */
    private final Map<String, ListenableFuture<CloudHost>> setupRegistry = Maps.newHashMap();

    /**
     * Applied in insertion order at launch time; adding a transformer later does not affect hosts
     * already launched.
     */
    protected List<CloudHostFutureTransformer> transformers = Lists.newArrayList();

    private static ItestHostLauncher singleton = null;

    /**
     * Lazy creation under the class lock guarantees one instance and so one shutdown hook.
     */
    public static synchronized ItestHostLauncher getInstance() {
        if (singleton != null) {
            return singleton;
        }

        singleton = new ItestHostLauncher();
        return singleton;
    }

    /**
     * Adds a shutdown hook that shuts down the vms when the JVM exits.
     */
    protected ItestHostLauncher() {
        vmExecutor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        addVirtualMachineShutdownHook();
    }

    public void addTransformer(CloudHostFutureTransformer transformer) {
        transformers.add(transformer);
    }

    /**
     * A repeated name returns the cached future, so a host is never launched twice.
     */
    public synchronized ListenableFuture<CloudHost> launch(final String host) {
        if (hostRegistry.containsKey(host)) {
            LOG.debug("Returning existing cloudhost for {}", host);
            return hostRegistry.get(host);
        }

        LOG.debug("launcher: submit future {}", host);
        ListenableFuture<CloudHost> future = vmExecutor.submit(new Callable<CloudHost>() {
            @Override
            public CloudHost call() throws Exception {
                try {
                    // The MDC is per-thread; removing the key in finally keeps pooled threads from
                    // tagging later log lines with this host.
                    MDC.put(MDC_KEY, new String(host));
                    LOG.info("itest host '{}' starting", host);
                    CloudHost cloudHost = CloudHostFactory.getCloudHost(host);
                    LOG.debug("itest host '{}' setup", host);
                    cloudHost.setup();
                    LOG.info("itest host '{}' started", host);
                    return cloudHost;
                }
                finally {
                    MDC.remove(MDC_KEY);
                }
            }
        });

        setupRegistry.put(host, future);

        LOG.debug("launcher: adding transformers {}", host);
        for (CloudHostFutureTransformer t : transformers) {
            // Each stage gets the future built so far and runs on vmExecutor once it completes. An
            // exception in any stage fails every later future in the chain.
            future = Futures.transform(future, t.transform(future), vmExecutor);
        }

        LOG.debug("launcher: registering {}", host);
        hostRegistry.put(host, future);
        return future;
    }

    /**
     * Throws NoSuchElementException unless launch was called for this name first.
     */
    public synchronized ListenableFuture<CloudHost> getCloudHostFuture(String host) {
        LOG.debug("Looking up future for host {}", host);
        if (!hostRegistry.containsKey(host)) {
            throw new NoSuchElementException(String.format("No such host '%s' launch it first", host));
        }
        return hostRegistry.get(host);
    }

    public synchronized void shutdown() {
        LOG.info("Shutting down ItestHostLauncher");
        // The executor stays open while shutdownHosts blocks on each host, so pending transformer
        // stages can still be scheduled.
        shutdownHosts();
        vmExecutor.shutdown();
    }

    /**
     * Called from the constructor; each further call registers another hook that calls shutdown
     * again.
     */
    public void addVirtualMachineShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                LOG.debug("Shutdown hook: shutting down virtual machines");
                ItestHostLauncher.this.shutdown();
                LOG.debug("Shutdown hook: completed.");
            }
        });
    }

    private void shutdownHosts() {
        // Hosts are torn down one at a time, each waiting for its own future.
        for (Map.Entry<String, ListenableFuture<CloudHost>> entry : hostRegistry.entrySet()) {
            try {
                // Blocks until setup and all transformers are done. If a transformer failed, the
                // host from setup is torn down; if setup failed, there is no host and it is skipped.
                CloudHost ch;
                try {
                    ch = entry.getValue().get();
                }
                catch (ExecutionException chainFailure) {
                    ch = setupRegistry.get(entry.getKey()).get();
                }
                LOG.debug("Shutting down itest host '{}'", ch.getHostName());
                ch.teardown();
            }
            catch (InterruptedException | ExecutionException e) {
                /* This is ok, it means setup failed. */
                LOG.debug("Shutting down Executor.");
            }
        }
    }
}
