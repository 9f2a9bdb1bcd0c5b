/*
 * Turns ConfigurationItem instances into ConfigurationItemDto objects for REST replies, mirroring
 * the reader's value forms. Each property listed by the item's descriptor is written by kind:
 * scalars as strings, string collections as copies, and referenced items only as their ids.
 * Artifacts become ArtifactDto and carry only the file name, not the data. Overloads attach
 * validation messages, taken either from ValidationMessage objects or, for deployeds keyed false,
 * from one fixed message.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.dto.ArtifactDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.Message;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.util.PasswordObfuscator;
import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationItemDtoWriter {

    /**
     * Items are written one at a time, in the collection's iteration order.
     */
    public ConfigurationItemDtos write(final Collection<ConfigurationItem> cis) {
        ConfigurationItemDtos dtos = new ConfigurationItemDtos();
        for (ConfigurationItem ci : cis) {
            dtos.add(write(ci));
        }
        return dtos;
    }

    public ConfigurationItemDto write(final ConfigurationItem ci) {
        ConfigurationItemDto dto;
        // Only the file's name goes into the dto, and an artifact with no file gets no filename.
        if (ci instanceof Artifact) {
            dto = new ArtifactDto(ci.getType().toString());
            dto.setId(ci.getId());
            OverthereFile file = ((Artifact) ci).getFile();
            if (file != null) {
                ((ArtifactDto) dto).setFilename(file.getName());
            }
        } else {
            dto = new ConfigurationItemDto(ci.getId(), ci.getType().toString());
        }
        copyValues(ci, dto);
        return dto;
    }

    private void copyValues(final ConfigurationItem ci, final ConfigurationItemDto dto) {
        final Descriptor descriptor = DescriptorRegistry.getDescriptor(ci.getType());
        for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
            Object value = pd.get(ci);
            // Null properties are left out of the dto entirely, so the reader treats them as
            // absent.
            if (value == null) {
                continue;
            }
            switch (pd.getKind()) {
                // Password strings pass through ensureEncrypted and then fall through, like other
                // strings, booleans, integers and enums, to be stored through toString. For
                // example, the INTEGER 8080 is stored as "8080".
                case STRING:
                    if (pd.isPassword()) {
                        value = PasswordObfuscator.ensureEncrypted((String) value);
                    }
                case BOOLEAN:
                case INTEGER:
                case ENUM:
                    dto.setProperty(pd.getName(), value.toString());
                    break;
                case SET_OF_STRING:
                    dto.setProperty(pd.getName(), Sets.newHashSet((Collection<String>) value));
                    break;
                case SET_OF_CI:
                    // Collections2.transform gives a lazy view of ids. Copying it into a HashSet
                    // or ArrayList fixes the ids at write time.
                    dto.setProperty(pd.getName(), Sets.newHashSet(transformCollectionOfCi((Collection) value)));
                    break;
                case LIST_OF_STRING:
                    dto.setProperty(pd.getName(), Lists.newArrayList((Collection<String>) value));
                    break;
                case LIST_OF_CI:
                    dto.setProperty(pd.getName(), Lists.newArrayList(transformCollectionOfCi((Collection) value)));
                    break;
                case CI:
                    // Only the id is written, and the reader's CI case looks that id up again.
                    dto.setProperty(pd.getName(), ((ConfigurationItem) value).getId());
                    break;
                case MAP_STRING_STRING:
                    dto.setProperty(pd.getName(), Maps.newHashMap((Map<String, String>) value));
                    break;
            }
        }
    }

    private Collection<String> transformCollectionOfCi(final Collection<ConfigurationItem> value) {
        return Collections2.transform(value, new Function<ConfigurationItem, String>() {
            @Override
            public String apply(final ConfigurationItem input) {
                return input.getId();
            }
        });
    }

    public ConfigurationItemDto write(final ConfigurationItem ci, final Iterable<ValidationMessage> messages) {
        ConfigurationItemDto dto = write(ci);
        // Each message becomes a Message of property name and text, added after the properties are
        // copied.
        for (ValidationMessage vm : messages) {
            dto.addValidation(new Message(vm.getPropertyName(), vm.getMessage()));
        }
        return dto;
    }

    public List<ConfigurationItemDto> write(final ListMultimap<Boolean, ConfigurationItem> deployeds) {
        Checks.checkNotNull(deployeds, "deployeds");
        final List<ConfigurationItemDto> cis = Lists.newArrayList();
        // Deployeds keyed true come first in the result, followed by those keyed false, each group
        // in multimap order.
        for (ConfigurationItem validDeployedEntity : deployeds.get(true)) {
            final ConfigurationItemDto validDeployed = write(validDeployedEntity);
            cis.add(validDeployed);
        }

        for (ConfigurationItem invalidDeployedEntity : deployeds.get(false)) {
            final ConfigurationItemDto invalidDeployed = write(invalidDeployedEntity);
            ArrayList<Message> validations = new ArrayList<Message>();
            validations.add(new Message("source", "The deployable for this deployed is missing from the package."));
            // setValidations gives the dto a new list holding only the fixed "source" message.
            invalidDeployed.setValidations(validations);
            cis.add(invalidDeployed);
        }

        return cis;
    }
}
