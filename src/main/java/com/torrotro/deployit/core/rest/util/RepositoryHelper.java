package com.torrotro.deployit.core.rest.util;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCisCommand;
import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.CiRepositoryUtils;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The repository resource's checks on CIs it stores, and the publishing of its repository commands
 * (with the user and roles they are made for) for the repository to carry out.
 */
@Component
public class RepositoryHelper {
    private final RepositoryService repositoryService;
    private final RoleService roleService;
    private final List<Type> allowedConvertibleTypes;

    @Autowired
    public RepositoryHelper(RepositoryService repositoryService, RoleService roleService, @Value("#{allowedConvertibleTypes}") List<Type> allowedConvertibleTypes) {
        this.repositoryService = repositoryService;
        this.roleService = roleService;
        this.allowedConvertibleTypes = allowedConvertibleTypes;
    }

    /** A file URI may not change; a new CI without one keeps the stored one. */
    public boolean isFileUriNotChanged(ConfigurationItem ci, ConfigurationItem previous) {
        if (ci instanceof SourceArtifact && previous instanceof SourceArtifact) {
            String uri = ((SourceArtifact) ci).getFileUri();
            return uri == null || uri.equals(((SourceArtifact) previous).getFileUri());
        }
        return true;
    }

    /** The type may change only between two types that are both one of the allowed convertible types. */
    public void checkIfConvertibleType(ConfigurationItem ci, ConfigurationItem previous) {
        if (!previous.getType().equals(ci.getType())) {
            Checks.checkArgument(allowedConvertibleTypes.stream().anyMatch(t -> previous.getType().instanceOf(t) && ci.getType().instanceOf(t)),
                    "Type of the Configuration Item cannot be changed from [%s] to [%s]", previous.getType(), ci.getType());
        }
    }

    public void publishCommand(RepositoryBaseCommand command) {
        List<String> roles = roleService.getRolesFor(Permissions.getAuthentication()).stream().map(Role::getName).collect(Collectors.toList());
        command.setSecurityContext(Permissions.getAuthenticatedUserName(), roles);
        EventBusHolder.publish(command, new ThrowingRuntimeExceptionHandlerStrategy());
    }

    public List<ConfigurationItem> reloadEntities(Collection<ConfigurationItem> cis) {
        return cis.stream().map(ci -> repositoryService.<ConfigurationItem>read(ci.getId(), 1)).collect(Collectors.toList());
    }

    /**
     * Adds the id of each linked (not contained) CI the user may not read to nonReadIds, except links the
     * existing CI already had and links to CIs of the same request.
     */
    @SuppressWarnings("unchecked")
    public void checkReadAccessOnRelations(ConfigurationItem existingCi, ConfigurationItem updatedCi, List<String> nonReadIds, Set<String> idsInRequest) {
        for (PropertyDescriptor pd : updatedCi.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isAsContainment()) continue;
            Collection<ConfigurationItem> linked, before;
            switch (pd.getKind()) {
                case CI:
                    linked = pd.get(updatedCi) == null ? Collections.emptyList() : Collections.singletonList((ConfigurationItem) pd.get(updatedCi));
                    before = existingCi == null || pd.get(existingCi) == null ? Collections.emptyList() : Collections.singletonList((ConfigurationItem) pd.get(existingCi));
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    linked = (Collection<ConfigurationItem>) pd.get(updatedCi);
                    before = existingCi == null ? Collections.emptyList() : (Collection<ConfigurationItem>) pd.get(existingCi);
                    break;
                default:
                    continue;
            }
            Set<String> beforeIds = before.stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
            for (ConfigurationItem ci : linked) {
                if (ci != null && !beforeIds.contains(ci.getId()) && !idsInRequest.contains(ci.getId())
                        && !PlatformPermissions.READ.getPermissionHandler().hasPermission(ci.getId())) {
                    nonReadIds.add(ci.getId());
                }
            }
        }
    }

    /** Creates the new CIs and updates the existing ones in one command; returns them as stored. */
    public List<ConfigurationItem> createOrUpdateAndReloadCis(List<ConfigurationItem> cis, Optional<Set<String>> maybeExistingIds) {
        Set<String> ciIds = cis.stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        Set<String> existingIds = maybeExistingIds.orElseGet(() -> ciIds.stream().filter(repositoryService::exists).collect(Collectors.toSet()));
        List<Update> updates = new ArrayList<>();
        List<String> nonReadIds = new ArrayList<>();
        for (ConfigurationItem ci : cis) {
            ConfigurationItem previous = null;
            if (existingIds.contains(ci.getId())) {
                previous = repositoryService.read(ci.getId(), 1, null, false);
                if (!isFileUriNotChanged(ci, previous)) continue;
                checkIfConvertibleType(ci, previous);
            } else {
                CiRepositoryUtils.checkApplicationOnUniqueness(ci);
            }
            checkReadAccessOnRelations(previous, ci, nonReadIds, ciIds);
            updates.add(new Update(previous, ci));
        }
        if (!nonReadIds.isEmpty())
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + nonReadIds);
        publishCommand(new UpdateCisCommand(updates));
        return reloadEntities(updates.stream().map(Update::getNewCi).collect(Collectors.toList()));
    }
}
