package com.torrotro.deployit.core.rest.api;

import static com.torrotro.deployit.checks.Checks.checkNotNull;
import static com.torrotro.deployit.util.PasswordObfuscator.ensureEncrypted;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.api.dto.ArtifactDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDtos;
import com.torrotro.deployit.core.api.dto.Message;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationItemDtoWriter {

    /**
     * Transforms a collection of {@link ConfigurationItem}s to {@link ConfigurationItemDtos}.
     *
     * @param entities a collection of {@link ConfigurationItem}s to transform.
     * @return a transformed collection of {@link ConfigurationItemDto}s in {@link ConfigurationItemDtos}.
     */
    public ConfigurationItemDtos write(Collection<ConfigurationItem> entities) {
        ConfigurationItemDtos items = new ConfigurationItemDtos();
        for (ConfigurationItem entity : entities) {
            items.add(write(entity));
        }
        return items;
    }

    /**
     * Creates a specific type of {@link ConfigurationItemDto}. If the
     * {@link ConfigurationItem} is of the type {@link Artifact}, it creates
     * {@link ArtifactDto} with id, type and the name of {@link Artifact#getFile()}. Otherwise
     * creates ConfigurationItemDto with id and type.
     *
     * @param entity {@link ConfigurationItem} to create from.
     * @return the newly created {@link ConfigurationItemDto}.
     */
    public ConfigurationItemDto write(ConfigurationItem entity) {
        ConfigurationItemDto configurationItemDto;
        if (entity instanceof Artifact) {
            configurationItemDto = new ArtifactDto(entity.getType().toString());
            configurationItemDto.setId(entity.getId());
            OverthereFile file = ((Artifact) entity).getFile();
            if (file != null) {
                ((ArtifactDto) configurationItemDto).setFilename(file.getName());
            }
        } else {
            configurationItemDto = new ConfigurationItemDto(entity.getId(), entity.getType().toString());
        }
        copyValues(entity, configurationItemDto);
        return configurationItemDto;
    }

    /**
     * Copies all properties from the source {@link ConfigurationItem} to the target
     * {@link ConfigurationItemDto}.
     *
     * @param configurationItem source
     * @param target target to copy the properties to.
     */
    private void copyValues(ConfigurationItem configurationItem, ConfigurationItemDto target) {
        Collection<PropertyDescriptor> propertyDescriptors = DescriptorRegistry.getDescriptor(configurationItem.getType())
                .getPropertyDescriptors();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            Object value = propertyDescriptor.get(configurationItem);
            // skip null values
            if (value != null) {
                switch (propertyDescriptor.getKind()) {
                case STRING:
                    if (propertyDescriptor.isPassword()) {
                        value = ensureEncrypted((String) value);
                    }
                case BOOLEAN:
                case INTEGER:
                case ENUM:
                    target.setProperty(propertyDescriptor.getName(), value.toString());
                    break;
                case SET_OF_STRING:
                    target.setProperty(propertyDescriptor.getName(), Sets.newHashSet((Collection<String>) value));
                    break;
                case SET_OF_CI:
                    target.setProperty(propertyDescriptor.getName(),
                            Sets.newHashSet(transformCollectionOfCi((Collection<ConfigurationItem>) value)));
                    break;
                case LIST_OF_STRING:
                    target.setProperty(propertyDescriptor.getName(), Lists.newArrayList((Collection<String>) value));
                    break;
                case LIST_OF_CI:
                    target.setProperty(propertyDescriptor.getName(),
                            Lists.newArrayList(transformCollectionOfCi((Collection<ConfigurationItem>) value)));
                    break;
                case CI:
                    target.setProperty(propertyDescriptor.getName(), ((ConfigurationItem) value).getId());
                    break;
                case MAP_STRING_STRING:
                    target.setProperty(propertyDescriptor.getName(), Maps.newHashMap((Map<String, String>) value));
                    break;
                }
            }
        }
    }

    private Collection<String> transformCollectionOfCi(Collection<ConfigurationItem> collection) {
        return Collections2.transform(collection, new Function<ConfigurationItem, String>() {
            @Override
            public String apply(ConfigurationItem ci) {
                return ci.getId();
            }
        });
    }

    /**
     * Transforms {@link ConfigurationItem} to {@link ConfigurationItemDto}, adding {@link Message}s from an
     * collection of {@link ValidationMessage}
     *
     * @param ci {@link ConfigurationItem} to transform.
     * @param messages collection of {@link ValidationMessage}s to add to the {@link ConfigurationItemDto}.
     * @return a transformed {@link ConfigurationItemDto}.
     */
    public ConfigurationItemDto write(ConfigurationItem ci, Iterable<ValidationMessage> messages) {
        ConfigurationItemDto dto = write(ci);
        for (ValidationMessage message : messages) {
            dto.addValidation(new Message(message.getPropertyName(), message.getMessage()));
        }
        return dto;
    }

    /**
     * transforms the list of deployeds to Dtos.
     *
     * @param deployeds deployeds keyed by whether their deployable is present in the package; those without one
     *                  get a validation message on their "source" property.
     * @return a transformed {@link List} of {@link ConfigurationItemDto}s.
     */
    public List<ConfigurationItemDto> write(ListMultimap<Boolean, ConfigurationItem> deployeds) {
        checkNotNull(deployeds, "deployeds");
        List<ConfigurationItemDto> deployedDtos = Lists.newArrayList();
        for (ConfigurationItem deployed : deployeds.get(true)) {
            deployedDtos.add(write(deployed));
        }
        for (ConfigurationItem deployed : deployeds.get(false)) {
            ConfigurationItemDto dto = write(deployed);
            List<Message> validations = new ArrayList<Message>();
            validations.add(new Message("source", "The deployable for this deployed is missing from the package."));
            dto.setValidations(validations);
            deployedDtos.add(dto);
        }
        return deployedDtos;
    }
}
