package com.torrotro.deployit.test.support;

import com.google.common.collect.Sets;
import com.torrotro.overcast.host.CloudHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Class which is meant to prevent 2 tests, which are booting the same cloud box, start the same cloud box. It does
 * not guarantee total isolation since there might be a test which tears down a cloud host manually, which could interfere
 * with other tests.
 */
public class CloudHostRegistry {
    /**
     * A single registry per JVM, shared by every test class, so a host set up by one test is seen
     * as up by the next.
     */
    private static final CloudHostRegistry instance = new CloudHostRegistry();
    private Map<String, StatefulHost> registry = new HashMap<>();

    private CloudHostRegistry() {

    }

    public static CloudHostRegistry getInstance() {
        return instance;
    }

    public void makeSureIsUp(CloudHost cloudHost) {
        synchronized (this) {
            // STARTING and BROKEN count as running too. A host whose setup failed is never retried;
            // every later call throws until reset. Only unknown or DOWN hosts reach setup.
            if (isRegisteredAndRunning(cloudHost.getHostName())) {
                StatefulHost statefulHost = registry.get(cloudHost.getHostName());
                if (statefulHost.state == StatefulHost.State.BROKEN) {
                    throw new HostIsBrokenException("The cloud host which you are trying to put up is broken.");
                } else if (statefulHost.state == StatefulHost.State.STARTING) {
                    throw new HostIsStillStartingException("The cloud host which you are trying to put up is still starting.");
                } else {
                    return;
                }
            }

            // Mark the host as starting before setup, and as broken if setup fails,
            // so that other tests do not try to start the same host again.
            // Entries are keyed by host name, so two CloudHost objects with the same name share
            // one entry.
            registry.put(cloudHost.getHostName(), StatefulHost.starting(cloudHost));
        }
        try {
            cloudHost.setup();
            synchronized (this) {
                registry.put(cloudHost.getHostName(), StatefulHost.up(cloudHost));
            }
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are recorded as BROKEN before being rethrown.
            synchronized (this) {
                registry.put(cloudHost.getHostName(), StatefulHost.broken(cloudHost));
            }
            throw e;
        }
    }

    public synchronized void makeSureIsDown(CloudHost cloudHost) {
        // BROKEN and STARTING hosts are also torn down here, since both count as running.
        if (!isRegisteredAndRunning(cloudHost.getHostName())) {
            return;
        }

        cloudHost.teardown();
        // The host stays registered as DOWN, so a later makeSureIsUp sets it up again.
        registry.put(cloudHost.getHostName(), StatefulHost.down(cloudHost));
    }

    public synchronized void makeSureAllAreDown() {
        // makeSureIsDown only replaces values of existing keys, which does not structurally modify
        // the HashMap, so iterating values here does not fail.
        RuntimeException failure = null;
        for (StatefulHost entry : registry.values()) {
            try {
                makeSureIsDown(entry.host);
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void makeSureAllDownInTheEnd() {
        // Each call adds another hook. Hosts already DOWN when a hook runs are skipped.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                makeSureAllAreDown();
            }
        });
    }

    public synchronized void reset() {
        // Forgets every host without tearing any down. Hosts that were BROKEN become eligible for
        // setup again.
        registry = new HashMap<>();
    }

    private boolean isRegisteredAndRunning(String key) {
        StatefulHost entry = registry.get(key);
        return entry != null && Sets.immutableEnumSet(StatefulHost.State.UP, StatefulHost.State.BROKEN, StatefulHost.State.STARTING).contains(entry.state);
    }

    private static class StatefulHost {
        /**
         * STARTING becomes UP or BROKEN; any of those three becomes DOWN on teardown.
         */
        private enum State { STARTING, UP, BROKEN, DOWN }

        private CloudHost host;
        private State state;

        private StatefulHost(CloudHost host, State state) {
            this.host = host;
            this.state = state;
        }

        static StatefulHost starting(CloudHost host) {
            return new StatefulHost(host, State.STARTING);
        }

        static StatefulHost up(CloudHost host) {
            return new StatefulHost(host, State.UP);
        }

        static StatefulHost down(CloudHost host) {
            return new StatefulHost(host, State.DOWN);
        }

        static StatefulHost broken(CloudHost host) {
            return new StatefulHost(host, State.BROKEN);
        }
    }

    static public class HostIsBrokenException extends RuntimeException {
        public HostIsBrokenException(String message) {
            super(message);
        }
    }

    static public class HostIsStillStartingException extends RuntimeException {
        public HostIsStillStartingException(String message) {
            super(message);
        }
    }
}
