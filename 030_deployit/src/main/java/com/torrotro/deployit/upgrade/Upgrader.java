/*
 * Brings the repository up to date at startup. For "deployit" and then for each registered plugin,
 * it reads the version stored under /$configuration/versions, keeps the Upgrade beans for that
 * component that say they apply, and runs them grouped by target version in ascending order. Each
 * version gets its own JCR callback that saves the session, and after it the new version is
 * stored. The console prompt comes before the first upgrades: any answer other than yes publishes
 * a ShutdownEvent. A component with no upgrades and no stored version gets the version from
 * PluginVersions recorded.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.event.EventBus;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.boot.PluginVersions;
import com.torrotro.deployit.plugin.api.reflect.ReflectionsHolder;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class Upgrader {
    private ApplicationContext context;
    private JcrTemplate jcrTemplate;

    /**
     * Maps a component name to its Upgrade beans. It is filled by doUpgrade; calling
     * upgradeComponent before that dereferences a null field.
     */
    private ListMultimap<String, Upgrade> upgradeBeans;
    /**
     * Set only after a yes answer. After a refusal the loop keeps going, so the next component
     * with upgrades asks again.
     */
    private boolean questionAsked = false;

    @Autowired
    public Upgrader(ApplicationContext context, JcrTemplate jcrTemplate) {
        this.context = context;
        this.jcrTemplate = jcrTemplate;
    }

    @PostConstruct
    public void doUpgrade() {
        this.upgradeBeans = getUpgrades();

        Set<String> registeredPlugins = PluginVersions.getRegisteredPlugins();
        // "deployit" is checked first, then the registered plugins in the set's iteration order.
        for (String component : Iterables.concat(Lists.newArrayList("deployit"), registeredPlugins)) {
            logger.debug("Checking component [{}] for upgrades", component);
            upgradeComponent(component);
        }
    }

    void upgradeComponent(String component) {
        // A component with no stored property reads as 0.0.0.
        Version version = readVersionOfComponent(component);
        // ensureNotNull turns a null lookup into an empty list, so a component without upgrade
        // beans just gets no upgrades.
        List<Upgrade> upgrades = filterUpgrades(ensureNotNull(upgradeBeans.get(component)), version);
        if (!upgrades.isEmpty()) {
            Collections.sort(upgrades);
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", new Object[]{component, version, upgrades});
            if (!questionAsked) {
                System.out.println("*** WARNING ***");
                System.out.println("We detected that we need to upgrade your Deployit repository");
                System.out.println("Before continuing we suggest you backup your Deployit repository in case the upgrade fails.");
                System.out.println("Please ensure you have 'INFO' level logging configured.");

                System.out.print("Please enter 'yes' if you want to continue [no]: ");
                // read returns null at end of input, and equalsIgnoreCase(null) is false, so
                // closed input leads to shutdown, as does a blank line; "YES" is accepted.
                String readString = read();
                if ("yes".equalsIgnoreCase(readString)) {
                    questionAsked = true;
                    applyUpgrades(upgrades);
                } else {
                    EventBus.publish(new ShutdownEvent());
                }
            } else {
                applyUpgrades(upgrades);
            }
        } else if (version.equals(Version.valueOf(component, "0.0.0"))) {
            Version registeredVersion = Version.valueOf(component, PluginVersions.getVersionFor(component));
            logger.info("Registering previous unregistered version: [{}]", registeredVersion);
            storeVersionOfComponent(registeredVersion);
        }
    }

    /**
     * Runs in its own JCR callback and saves at once, separate from any upgrade's session.
     */
    void storeVersionOfComponent(final Version version) {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = getVersionsNode(session);
                // A property named after the component holds its version string, e.g. deployit =
                // "3.0.0".
                node.setProperty(version.getComponent(), version.getVersion());
                session.save();
                return null;
            }
        });
    }

    Version readVersionOfComponent(final String component) {
        return jcrTemplate.execute(new JcrCallback<Version>() {
            public Version doInJcr(Session session) throws IOException, RepositoryException {
                Node node = getVersionsNode(session);

                if (node.hasProperty(component)) {
                    Property property = node.getProperty(component);
                    return Version.valueOf(component, property.getString());
                } else {
                    return Version.valueOf(component, "0.0.0");
                }
            }
        });
    }

    /**
     * Creates the node when the path is missing. The new node is only saved if the calling
     * callback saves the session.
     */
    private Node getVersionsNode(Session session) throws RepositoryException {
        try {
            return session.getNode("/$configuration/versions");
        } catch (PathNotFoundException e) {
            return session.getRootNode().addNode("$configuration/versions");
        }
    }

    private void applyUpgrades(List<Upgrade> upgrades) {
        // Multimaps.index keeps input order within each version, so the upgrades for one version
        // run in the sorted order filterUpgrades gave them.
        final ImmutableListMultimap<Version, Upgrade> versionToUpgradeMap = Multimaps.index(upgrades, new Function<Upgrade, Version>() {
            public Version apply(Upgrade input) {
                return input.upgradeVersion();
            }
        });
        // Removes duplicate target versions before sorting; upgrades to 3.1, 3.0 and 3.1 give
        // [3.0, 3.1].
        List<Version> sortedVersions = Lists.newArrayList(Sets.newLinkedHashSet(Lists.transform(upgrades, new Function<Upgrade, Version>() {
            public Version apply(Upgrade upgrade) {
                return upgrade.upgradeVersion();
            }
        })));
        Collections.sort(sortedVersions);

        for (final Version version : sortedVersions) {
            logger.info("Upgrading to version [{}]", version);
            jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(Session session) throws IOException, RepositoryException {
                    for (Upgrade upgrade : versionToUpgradeMap.get(version)) {
                        // Each upgrade gets a fresh RawRepositoryImpl over this callback's
                        // session. A false result throws UpgradeException before session.save() is
                        // reached, so that version's pending changes are not saved here.
                        if (!upgrade.doUpgrade(new RawRepositoryImpl(session))) {
                            throw new UpgradeException("Could not perform upgrade %s to upgrade to %s", new Object[]{upgrade.getClass(), upgrade.upgradeVersion()});
                        }
                    }
                    session.save();
                    return null;
                }
            });
            // Stored only after that version's callback has returned, in a separate save.
            storeVersionOfComponent(version);
        }
    }

    /**
     * Keeps the upgrades whose shouldBeApplied accepts the stored version and sorts them by
     * Upgrade's natural order.
     */
    private List<Upgrade> filterUpgrades(Collection<Upgrade> upgrades, final Version repoVersion) {
        List<Upgrade> result = Lists.newArrayList(Collections2.filter(upgrades, new Predicate<Upgrade>() {
            @Override
            public boolean apply(Upgrade input) {
                return input.shouldBeApplied(repoVersion);
            }
        }));
        Collections.sort(result);
        return result;
    }

    /**
     * Creates a new autowired Spring bean for every Upgrade subtype that ReflectionsHolder finds,
     * and keys each one by the component of its upgradeVersion.
     */
    protected ListMultimap<String, Upgrade> getUpgrades() {
        return Multimaps.index(Collections2.transform(ReflectionsHolder.getSubTypesOf(Upgrade.class), new Function<Class<? extends Upgrade>, Upgrade>() {
            public Upgrade apply(Class<? extends Upgrade> input) {
                return (Upgrade) context.getAutowireCapableBeanFactory().createBean(input);
            }
        }), new Function<Upgrade, String>() {
            public String apply(Upgrade input) {
                return input.upgradeVersion().getComponent();
            }
        });
    }

    /**
     * Reads one line from standard input and trims it; returns null at end of stream, and wraps an
     * IOException in a RuntimeException.
     */
    protected String read() {
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        try {
            String readString = br.readLine();
            return readString == null ? readString : readString.trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> List<T> ensureNotNull(List<T> value) {
        return value != null ? value : Lists.<T>newArrayList();
    }

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

}
