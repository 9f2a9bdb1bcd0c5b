/*
 * Brings the JCR repository up to date at startup by running upgrade beans for the core "deployit"
 * component and then for each registered plugin. Every Upgrade subtype is created through Spring
 * and grouped by the component of its target version. For each component, the stored version is
 * read from a property on the /$configuration/versions node, and the upgrades that accept that
 * version are selected. The operator must confirm on the console before any upgrade runs. Upgrades
 * then run one target version at a time, and the stored version advances after each one.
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
     * Upgrades grouped by component name; doUpgrade fills this before it calls upgradeComponent,
     * which relies on it being set.
     */
    private ListMultimap<String, Upgrade> upgradeBeans;

    /**
     * Set only after a 'yes' answer, so one confirmation covers later components; after a refusal
     * it stays false and the next component with upgrades prompts again.
     */
    private boolean questionAsked = false;

    @Autowired
    public Upgrader(ApplicationContext context, JcrTemplate jcrTemplate) {
        this.context = context;
        this.jcrTemplate = jcrTemplate;

    }

    /**
     * Runs after Spring has injected the constructor arguments; "deployit" is always checked
     * first, then the registered plugins in the set's iteration order.
     */
    @PostConstruct
    public void doUpgrade() {
        upgradeBeans = getUpgrades();
        Set<String> registeredPlugins = PluginVersions.getRegisteredPlugins();
        for (String component : Iterables.concat(Lists.newArrayList("deployit"), registeredPlugins)) {
            logger.debug("Checking component [{}] for upgrades", component);
            upgradeComponent(component);
        }
    }

    /**
     * The stored version falls back to 0.0.0 when the component has no property, so a new
     * component is offered every upgrade whose shouldBeApplied accepts 0.0.0.
     */
    void upgradeComponent(String component) {
        Version componentVersion = readVersionOfComponent(component);
        List<Upgrade> applicableUpgrades = filterUpgrades(ensureNotNull(upgradeBeans.get(component)), componentVersion);
        if (!applicableUpgrades.isEmpty()) {
            Collections.sort(applicableUpgrades);
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", new Object[]{component, componentVersion, applicableUpgrades});
            if (!questionAsked) {
                System.out.println("*** WARNING ***");
                System.out.println("We detected that we need to upgrade your Deployit repository");
                System.out.println("Before continuing we suggest you backup your Deployit repository in case the upgrade fails.");
                System.out.println("Please ensure you have 'INFO' level logging configured.");
                System.out.print("Please enter 'yes' if you want to continue [no]: ");
                String response = read();
                // A null reply (end of input) or any answer other than 'yes' in any case publishes
                // a shutdown without applying anything; the return skips only this component, and
                // the loop in doUpgrade continues.
                if (!"yes".equalsIgnoreCase(response)) {
                    EventBus.publish(new ShutdownEvent());
                    return;
                }
                questionAsked = true;
            }

            applyUpgrades(applicableUpgrades);
        } else {
            // With no upgrades and a version equal to 0.0.0 (stored or absent), the plugin's
            // current version is recorded as a baseline; for example, an unrecorded plugin that
            // reports 1.2 gets 1.2 stored.
            if (componentVersion.equals(Version.valueOf(component, "0.0.0"))) {
                //in this case we have no upgrades for this component, we have no version of it installed and there is a version specified.
                Version currentPluginVersion = Version.valueOf(component, PluginVersions.getVersionFor(component));
                logger.info("Registering previous unregistered version: [{}]", currentPluginVersion);
                storeVersionOfComponent(currentPluginVersion);
            }
        }
    }

    /**
     * Writes the version as a string property named after the component and saves the session at
     * once.
     */
    void storeVersionOfComponent(final Version version) {
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                Node node = getVersionsNode(session);
                node.setProperty(version.getComponent(), version.getVersion());
                session.save();
                return null;
            }
        });
    }


    Version readVersionOfComponent(final String component) {
        return jcrTemplate.execute(new JcrCallback<Version>() {
            @Override
            public Version doInJcr(Session session) throws IOException, RepositoryException {
                Node node = getVersionsNode(session);
                if (node.hasProperty(component)) {
                    Property versionProp = node.getProperty(component);
                    return Version.valueOf(component, versionProp.getString());
                } else {
                    return Version.valueOf(component, "0.0.0");
                }
            }
        });
    }

    /**
     * Fetches the absolute versions node and adds it beneath the root when the path is missing;
     * the new node persists only through a later session.save() on the same session.
     */
    private Node getVersionsNode(Session session) throws RepositoryException {
        try {
            return session.getNode("/$configuration/versions");
        } catch (PathNotFoundException pnfe) {
            Node root = session.getRootNode();
            return root.addNode("$configuration/versions");
        }
    }

    /**
     * Example: upgrades targeting 1.1, 1.1 and 1.2 give versions [1.1, 1.2]; both 1.1 upgrades run
     * in one callback with one save, 1.1 is stored, and then 1.2 follows.
     */
    private void applyUpgrades(List<Upgrade> applicableUpgrades) {
        final ImmutableListMultimap<Version, Upgrade> versionToUpgradeMap = Multimaps.index(applicableUpgrades, new Function<Upgrade, Version>() {
            @Override
            public Version apply(Upgrade input) {
                return input.upgradeVersion();
            }
        });
        // The linked set drops duplicate versions; the sort then puts them in Version's natural
        // order.
        List<Version> versions = Lists.newArrayList(Sets.newLinkedHashSet(Lists.transform(applicableUpgrades, new Function<Upgrade, Version>() {
            @Override
            public Version apply(Upgrade input) {
                return input.upgradeVersion();
            }
        })));
        Collections.sort(versions);

        for (final Version version : versions) {
            logger.info("Upgrading to version [{}]", version);
            jcrTemplate.execute(new JcrCallback<Object>() {
                @Override
                public Object doInJcr(final Session session) throws IOException, RepositoryException {

                    for (Upgrade applicableUpgrade : versionToUpgradeMap.get(version)) {

                        final Boolean result = applicableUpgrade.doUpgrade(new RawRepositoryImpl(session));
                        // A false result throws before session.save(), so that version's changes
                        // are not saved, the stored version stays at the last completed step and
                        // later versions are not attempted.
                        if (!result) {

                            throw new UpgradeException("Could not perform upgrade %s to upgrade to %s", applicableUpgrade.getClass(), applicableUpgrade.upgradeVersion());
                        }
                    }
                    session.save();
                    return null;
                }
            });
            storeVersionOfComponent(version);
        }

    }

    /**
     * Returns a new mutable list of the upgrades whose shouldBeApplied accepts the repository
     * version, sorted in Upgrade's natural order.
     */
    private List<Upgrade> filterUpgrades(final Collection<Upgrade> upgradeBeans, final Version repoVersion) {
        final List<Upgrade> applicableUpgrades = Lists.newArrayList(
                Collections2.filter(upgradeBeans, new Predicate<Upgrade>() {
                    @Override
                    public boolean apply(final Upgrade input) {
                        return input.shouldBeApplied(repoVersion);
                    }
                })
        );
        Collections.sort(applicableUpgrades);
        return applicableUpgrades;
    }

    /**
     * Multimaps.index walks the lazy transformed view once, so Spring creates and autowires one
     * instance per Upgrade subtype, and each instance is keyed by its target version's component.
     */
    protected ListMultimap<String, Upgrade> getUpgrades() {
        Set<Class<? extends Upgrade>> upgradeClasses = ReflectionsHolder.getSubTypesOf(Upgrade.class);
        return Multimaps.index(Collections2.transform(upgradeClasses, new Function<Class<? extends Upgrade>, Upgrade>() {
            @Override
            public Upgrade apply(Class<? extends Upgrade> input) {
                return (Upgrade) context.getAutowireCapableBeanFactory().createBean(input);
            }
        }), new Function<Upgrade, String>() {
            @Override
            public String apply(Upgrade input) {
                return input.upgradeVersion().getComponent();
            }
        });


    }


    /**
     * Replaces a missing group with an empty list so that filtering proceeds unchanged.
     */
    private static <T> List<T> ensureNotNull(List<T> list) {
        return list == null ? Lists.<T>newArrayList() : list;
    }

    /**
     * Reads one line from standard input and trims it; returns null at end of input.
     */
    protected String read() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            final String line = stdin.readLine();
            if (line == null) {
                return line;
            }
            return line.trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
}
