/*
 * Turns ConfigurationItemDto objects received over REST into ConfigurationItem instances built
 * from each type's Descriptor. Every read runs with a context map keyed by id, holding either a
 * dto still waiting to be built (left) or an item already built (right). Property values that name
 * other items are resolved through this map, and ids missing from it are loaded from the
 * repository service and then cached there. An item is put into the context before its properties
 * are copied, so references back to it, including cycles, resolve to that same instance. Artifact
 * bytes sent with a dto are written into the given WorkDir.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.OutputSupplier;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.io.DerivedArtifactFile;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.repository.RepositoryServiceHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.util.Either;
import com.torrotro.deployit.util.PasswordObfuscator;
import com.torrotro.overthere.local.LocalFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationItemDtoReader {

    /**
     * Reads with no work dir. A DerivedArtifact then gets no derived file, and referenced items
     * are loaded from the repository with a null work dir.
     */
    public <T extends ConfigurationItem> T read(ConfigurationItemDto dto) {
        return read(dto, (WorkDir) null);
    }

    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(final ConfigurationItemDto dto, final WorkDir workDir) {
        // Starts from an empty context, so every referenced id other than this dto's own is
        // fetched from the repository service.
        return (T) read(dto, workDir, Maps.<String, Either<ConfigurationItemDto, ConfigurationItem>>newHashMap());
    }

    @SuppressWarnings("unchecked")
    private <T extends ConfigurationItem> T read(final ConfigurationItemDto dto,
            final WorkDir workDir,
            final Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        // Fails on a null dto or id before anything is created. The type string must name an
        // existing type, or checkArgument throws.
        Checks.checkNotNull(dto, "dto");
        Checks.checkNotNull(dto.getId(), "dto.id");
        final Type type = Type.valueOf(dto.getType());
        Checks.checkArgument(type.exists(), "Type %s does not exist", type);
        final Descriptor descriptor = type.getDescriptor();

        final T item = (T) descriptor.newInstance();
        item.setId(dto.getId());
        // Registering the bare instance as a right entry before copyValues means a property that
        // refers back to this id, directly or through a cycle, gets this instance instead of
        // recursing without end. It also replaces any left entry for the id, so later references
        // reuse the built item.
        context.put(item.getId(), Either.<ConfigurationItemDto, ConfigurationItem>right(item));

        copyValues(dto, item, descriptor, workDir, context);

        // The derived file is made only when a work dir is given. It is created after all
        // properties are copied because it is built from the item itself.
        if (item instanceof DerivedArtifact && workDir != null) {
            logger.trace("Setting DerivedFile on {}", dto.getId());
            ((DerivedArtifact) item).setFile(DerivedArtifactFile.create((DerivedArtifact) item));
        }

        return item;
    }

    public ConfigurationItem read(final ArtifactAndData dto, final WorkDir workDir) {
        Checks.checkNotNull(dto, "dto");
        // The artifact is read first. The file holding the sent data is then set on it, so this
        // setFile call comes after any file set during read.
        final Artifact read = (Artifact) read(dto.getArtifact(), workDir);
        read.setFile(readArtifactData(dto, workDir));
        return read;
    }

    private LocalFile readArtifactData(final ArtifactAndData dto, final WorkDir workDir) {
        final String filename = dto.getArtifact().getFilename();
        // The filename must be a plain name so the file lands directly in workDir. For example,
        // "app.war" passes, while "../app.war" or "lib\\a.jar" fail.
        Checks.checkArgument(filename != null, "The filename for the artifact should not be null");
        Checks.checkArgument(isPlainFileName(filename), "The filename for the artifact should be a plain file name: %s", filename);
        final LocalFile localFile = workDir.newFile(filename);
        try {
            // ByteStreams.write opens the stream through the supplier and writes dto.getData() to
            // it. An IOException is rethrown unchecked, with the artifact id and the target file
            // in the message.
            ByteStreams.write(dto.getData(), new OutputSupplier<OutputStream>() {
                @Override
                public OutputStream getOutput() throws IOException {
                    return localFile.getOutputStream();
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(
                    "Could not write Artifact data for " + dto.getArtifact().getId() + " to " + localFile);
        }

        return localFile;
    }

    private static boolean isPlainFileName(final String filename) {
        // Rejects any name that contains a forward or back slash, as well as the names "." and
        // "..".
        return filename.indexOf('/') < 0 && filename.indexOf('\\') < 0 && !".".equals(filename) && !"..".equals(filename);
    }

    private void copyValues(final RepositoryObject src,
            final ConfigurationItem dest,
            final Descriptor descriptor,
            final WorkDir workDir,
            final Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        // Only properties declared by the descriptor are copied, and other keys in the dto values
        // are ignored. A missing or null value leaves the property as the new instance holds it.
        for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            Object o = src.getValues().get(propertyDescriptor.getName());
            if (o == null) {
                continue;
            }
            propertyDescriptor.set(dest, convertValueIfNecessary(o, propertyDescriptor, workDir, context));
        }
    }

    private Object convertValueIfNecessary(final Object dtoValue,
            final PropertyDescriptor propertyDescriptor,
            final WorkDir workDir,
            final Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        Object value = null;
        switch (propertyDescriptor.getKind()) {
            // Password strings go through ensureDecrypted and break. Other strings fall through
            // and are copied unchanged, as are booleans, integers and enums.
            case STRING:
                if (propertyDescriptor.isPassword()) {
                    value = PasswordObfuscator.ensureDecrypted((String) dtoValue);
                    break;
                }
            case BOOLEAN:
            case INTEGER:
            case ENUM:
                value = dtoValue;
                break;
            case SET_OF_STRING:
                value = handleSetOfString(dtoValue);
                break;
            case SET_OF_CI:
                // A CI collection arrives as a collection of ids, and each id is resolved to an
                // item. Copying into a HashSet merges duplicate items and drops order, while the
                // list case below keeps both.
                value = Sets.newHashSet(handleCollectionOfConfigurationItem(dtoValue, workDir, context));
                break;
            case LIST_OF_STRING:
                value = handleListOfString(dtoValue);
                break;
            case LIST_OF_CI:
                value = Lists.newArrayList(handleCollectionOfConfigurationItem(dtoValue, workDir, context));
                break;
            case CI:
                // A single CI reference arrives as one id string.
                value = handleConfigurationItem((String) dtoValue, workDir, context);
                break;
            case MAP_STRING_STRING:
                // The map is copied, so the item does not share the dto's map instance.
                value = (dtoValue != null) ? Maps.newHashMap((Map<String, String>) dtoValue) : null;
                break;
        }

        return value;
    }

    private Collection<ConfigurationItem> handleCollectionOfConfigurationItem(final Object dtoValue, final WorkDir workDir,
            final Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        final Collection<ConfigurationItem> list = Lists.newArrayList();
        final Collection<String> ids = (Collection<String>) dtoValue;
        for (String id : ids) {
            list.add(handleConfigurationItem(id, workDir, context));
        }
        return list;
    }

    private ConfigurationItem handleConfigurationItem(String id, WorkDir workDir,
            Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context) {
        // A left entry is built now through read, which swaps in its right entry, and a right
        // entry is returned as is. For example, with dtos A and B where A refers to B, reading A
        // finds B as left, reads B, and A's property gets that B.
        if (context.containsKey(id)) {
            Either<ConfigurationItemDto, ConfigurationItem> either = context.get(id);

            if (either.getLeft() != null) {
                return read(either.getLeft(), workDir, context);
            } else {
                return either.getRight();
            }
        } else {
            // Ids outside the context come from the repository service. The result is cached under
            // its returned id, so a second reference to it in the same read reuses that object.
            ConfigurationItem ci = RepositoryServiceHolder.getRepositoryService().read(id, workDir);
            context.put(ci.getId(), Either.<ConfigurationItemDto, ConfigurationItem>right(ci));
            return ci;
        }
    }

    private Set<String> handleSetOfString(final Object dtoValue) {
        // Any Collection is accepted and copied, so a value that arrives as a list becomes a set.
        // Anything else throws IllegalStateException.
        if (dtoValue instanceof Set) {
            return Sets.newHashSet((Set) dtoValue);
        } else if (dtoValue instanceof Collection) {
            return Sets.newHashSet((Collection) dtoValue);
        } else {
            throw new IllegalStateException("Did not get a Set of String or other Collection type, but a: " + dtoValue);
        }
    }

    private List<String> handleListOfString(final Object dtoValue) {
        // Any Collection is accepted and copied in iteration order. Anything else throws
        // IllegalStateException.
        if (dtoValue instanceof List) {
            return Lists.newArrayList((List) dtoValue);
        } else if (dtoValue instanceof Collection) {
            return Lists.newArrayList((Collection) dtoValue);
        } else {
            throw new IllegalStateException(
                    "Did not get a List of String or other Collection type, but a: " + dtoValue);
        }
    }

    public List<ConfigurationItem> read(final ConfigurationItemDtos dtos) {
        return read(dtos.getObjects(), null);
    }

    public List<ConfigurationItem> read(final List<ConfigurationItemDto> dtos) {
        return read(dtos, null);
    }

    /**
     * All dtos are put into the context first, so references between dtos in the batch resolve to
     * items built in this batch rather than repository copies. Results keep the input order.
     */
    public List<ConfigurationItem> read(final List<ConfigurationItemDto> dtos, final WorkDir workdir) {
        final List<ConfigurationItem> cis = Lists.newArrayList();
        Map<String, Either<ConfigurationItemDto, ConfigurationItem>> context = buildContext(dtos);
        for (ConfigurationItemDto dto : dtos) {
            ConfigurationItem read = read(dto, workdir, context);
            cis.add(read);
        }
        return cis;
    }

    /**
     * If two dtos share an id, the later one replaces the earlier in the map.
     */
    private Map<String, Either<ConfigurationItemDto, ConfigurationItem>> buildContext(final List<ConfigurationItemDto> dtos) {
        HashMap<String, Either<ConfigurationItemDto, ConfigurationItem>> context = Maps.newHashMap();
        for (ConfigurationItemDto dto : dtos) {
            context.put(dto.getId(), Either.<ConfigurationItemDto, ConfigurationItem>left(dto));
        }
        return context;
    }

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationItemDtoReader.class);
}
