/*
 * Validates and applies a bulk create-or-update of configuration items. createOrUpdateCis sorts
 * each incoming CI by whether its id already exists, reads the stored version of existing ones,
 * and checks the file URI, file checksum, type change, read access on linked CIs and readonly
 * properties before recording an old/new Update pair. Read-access denials are gathered across the
 * whole batch and reported together before anything is published. The file-content and readonly
 * checks throw as soon as they fail. The resulting updates are published as one UpdateCisCommand
 * carrying the caller's user name and role names, and createOrUpdateAndReloadCis then rereads the
 * affected CIs.
 */
package com.torrotro.deployit.core.sql;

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
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class RepositoryHelper {

    private final RepositoryService repositoryService;
    /**
     * A CI's type may change only when both its old and new types are instances of at least one
     * type in this list.
     */
    private final List<Type> allowedConvertibleTypes;
    private final RoleService roleService;

    @Autowired
    public RepositoryHelper(RepositoryService repositoryService, RoleService roleService, @Value("#{allowedConvertibleTypes}") List<Type> allowedConvertibleTypes) {
        this.repositoryService = repositoryService;
        this.roleService = roleService;
        this.allowedConvertibleTypes = allowedConvertibleTypes;
    }

    /**
     * Returns null when there is no previous CI, as happens on creation, so callers see a new CI
     * as having no earlier links; the cast is unchecked and the caller picks T.
     */
    private <T> T getOrNull(ConfigurationItem ci, PropertyDescriptor pd) {
        if (ci == null) {
            return null;
        }
        return (T) pd.get(ci);
    }

    private boolean hasPermission(Permission permission, String id) {
        return permission.getPermissionHandler().hasPermission(id);
    }

    /**
     * Returns false only when both are source artifacts and the new non-null URI differs from the
     * stored one; e.g. stored "a", new "b" gives false. A null new URI counts as unchanged.
     */
    public boolean isFileUriNotChanged(ConfigurationItem ci, ConfigurationItem previous) {
        if (ci instanceof SourceArtifact && previous instanceof SourceArtifact) {
            return ((((SourceArtifact) ci).getFileUri() == null) ||
                    ((SourceArtifact) ci).getFileUri().equals(((SourceArtifact) previous).getFileUri()));
        }
        return true;
    }

    /**
     * Throws only when the new artifact has no URI but has a checksum that differs from the stored
     * checksum; a null checksum or an identical checksum passes.
     */
    public void checkIfFileContentNotChanged(ConfigurationItem ci, ConfigurationItem previous) {
        if (ci instanceof SourceArtifact && previous instanceof SourceArtifact) {
            SourceArtifact uploadedArtifact = (SourceArtifact) ci;
            SourceArtifact previousArtifact = (SourceArtifact) previous;
            if (uploadedArtifact.getFileUri() == null && uploadedArtifact.getChecksum() != null && !uploadedArtifact.getChecksum().equals(previousArtifact.getChecksum())) {
                throw new Checks.IncorrectArgumentException("File cannot be updated. If you want to change the file, create a new CI for the artifact");
            }
        }
    }

    /**
     * Joins the names of every readonly property whose value differs from the stored CI into one
     * comma-separated string; an empty string means none changed.
     */
    public void checkIfUpdatedReadonlyProperty(ConfigurationItem ci, ConfigurationItem previous) {
        String propertyDescriptors = ci.getType()
                .getDescriptor()
                .getPropertyDescriptors()
                .stream()
                .filter(PropertyDescriptor::isReadonly)
                .filter(pd -> !pd.areEqual(ci, previous))
                .map(PropertyDescriptor::getName)
                .collect(Collectors.joining(","));
        if (!propertyDescriptors.isEmpty()) {
            throw new Checks.IncorrectArgumentException("Readonly properties [%s] updated. You can only set readonly properties when creating the configuration item.", propertyDescriptors);
        }
    }

    public void checkIfConvertibleType(final ConfigurationItem ci, ConfigurationItem previous) {
        // Equal types pass without consulting the list. E.g. for stored type X, new type Y and
        // list [Z], the check passes only if X and Y are both instanceOf Z.
        if (!previous.getType().equals(ci.getType())) {
            Predicate<Type> instanceOfAllowedType = type -> previous.getType().instanceOf(type) && ci.getType().instanceOf(type);
            Checks.checkArgument(allowedConvertibleTypes.stream().anyMatch(instanceOfAllowedType), "Type of the Configuration Item cannot be changed from [%s] to [%s]",
                    previous.getType(), ci.getType());
        }
    }

    public void publishCommand(RepositoryBaseCommand event) {
        // Roles are resolved from the current authentication at publish time, so the command
        // carries the identity of whoever triggers it.
        List<String> roles = roleService.getRolesFor(Permissions.getAuthentication()).stream().map(Role::getName).collect(Collectors.toList());
        event.setSecurityContext(Permissions.getAuthenticatedUserName(), roles);
        EventBusHolder.publish(event, new ThrowingRuntimeExceptionHandlerStrategy());
    }

    public List<ConfigurationItem> reloadEntities(Collection<ConfigurationItem> cis) {
        // Rereads each CI by its id with 1 as the second argument, keeping the input order, so
        // callers get repository copies rather than the objects they passed in.
        return cis.stream().map(ConfigurationItem::getId).map((id) -> repositoryService.<ConfigurationItem>read(id, 1)).collect(Collectors.toList());
    }


    /**
     * Adds denied ids to nonReadIdAggregator instead of throwing, so one call can report every
     * unreadable link in a batch. A link passes if the stored CI already held it, if its id is in
     * the same batch, or if READ is granted on it.
     */
    public void checkReadAccessOnRelations(ConfigurationItem existingCi, ConfigurationItem updatedCi, List<String> nonReadIdAggregator, Set<String> otherCiIdsInTransaction) {
        Collection<PropertyDescriptor> propertyDescriptors = updatedCi.getType().getDescriptor().getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            // Containment properties are skipped and never checked for READ.
            if (propertyDescriptor.isAsContainment()) continue;
            switch (propertyDescriptor.getKind()) {
                case CI:
                    ConfigurationItem linkedCi = (ConfigurationItem) propertyDescriptor.get(updatedCi);
                    if (linkedCi == null) {
                        continue;
                    }
                    String id = linkedCi.getId();
                    ConfigurationItem existingLinkedCi = getOrNull(existingCi, propertyDescriptor);
                    // E.g. if the stored CI already pointed to the same id, keeping that link
                    // needs no READ permission.
                    if ((existingLinkedCi != null && existingLinkedCi.getId().equals(id)) ||
                            otherCiIdsInTransaction.contains(id) ||
                            hasPermission(PlatformPermissions.READ, id)) {
                        continue;
                    } else {
                        nonReadIdAggregator.add(id);
                    }
                    break;
                case SET_OF_CI:
                case LIST_OF_CI:
                    // Null elements are skipped; each remaining element must be already linked, in
                    // the batch, or readable.
                    Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) propertyDescriptor.get(updatedCi);
                    Collection<ConfigurationItem> existingCis = getOrNull(existingCi, propertyDescriptor);
                    // With no stored CI, the list of existing ids is empty, so no element passes
                    // as already linked.
                    Collection<String> existingLinkedCiIds = (existingCis == null) ? new ArrayList<>() : existingCis.stream().map(ConfigurationItem::getId).collect(Collectors.toList());
                    for (ConfigurationItem configurationItem : cis) {
                        if (configurationItem != null
                                && !existingLinkedCiIds.contains(configurationItem.getId())
                                && !otherCiIdsInTransaction.contains(configurationItem.getId())
                                && !hasPermission(PlatformPermissions.READ, configurationItem.getId())) {
                            nonReadIdAggregator.add(configurationItem.getId());
                        }
                    }
            }
        }
    }

    public List<Update> createOrUpdateCis(List<ConfigurationItem> cis, Optional<Set<String>> maybeExistingIds, SCMTraceabilityData traceabilityData) {
        List<Update> updates = new ArrayList<>();
        // The ids of the whole batch are passed as otherCiIdsInTransaction, so CIs saved together
        // can link to each other without READ.
        Set<String> ciIds = cis.stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        // Take either the pre-fetched CI ids of our bulk or check for each CI if a CI exists in our repository
        Set<String> existingIds = maybeExistingIds.orElseGet(() -> ciIds.stream().filter(repositoryService::exists).collect(Collectors.toSet()));
        List<String> aggregator = new ArrayList<>();

        // The filter runs only for its side effects: it performs the checks and appends Updates,
        // and its collected list is discarded. A CI whose file URI changed returns false, so it
        // gets no Update and raises no error.
        cis.stream().filter(configurationItem -> {
            if (existingIds.contains(configurationItem.getId())) {
                // The stored version is what the file, type, relation and readonly checks compare
                // against, and it becomes the old half of the Update.
                ConfigurationItem previous = repositoryService.read(configurationItem.getId(), 1, null, false);
                if (!isFileUriNotChanged(configurationItem, previous)) {
                    return false;
                }
                checkIfFileContentNotChanged(configurationItem, previous);
                checkIfConvertibleType(configurationItem, previous);
                checkReadAccessOnRelations(previous, configurationItem, aggregator, ciIds);
                checkIfUpdatedReadonlyProperty(configurationItem, previous);
                updates.add(new Update(previous, configurationItem));

            } else {
                // New CIs skip the change checks and get a uniqueness check instead; null is
                // passed as the stored CI, so none of their links count as already held.
                CiRepositoryUtils.checkApplicationOnUniqueness(configurationItem);
                checkReadAccessOnRelations(null, configurationItem, aggregator, ciIds);
                updates.add(new Update(null, configurationItem));
            }
            return true;
        }).collect(Collectors.toList());

        // This runs only after every CI is processed and before the command is published, so one
        // unreadable link stops the whole batch.
        if (!aggregator.isEmpty()) {
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + aggregator);
        }
        // traceabilityData may be null, as passed by createOrUpdateAndReloadCis.
        UpdateCisCommand command = new UpdateCisCommand(updates, traceabilityData);
        publishCommand(command);
        return updates;
    }

    public List<ConfigurationItem> createOrUpdateAndReloadCis(List<ConfigurationItem> cis, Optional<Set<String>> maybeExistingIds) {
        List<Update> updates = createOrUpdateCis(cis, maybeExistingIds, null);
        // Only the new CIs held in updates are reread, so CIs skipped for a changed file URI are
        // absent from the result.
        return reloadEntities(updates.stream().map(Update::getNewCi).collect(Collectors.toList()));
    }
}
