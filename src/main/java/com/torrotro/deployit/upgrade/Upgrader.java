/*
 * Drives repository upgrades once, after the bean is constructed. The upgrade list is built once
 * per start and offered to every component, and each upgrade's shouldBeApplied decides against
 * that component's stored version. Applicable upgrades run in their natural order. The console
 * confirmation is asked at most once per Upgrader, because the flag that records a yes is shared
 * across components. Each upgrade is wired (if built without dependencies) and then run, and a JCR
 * upgrade works in a template session that is saved only when it succeeds.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.deployit.ServerLaunchOptions;
import com.torrotro.deployit.XldServerPaths;
import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.ReflectionsHolder;
import com.torrotro.deployit.server.api.upgrade.JcrUpgrade;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Runs at start, when the context creates it: for the server ("deployit") and each registered plugin it
 * reads the version the repository was last upgraded to, runs the upgrades of newer versions in version
 * order, and records each version reached, then the running one. A component the repository has no version
 * of is new there: its initializations run and its running version is recorded, with no upgrades.
 * The central configuration ("central-config") is upgraded the same way when the server home has a
 * conf/central-config.version (setup writes one when it brings an older configuration over), where its version is kept.
 */
@Component
public class Upgrader {
    public static final String SERVER_COMPONENT = "deployit";
    public static final String CENTRAL_CONFIG_COMPONENT = "central-config";
    /**
     * Both reading and writing the central configuration version file use this key, so the file
     * must use exactly this key to be recognized.
     */
    private static final String CENTRAL_CONFIG_VERSION_KEY = "central.configuration.version";

    private final ApplicationContext context;
    private final RepositoryVersionService repositoryVersionService;
    /**
     * Shared across components so the confirmation prompt appears at most once per Upgrader; it is
     * set only after a yes.
     */
    private boolean questionAsked = false;

    @Autowired
    public Upgrader(ApplicationContext context, RepositoryVersionService repositoryVersionService) {
        this.context = context;
        this.repositoryVersionService = repositoryVersionService;
    }

    @PostConstruct
    public void doUpgrade() {
        // Built once and offered to every component, so each instance may be prepared and run for
        // more than one component if it applies.
        List<Upgrade> upgrades = getUpgrades();
        // The linked set keeps the server first and drops a plugin registered under the same name
        // as the server.
        Set<String> components = new LinkedHashSet<>();
        components.add(SERVER_COMPONENT);
        components.addAll(PluginVersions.getRegisteredPlugins());
        for (String component : components) {
            logger.debug("Checking component [{}] for upgrades", component);
            upgradeComponent(component, upgrades);
        }
        // Handled last and only when its file exists; that file then takes the place of the
        // repository version store.
        File centralConfigVersion = XldServerPaths.DEFAULT_CENTRAL_CONFIG_VERSION_FILE;
        if (centralConfigVersion.isFile()) {
            upgradeComponent(CENTRAL_CONFIG_COMPONENT, upgrades, versionFile(centralConfigVersion));
        }
    }

    void upgradeComponent(String component, List<Upgrade> upgrades) {
        upgradeComponent(component, upgrades, repositoryVersionService);
    }

    private void upgradeComponent(String component, List<Upgrade> upgrades, RepositoryVersionService repositoryVersionService) {
        // The server and the central configuration both use the release version; a plugin uses its
        // registered plugin version.
        Version running = Version.valueOf(component, SERVER_COMPONENT.equals(component) || CENTRAL_CONFIG_COMPONENT.equals(component) ? ReleaseInfo.getReleaseInfo().getVersion() : PluginVersions.getVersionFor(component));
        Version stored = repositoryVersionService.readVersionOfComponent(component);
        // For the central configuration this also happens when the file exists but lacks the
        // version key.
        if (stored == null) {
            context.getBeansOfType(RepositoryInitialization.class).values().stream()
                    .filter(i -> component.equals(i.getComponent())).forEach(RepositoryInitialization::doInitialize);
            logger.info("Registering previous unregistered version: [{}]", running);
            repositoryVersionService.storeVersionOfComponent(running);
            return;
        }
        // sorted() uses Upgrade's natural ordering, which fixes the run order across all
        // applicable upgrades.
        List<Upgrade> applicable = upgrades.stream().filter(u -> u.shouldBeApplied(stored)).sorted().collect(Collectors.toList());
        Version reached = stored;
        if (!applicable.isEmpty()) {
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", component, stored, applicable);
            // Asked before the first upgrade of this component. A refusal throws before anything
            // runs for it, while components handled earlier stay upgraded.
            confirm();
            for (Upgrade upgrade : applicable) {
                logger.info("Upgrading to version [{}] with {}", upgrade.upgradeVersion(), upgrade);
                if (!run(prepare(upgrade))) {
                    throw new UpgradeException("Could not perform upgrade %s to upgrade to %s", upgrade.getClass(), upgrade.upgradeVersion());
                }
                // Recorded after each upgrade, so a failure later on restarts after the last one that ran.
                reached = upgrade.upgradeVersion();
                repositoryVersionService.storeVersionOfComponent(reached);
            }
        }
        // Example: stored 9.0, upgrades to 9.5 and 10.0, running 10.1 stores 9.5, then 10.0, then
        // 10.1. If the last upgrade targets a version above the running one, that higher version
        // stays stored.
        if (running.compareTo(reached) > 0) {
            repositoryVersionService.storeVersionOfComponent(running);
        }
    }

