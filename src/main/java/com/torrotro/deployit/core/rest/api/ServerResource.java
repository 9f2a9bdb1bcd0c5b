/*
 * Exposes server administration over REST: shutdown, maintenance start and stop, repository
 * garbage collection and license reload, plus read-only state and version info. Each of those five
 * admin operations checks ADMIN permission first, then publishes events, and for gc and
 * licenseReload it calls the service before publishing. getState, getInfo and logout perform no
 * permission check. getInfo reads the release version from a classpath properties file and adds
 * registered plugin versions and the JVM classpath entries.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.ServerService;
import com.torrotro.deployit.engine.api.dto.ServerInfo;
import com.torrotro.deployit.engine.api.dto.ServerPluginInfo;
import com.torrotro.deployit.engine.api.dto.ServerState;
import com.torrotro.deployit.engine.spi.event.LicenseReloadCollectedEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStartEvent;
import com.torrotro.deployit.engine.spi.event.MaintenanceStopEvent;
import com.torrotro.deployit.engine.spi.event.RepositoryGarbageCollectedEvent;
import com.torrotro.deployit.engine.spi.event.SystemStoppedEvent;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.gc.GarbageCollectionService;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;

@Controller
public class ServerResource extends AbstractSecuredResource implements ServerService {

    @Autowired
    private GarbageCollectionService garbageCollectionService;

    @Autowired
    private LicenseService licenseService;

    @Override
    public void shutdown() {
        checkPermission(PlatformPermissions.ADMIN);
        // Publishes the system-stopped notice first and the shutdown request second. The method
        // itself stops nothing; listeners on the bus act on these events.
        EventBusHolder.publish(new SystemStoppedEvent());
        EventBusHolder.publish(new ShutdownEvent());
    }

    @Override
    public void startMaintenance() {
        checkPermission(PlatformPermissions.ADMIN);
        EventBusHolder.publish(new MaintenanceStartEvent());
    }

    @Override
    public void stopMaintenance() {
        checkPermission(PlatformPermissions.ADMIN);
        EventBusHolder.publish(new MaintenanceStopEvent());
    }

    @Override
    public ServerState getState() {
        // Reads the mode from the process-wide singleton and copies its string form into the API
        // DTO. The DTO shares the simple name ServerState, hence the fully qualified name here.
        String currentMode = com.torrotro.deployit.ServerState.getInstance().getCurrentMode().toString();
        ServerState state = new ServerState();
        state.setCurrentMode(currentMode);
        return state;
    }

    @Override
    public ServerInfo getInfo() {
        final ClassPathResource resource = new ClassPathResource("com/torrotro/deployit/release.properties");
        final Properties release = new Properties();
        try {
            // try-with-resources closes the stream even if load fails. A missing file or read
            // error raises IOException, which is rethrown below as DeployitException.
            try (InputStream in = resource.getInputStream()) {
                release.load(in);
            }
            ServerInfo si = new ServerInfo();
            // Set to null if the properties file has no version key.
            si.setVersion(release.getProperty("version"));
            for (String plugin : PluginVersions.getRegisteredPlugins()) {
                si.getPluginsInfo().add(new ServerPluginInfo(plugin, PluginVersions.getVersionFor(plugin)));
            }
            // list classpath entries
            si.setClasspathEntries(getServerClassPath());
            return si;
        } catch (IOException e) {
            throw new DeployitException(e);
        }
    }

    @Override
    public void logout() {
        // NOOP
    }

    private static List<String> getServerClassPath() {
        final String classpath = System.getProperty("java.class.path");
        // Splits on the platform separator; for example, "a.jar:b.jar" on Unix gives [a.jar,
        // b.jar]. The result is a fixed-size list backed by the array.
        return Arrays.asList(classpath.split(System.getProperty("path.separator")));
    }

    @Override
    public void gc() {
        checkPermission(PlatformPermissions.ADMIN);
        // The event is published only after the collector returns; an exception skips it.
        garbageCollectionService.runGarbageCollector();
        EventBusHolder.publish(new RepositoryGarbageCollectedEvent());
    }

    @Override
    public void licenseReload() {
        checkPermission(PlatformPermissions.ADMIN);
        licenseService.reload();
        EventBusHolder.publish(new LicenseReloadCollectedEvent());
    }
}
