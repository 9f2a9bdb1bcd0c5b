/*
 * Serves the repository REST API: it checks permissions, validates configuration items (CIs) and
 * turns each change into a repository command published through RepositoryHelper. Reads and
 * existence checks go straight to the underlying repository service. Single-item writes run in a
 * fixed order: permission check, id match, validation, read-access check on linked CIs, command
 * publish, then a re-read so the caller receives the stored state with input-hint messages
 * attached. Artifact uploads first stream their payload into the per-request work directory from
 * WorkdirHolder. CiCollector widens a create to the nested CIs the given items contain.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.core.sql.RepositoryHelper;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemProperties;
import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xldeploy.packager.SourceArtifactEnricher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkTrue;
import static com.torrotro.deployit.io.ArtifactFileUtils.handleArtifact;
import static java.util.Collections.singletonList;
import static java.util.stream.Collectors.toSet;

public class RepositoryResource extends AbstractSecuredResource implements RepositoryService {
    /**
     * Tests READ permission for a single CI id. The bulk read uses it to drop ids the caller may
     * not read instead of failing the whole request.
     */
    public static final Predicate<String> canRead = input -> PlatformPermissions.READ.getPermissionHandler().hasPermission(input);

    private final com.torrotro.deployit.repository.RepositoryService repositoryService;
    private final Validator validator;
    private final RepositoryHelper repositoryHelper;
    private SourceArtifactEnricher sourceArtifactEnricher;

    /**
     * Injected byte-buffer size that copy() allocates for each upload. It must be set and positive
     * for the copy loop to make progress.
     */
    @Value("#{serverConfiguration.uploadFileBufferSize}")
    private Integer uploadFileBufferSize;

    public RepositoryResource(com.torrotro.deployit.repository.RepositoryService repositoryService, Validator validator, SourceArtifactEnricher sourceArtifactEnricher, RepositoryHelper repositoryHelper) {
        this.repositoryService = repositoryService;
        this.validator = validator;
        this.sourceArtifactEnricher = sourceArtifactEnricher;
        this.repositoryHelper = repositoryHelper;
    }

    /**
     * The permission check runs before any repository access, so a denied id fails without
     * touching the repository.
     */
    @Override
    public ConfigurationItem read(String id) {
        checkPermission(PlatformPermissions.READ, id);
        return repositoryService.read(id, 1);
    }

    /**
     * Lenient bulk read: unreadable ids are filtered out, and missing or failing ids are logged
     * and skipped. The result can be shorter than the input, and it keeps the input order of the
     * ids that succeeded.
     */
    public List<ConfigurationItem> read(List<String> ids) {
        List<ConfigurationItem> result = new ArrayList<>();
        ids.stream()
                .filter(canRead)
                .forEach(ciId -> {
                    try {
                        ConfigurationItem entity = repositoryService.read(ciId, 1);
                        result.add(entity);
                    } catch (NotFoundException nfe) {
                        logger.error("No configuration item with ID [{}] exists in the repository", ciId);
                        logger.debug("Exception was:", nfe);
                    } catch (RuntimeException re) {
                        logger.error("Could not read configuration item [{}]", ciId);
                        logger.error("Exception was: ", re);
                    }
                });
        return result;
    }

    /**
     * Same as queryV2 with no id pattern.
     */
    @Override
    public List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        return queryV2(type, parent, ancestor, namePattern, null, lastModifiedBefore, lastModifiedAfter, page, resultPerPage);
    }

    @Override
    public List<ConfigurationItemId> queryV2(Type type, String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
        // Null date bounds stay null and non-null ones become GregorianCalendar. The search
        // therefore receives the same optional bounds the caller sent.
        return list(SearchParametersFactory.createSearchParams(type, page, resultPerPage,
                parent, ancestor, namePattern, idPattern,
                lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null,
                lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null,0));
    }

    /**
     * Same conversion as queryV2, with the extra property filters passed into the search
     * parameters.
     */
    @Override
    public List<ConfigurationItemId> queryV3(Type type,  String parent, String ancestor, String namePattern, String idPattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage , ConfigurationItemProperties properties) {
        return list(SearchParametersFactory.createSearchParams(type,page,resultPerPage, parent,ancestor,namePattern, idPattern,
                lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null,
                lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null, 0, properties));
    }

    @Override
    public List<ConfigurationItemId> candidateValues(String propertyName, String namePattern, long page, long resultPerPage, ConfigurationItem ci) {
        return list(SearchParametersFactory.createSearchParamsForCandidateValues(propertyName, namePattern, page, resultPerPage,ci));
    }

    /**
     * applyPermission adjusts the search parameters before the query, so the repository itself
     * limits results to readable CIs. Each result row is then mapped to a ConfigurationItemId.
     */
    private List<ConfigurationItemId> list(SearchParameters searchParams) {
        PlatformPermissions.READ.getPermissionHandler().applyPermission(searchParams);
        return (List) repositoryService.list(searchParams).stream()
                .map(DtoReader.ciDataToCiId)
                .collect(Collectors.toList());
    }

    /**
     * The path id must match the body's id. For example, path "Applications/app" with body id
     * "Applications/app2" is rejected before anything is validated.
     */
    public ConfigurationItem create(String id, ConfigurationItem ci) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        Checks.checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return createInternal(ci);
    }

    /**
     * The work directory prepared for this call is fetched first because the uploaded bytes are
     * written into it before validation.
     */
    @Workdir(prefix="artifact")
    public ConfigurationItem create(String id, ArtifactAndData aad) {
        final WorkDir workDir = WorkdirHolder.get();
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        final Artifact artifact = aad.getArtifact();
        Checks.checkArgument(id.equals(artifact.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", artifact.getId(), id);
        artifact.setFile(readArtifactData(aad, workDir));
        // Folder artifacts must arrive as an archive; the check runs on the file just written.
        if (artifact instanceof FolderArtifact)
            checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "Folder artifact [%s] is not a valid ZIP archive", artifact.getFile().getName());
        return createInternal(artifact);
    }

    /**
     * Shared create path for plain and uploaded CIs. Hard validation errors come from validateCi,
     * while input-hint messages do not stop the create and are returned on the result.
     */
    private ConfigurationItem createInternal(ConfigurationItem ci) {
        if (ci instanceof SourceArtifact) {
            // Source artifacts are enriched before validation, so anything the enricher sets is
            // included in what gets validated.
            handleArtifact(sourceArtifactEnricher, (SourceArtifact) ci);
        }

        validator.validateCi(ci);
        List<ValidationMessage> validationMessages = validator.validateInputHint(ci);

        List<String> ids = new ArrayList<>();
        // There is no previous state for a new CI and no exempt ids. Every linked CI the caller
        // cannot read is appended to ids, and all of them are reported together.
        repositoryHelper.checkReadAccessOnRelations(null, ci, ids, Collections.emptySet());
        if (!ids.isEmpty())
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);

        // Expands the CI to the nested items it contains, so one CreateCisCommand creates them
        // together. The set drops duplicates.
        Set<ConfigurationItem> ciSet = new CiCollector(singletonList(ci)).collect();
        repositoryHelper.publishCommand(new CreateCisCommand(new ArrayList<>(ciSet)));
        // Re-read so the response reflects what the repository stored rather than the request
        // body.
        ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1);
        configurationItem.get$validationMessages().addAll(validationMessages);
        return configurationItem;
    }

    /**
     * EDIT_REPO is checked only for ids whose parent is not itself in the batch. For the batch
     * {"Applications/a", "Applications/a/1.0"}, only "Applications/a" is checked, because
     * "Applications/a/1.0" has its parent in the batch.
     */
    @Workdir(prefix="artifact")
    @Override
    public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
        Set<String> ciIds = cis.stream().map(ConfigurationItem::getId).collect(toSet());
        ciIds.stream()
                .filter(ciId -> !ciIds.contains(parentId(ciId)))
                .forEach(id -> checkPermission(PlatformPermissions.EDIT_REPO, id));

        validator.validateCis(cis);
        List<String> ids = new ArrayList<>();
        for (ConfigurationItem ci : cis) {
            if (ci instanceof SourceArtifact)
                handleArtifact(sourceArtifactEnricher, (SourceArtifact) ci);
            // Passing the batch ids lets CIs in the same batch link to each other without being
            // flagged as unreadable. Offenders from all CIs gather in one list.
            repositoryHelper.checkReadAccessOnRelations(null, ci, ids, ciIds);
        }
        if (!ids.isEmpty())
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);

        Set<ConfigurationItem> ciSet = new CiCollector(cis).collect();
        RepositoryBaseCommand event = new CreateCisCommand(new ArrayList<>(ciSet));
        repositoryHelper.publishCommand(event);

        // Returns the batch as reloaded from the repository after the command.
        return repositoryHelper.reloadEntities(cis);
    }

    @Override
    public ConfigurationItem update(String id, ConfigurationItem ci) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
        return updateInternal(ci);
    }

    @Workdir(prefix="artifact")
    @Override
    public ConfigurationItem update(String id, ArtifactAndData aad) {
        final WorkDir workDir = WorkdirHolder.get();
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkArgument(id.equals(aad.getArtifact().getId()), "The Configuration item id is [%s], but the id parameter is [%s]", aad.getArtifact().getId(), id);
        aad.getArtifact().setFile(readArtifactData(aad, workDir));
        return updateInternal(aad.getArtifact());
    }

    /**
     * Compares the incoming CI with the stored one before publishing. The file URI must be
     * unchanged and the type must be convertible, and both checks fail before any command is sent.
     */
    private ConfigurationItem updateInternal(ConfigurationItem ci) {
        validator.validateCi(ci);
        List<ValidationMessage> validationMessages = validator.validateInputHint(ci);

        ConfigurationItem previous = repositoryService.read(ci.getId(), false);
        checkArgument(repositoryHelper.isFileUriNotChanged(ci, previous),
                "File URIs cannot be updated. If you want to change the file URI, create a new CI for the artifact. (https://docs.example/xl-deploy/how-to/add-an-externally-stored-artifact-to-a-package.html#changing-the-uri-of-a-deployable-artifact)");

        repositoryHelper.checkIfConvertibleType(ci, previous);

        List<String> ids = new ArrayList<>();
        repositoryHelper.checkReadAccessOnRelations(previous, ci, ids, Collections.emptySet());
        if (!ids.isEmpty())
            throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);

        // The command carries both previous and new state so its handlers can apply the change.
        repositoryHelper.publishCommand(new UpdateCiCommand(previous, ci));

        ConfigurationItem configurationItem = repositoryService.read(ci.getId(), 1, null, false);
        configurationItem.get$validationMessages().addAll(validationMessages);
        return configurationItem;
    }

    /**
     * Decides, per CI in a bulk update, whether it is kept. The walk goes up through ancestors
     * that are also in the batch until it finds an existing CI or the topmost batch member.
     */
    private class MultiUpdatePermissionCheck  implements Predicate<ConfigurationItem> {
        private final Set<String> ciIds;
        private final Set<String> existingIds;
        private final Set<String> canNotEdit;
        private final Map<String, Boolean> permissionCache = new HashMap<>();

        private MultiUpdatePermissionCheck(Set<String> ciIds, Set<String> existingIds) {
            this.ciIds = ciIds;
            this.existingIds = existingIds;
            // Computed once, up front, for the existing ids only. New CIs are never in this set.
            this.canNotEdit = this.existingIds.stream().filter(ciId -> !hasPermission(PlatformPermissions.EDIT_REPO, ciId)).collect(toSet());
        }

        @Override
        public boolean test(ConfigurationItem configurationItem) {
            String currentId = configurationItem.getId();
            // Example: batch {"A/x", "A/x/y"}, existing {"A/x"}. For "A/x/y", the parent "A/x" is
            // in the batch, and "A/x/y" is neither denied nor existing. The walk moves to "A/x",
            // whose parent "A" is outside the batch, so the loop ends and "A/x" is checked
            // directly.
            while (ciIds.contains(parentId(currentId))) {
                if (canNotEdit.contains(currentId))
                    return false;
                if (existingIds.contains(currentId)) {
                    return true;
                }
                currentId = parentId(currentId);
            }
            // Reached with the topmost id in the batch. The cache lets siblings under the same
            // top-level CI share one permission lookup.
            return permissionCache.computeIfAbsent(currentId, id -> hasPermission(PlatformPermissions.EDIT_REPO, id));
        }
    }

    @Override
    public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
        Set<String> ciIds = cis.stream().map(ConfigurationItem::getId).collect(toSet());
        // Existence is queried once per distinct id, and the result drives both the permission
        // walk and the create-or-update step.
        Set<String> existingIds = ciIds.stream().filter(repositoryService::exists).collect(toSet());
        // CIs that fail the check are silently dropped rather than rejected, so the returned list
        // can be shorter than the request.
        List<ConfigurationItem> filteredCis = cis.stream().filter(new MultiUpdatePermissionCheck(ciIds, existingIds)).collect(Collectors.toList());
        return repositoryHelper.createOrUpdateAndReloadCis(filteredCis, Optional.of(existingIds));
    }

    @Override
    public ConfigurationItem move(String id, String targetId) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkPermission(PlatformPermissions.EDIT_REPO, targetId);
        // The root is the segment before the first '/'. For example, "Environments/dev/a" has root
        // "Environments", so moving it to "Infrastructure/x" is refused.
        String idRoot = id.split("/")[0];
        String targetRoot = targetId.split("/")[0];
        checkArgument(idRoot.equals(targetRoot), "Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);
        repositoryHelper.publishCommand(new MoveCiCommand(id, targetId));
        // Reading through read(String) reapplies the READ check on the new location.
        return read(targetId);
    }

    @Override
    public ConfigurationItem copy(String id, String targetId) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        checkPermission(PlatformPermissions.EDIT_REPO, targetId);
        String idRoot = id.split("/")[0];
        String targetRoot = targetId.split("/")[0];
        checkArgument(idRoot.equals(targetRoot), "Cannot copy ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);
        // read(id) supplies the CI type the copy command needs, and it also requires READ on the
        // source.
        repositoryHelper.publishCommand(new CopyCiCommand(id, targetId, read(id).getType()));
        return read(targetId);
    }

    @Override
    public ConfigurationItem rename(String id, String targetName) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
        repositoryHelper.publishCommand(new RenameCiCommand(id, targetName, read(id).getType()));
        // The new id is the parent plus the new name: renaming "Applications/app" to "app2" reads
        // back "Applications/app2".
        String targetId = parentId(id) + '/' + targetName;
        return read(targetId);
    }

    /**
     * Returns everything before the last '/', e.g. "Applications/app/1.0" gives
     * "Applications/app". An id without '/' makes substring throw StringIndexOutOfBoundsException.
     */
    private String parentId(String id) {
        return id.substring(0, id.lastIndexOf('/'));
    }

    /**
     * Validates without persisting. Input-hint messages are added to the given CIs themselves, and
     * the same list is returned.
     */
    public List<ConfigurationItem> validate(List<ConfigurationItem> cis) {
        validator.validateCis(cis);

        for (ConfigurationItem ci : cis) {
            List<ValidationMessage> validationMessages = validator.validateInputHint(ci);
            ci.get$validationMessages().addAll(validationMessages);
        }

        return cis;
    }

    @Override
    public void delete(String id) {
        checkDeletePermission(id);
        repositoryHelper.publishCommand(new DeleteCiCommand(id));
    }

    @Override
    public void deleteList(List<String> ids) {
        // Every id is checked before the single command is published, so one denied id stops the
        // whole batch.
        ids.forEach(this::checkDeletePermission);
        repositoryHelper.publishCommand(new DeleteCisCommand(ids));
    }

    /**
     * One method shared by both delete paths, so they apply the same rule.
     */
    protected void checkDeletePermission(String id) {
        checkPermission(PlatformPermissions.EDIT_REPO, id);
    }

    @Override
    public Boolean exists(String id) {
        return repositoryService.exists(id);
    }

    /**
     * Writes the upload to a file named after the supplied filename inside the request work
     * directory. The nested try blocks close the input before the output, and an IOException is
     * logged and rethrown as DeployitException.
     */
    private LocalFile readArtifactData(ArtifactAndData aad, WorkDir workDir) {
        checkArgument(aad.getFilename() != null, "The filename for the artifact should not be null");
        final LocalFile localFile = workDir.newFile(aad.getFilename());
        try (OutputStream outputStream = localFile.getOutputStream();) {
            try (InputStream inputStream = aad.getDataInputStream()) {
                copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            final String message = "Could not write Artifact data for [" + aad.getArtifact().getId() + "] to [" + localFile + "]";
            logger.error(message, e);
            throw new DeployitException(message);
        }
        return localFile;
    }

    private static final Logger logger = LoggerFactory.getLogger(RepositoryResource.class);

    /**
     * Gathers the given CIs plus, recursively, the CIs they contain through CI-valued properties.
     * Contained CIs are included in a create command this way.
     */
    static class CiCollector {
        
        private Collection<? extends ConfigurationItem> cis;
        
        public CiCollector(Collection<? extends ConfigurationItem> cis) {
            this.cis = cis;
        }

        public Set<ConfigurationItem> collect() {
            Set<ConfigurationItem> collector = new HashSet<>();
            collectNestedCis(cis, collector);
            return collector;
        }
        
        @SuppressWarnings("unchecked")
        private Set<ConfigurationItem> collectNestedCis(Collection<? extends ConfigurationItem> cis, Set<ConfigurationItem> collector) {
            for (ConfigurationItem ci : cis) {
                collector.add(ci);
                for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                    PropertyKind kind = property.getKind();
                    
                    if (kind == PropertyKind.SET_OF_CI || kind == PropertyKind.LIST_OF_CI) {
                        Collection<ConfigurationItem> children = getChildren(ci, property);
                        collectNestedCis(children, collector);
                    } else if (kind == PropertyKind.CI) {
                        Collection<ConfigurationItem> children = getChildrenForCI(ci, property);
                        collectNestedCis(children, collector);
                    } 
                }
            }
            return collector;
        }

        /**
         * A single referenced CI is a child only if it points back at this parent through one of
         * its own containment properties; null values give no children.
         */
        private Collection<ConfigurationItem> getChildrenForCI(ConfigurationItem parent, PropertyDescriptor property) {
            ConfigurationItem ci = (ConfigurationItem) property.get(parent);

            List<ConfigurationItem> children = new ArrayList<>();
            if (ci != null && isChild(ci, parent))
                children.add(ci);
            return children;
        }

        @SuppressWarnings("unchecked")
        private Collection<ConfigurationItem> getChildren(ConfigurationItem parent, PropertyDescriptor property) {
            Collection<ConfigurationItem> references = (Collection) property.get(parent);
            if (property.isAsContainment()) {
                return references;
            }
            
            List<ConfigurationItem> children = new ArrayList<>();
            for (ConfigurationItem ci : references) {
                if (isChild(ci, parent)) {
                    children.add(ci);
                }
            }
            return children;
        }
        
        /**
         * True when any CI-kind containment property on the candidate holds a value equal to the
         * parent.
         */
        private boolean isChild(ConfigurationItem ci, ConfigurationItem parent) {
            for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
                PropertyKind kind = property.getKind();
                if (kind == PropertyKind.CI && property.isAsContainment() && parent.equals(property.get(ci))) {
                    return true;
                }
            }

            return false;
        }
        
    }

    /**
     * Reads until end of stream (-1) and writes only the bytes returned by each read, so a short
     * final read does not write stale buffer contents.
     */
    private void copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[uploadFileBufferSize];
        for (;;) {
            int bytesRead = from.read(buf);
            if (bytesRead == -1) {
                break;
            }
            to.write(buf, 0, bytesRead);
        }
    }
}