    private void confirm() {
        ServerLaunchOptions options = ServerLaunchOptions.getInstance();
        // getInstance may return null, which counts as not forced.
        if (questionAsked || options != null && options.isForceUpgrades()) {
            return;
        }
        System.out.println("*** WARNING ***");
        System.out.println("We detected that we need to upgrade your repository");
        System.out.println("Before continuing we suggest you backup your repository in case the upgrade fails.");
        System.out.println("Please ensure you have 'INFO' level logging configured.");
        System.out.print("Please enter 'yes' if you want to continue [no]: ");
        // read() returns null at end of input, and the null-safe comparison then treats it as a
        // refusal, as it does any answer but 'yes' in any case.
        if (!"yes".equalsIgnoreCase(read())) {
            // Published before the exception, so listeners learn of the shutdown even though the
            // exception then ends this bean's creation.
            EventBusHolder.publish(new ShutdownEvent());
            throw new UpgradeRejectedException("Did not receive an affirmative response on upgrading the repository, shutting down.");
        }
        questionAsked = true;
    }

    /** Upgrades built without their beans (those with a no-argument constructor) get them just before they run. */
    private Upgrade prepare(Upgrade upgrade) {
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        // Checks the constructor the type resolves to, not how the instance was made. A
        // no-argument upgrade received no injection in getUpgrades, so its fields are wired here,
        // each time it is about to run.
        if (BeanUtils.getResolvableConstructor(upgrade.getClass()).getParameterCount() == 0) {
            factory.autowireBean(upgrade);
        }
        return upgrade;
    }

    /** A JCR upgrade works on the nodes of one session, saved when it succeeds. */
    private boolean run(Upgrade upgrade) {
        if (!(upgrade instanceof JcrUpgrade)) {
            return upgrade.doUpgrade();
        }
        // Returns null when no JCR template bean exists, so a server without one fails only when a
        // JCR upgrade actually applies.
        JcrTemplate jcrTemplate = context.getBeanProvider(JcrTemplate.class).getIfAvailable();
        if (jcrTemplate == null) {
            throw new UpgradeException("%s upgrades a JCR repository, which this server does not have", upgrade);
        }
        return jcrTemplate.execute(session -> {
            ((JcrUpgrade) upgrade).setRawRepository(new RawRepositoryImpl(session));
            boolean done = upgrade.doUpgrade();
            if (done) {
                // Saved only on success; on false nothing is saved here and the caller throws.
                session.save();
            }
            return done;
        });
    }

    /**
     * The concrete upgrades on the classpath. Those with a no-argument constructor are only instantiated
     * here, so an upgrade that never applies does not need its beans in this server.
     */
    protected List<Upgrade> getUpgrades() {
        List<Upgrade> upgrades = new ArrayList<>();
        for (Class<? extends Upgrade> type : ReflectionsHolder.getSubTypesOf(Upgrade.class)) {
            int modifiers = type.getModifiers();
            // Skips types that cannot be instantiated on their own: abstract types, anonymous and
            // local classes, and inner classes that need an enclosing instance. Static nested
            // classes are kept.
            if (Modifier.isAbstract(modifiers) || type.isAnonymousClass() || type.isLocalClass() || type.isMemberClass() && !Modifier.isStatic(modifiers)) {
                continue;
            }
            // Upgrades with constructor parameters are created as beans right away, so their
            // dependencies must exist in this server even if the upgrades never apply.
            upgrades.add(BeanUtils.getResolvableConstructor(type).getParameterCount() == 0
                    ? BeanUtils.instantiateClass(type) : context.getAutowireCapableBeanFactory().createBean(type));
        }
        return upgrades;
    }

    /** A version file as setup writes it: central.configuration.version=10.0.0. */
    private static RepositoryVersionService versionFile(File file) {
        return new RepositoryVersionService() {
            public void storeVersionOfComponent(Version version) {
                try {
                    // Replaces the whole file with this single key, dropping any other lines it
                    // held; Files.writeString writes UTF-8.
                    Files.writeString(file.toPath(), CENTRAL_CONFIG_VERSION_KEY + "=" + version.getVersion());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public Version readVersionOfComponent(String component) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file.toPath())) {
                    properties.load(reader);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                String version = properties.getProperty(CENTRAL_CONFIG_VERSION_KEY);
                // A missing key counts as no stored version, which sends the component down the
                // initialization path.
                return version == null ? null : Version.valueOf(component, version.trim());
            }
        };
    }

    protected String read() {
        try {
            // Each call wraps System.in in a new buffered reader that may read ahead beyond one
            // line. It is left open because closing it would close standard input. The line comes
            // back trimmed, or null at end of input.
            String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
            return line == null ? null : line.trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);
}
