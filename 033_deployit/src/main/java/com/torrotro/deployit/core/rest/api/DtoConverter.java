/*
 * Translates between repository entities and the REST DTOs in both directions, and also builds
 * read-only DTOs for type descriptors, property descriptors, tasks, steps and validation messages.
 * On the way out, toDto picks the DTO class from the entity's runtime type, copies its metadata,
 * and masks password property values using the type descriptor. On the way in, fromDto builds a
 * fresh entity in createEntity, starting either from an archetype read through the repository
 * service or from a new instance of the type's pojo, and then copies the DTO's values onto it. The
 * collection overloads loop over the single-item converters in order, and the only state is the
 * three collaborators injected once through the constructor.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrotro.deployit.Mappings;
import com.torrotro.deployit.core.api.dto.Archetype;
import com.torrotro.deployit.core.api.dto.Artifact;
import com.torrotro.deployit.core.api.dto.ArtifactAndData;
import com.torrotro.deployit.core.api.dto.ConfigurationItem;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyType;
import com.torrotro.deployit.core.api.dto.Message;
import com.torrotro.deployit.core.api.dto.RepositoryObject;
import com.torrotro.deployit.core.api.dto.RepositoryObjects;
import com.torrotro.deployit.core.api.dto.StepInfo;
import com.torrotro.deployit.core.api.dto.Steps;
import com.torrotro.deployit.core.api.dto.TaskInfo;
import com.torrotro.deployit.core.api.dto.TaskInfos;
import com.torrotro.deployit.plugin.PojoConverter;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.ArchetypeEntity;
import com.torrotro.deployit.repository.ArtifactEntity;
import com.torrotro.deployit.repository.ConfigurationItemEntity;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.validation.ValidationMessage;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskStep;
import com.torrotro.deployit.typedescriptor.ConfigurationItemTypeDescriptorRepository;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.isNotBlank;

/**
 * Converts between Entities and DTOs.
 */
@Component
public class DtoConverter {
    /**
     * Used only on the inbound path, to read the archetype entity named by a DTO's archetype id.
     */
    private RepositoryService repositoryService;
    /**
     * Turns a newly instantiated type pojo into an entity, so that whatever values a new instance
     * holds become the starting values of a created object.
     */
    private PojoConverter pojoConverter;
    /**
     * Looks up a type's descriptor by name, both for masking passwords outbound and for
     * instantiating default pojos inbound.
     */
    private ConfigurationItemTypeDescriptorRepository descriptorRepository;

    @Autowired
    public DtoConverter(RepositoryService repositoryService, PojoConverter pojoConverter, ConfigurationItemTypeDescriptorRepository descriptorRepository) {
        this.repositoryService = repositoryService;
        this.pojoConverter = pojoConverter;
        this.descriptorRepository = descriptorRepository;
    }

    /**
     * The DTO class is chosen by testing ArtifactEntity, then ConfigurationItemEntity, then
     * ArchetypeEntity, so an entity matching more than one gets the first. Any other subclass
     * raises IllegalArgumentException, and a null entity or id raises NullPointerException from
     * checkNotNull.
     */
    public RepositoryObject toDto(RepositoryObjectEntity entity) {
        checkNotNull(entity);
        checkNotNull(entity.getId());
        RepositoryObject dto;
        if (entity instanceof ArtifactEntity) {
            dto = new Artifact();
        } else if (entity instanceof ConfigurationItemEntity) {
            dto = new ConfigurationItem();
        } else if (entity instanceof ArchetypeEntity) {
            dto = new Archetype();
        } else {
            throw new IllegalArgumentException(
                    "entity is not of class " + ConfigurationItemEntity.class.getName() + " or class " + ArchetypeEntity.class.getName()
            );
        }
        ArchetypeEntity archetype = entity.getConfigurationItemArchetype();
        if (archetype != null) {
            dto.setArchetypeId(archetype.getId());
        }
        dto.setId(entity.getId());
        dto.setConfigurationItemTypeName(entity.getConfigurationItemTypeName());
        dto.setLastModified(entity.getLastModified());
        // The override timestamp is cleared on every outbound DTO; it is read back only on the
        // inbound path in fromDto.
        dto.setOverrideLastModified(null);
        dto.setCreatingTaskId(entity.getCreatingTaskId());
        copyValuesToDto(entity, dto);
        return dto;
    }

    /**
     * Builds a new map instead of passing the entity's own map on, so masking a value never alters
     * the entity. For example, with password flagged on "password",
     * {"username":"u","password":"secret"} becomes {"username":"u","password":"********"}.
     */
    private void copyValuesToDto(RepositoryObjectEntity entity, RepositoryObject dto) {
        // Copy values from the entity to the DTO,
        // replacing values of password properties by asterisks.
        HashMap<String, Object> map = Maps.newHashMap();
        ConfigurationItemDescriptor descriptor = descriptorRepository.getDescriptorByType(entity.getConfigurationItemTypeName());
        for (Entry<String, Object> entry : entity.getValues().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Keys that the descriptor does not know pass through unchanged; a flagged password is
            // replaced by eight asterisks whatever its real value, null included.
            ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(entry.getKey());
            if (propertyDescriptor != null && propertyDescriptor.isPassword()) {
                value = "********";
            }
            map.put(key, value);
        }
        dto.setValues(map);
    }

    /**
     * The server-managed fields lastModified and creatingTaskId are reset to null rather than
     * taken from the client. The override timestamp is the one date copied from the DTO.
     */
    public RepositoryObjectEntity fromDto(RepositoryObject dto) {
        checkNotNull(dto);
        checkNotNull(dto.getId());
        RepositoryObjectEntity entity = createEntity(dto);
        entity.setId(dto.getId());
        entity.setLastModified(null);
        entity.setOverrideLastModified(dto.getOverrideLastModified());
        entity.setCreatingTaskId(null);
        // DTO values are added after createEntity has filled in the defaults or the archetype
        // link, so they are applied on top of those starting values.
        copyValues(dto, entity);
        if(dto instanceof Artifact) {
            entity.addValue("location", "jcr://" + entity.getId());
        }
        return entity;
    }

    private void copyValues(RepositoryObject from, RepositoryObjectEntity to) {
        // Each value is fetched again by key and passed on as it is, nulls included.
        for (String fromKey : from.getValues().keySet()) {
            to.addValue(fromKey, from.getValues().get(fromKey));
        }
    }

    /**
     * isNotBlank treats null, empty and whitespace-only ids and type names as absent. Artifacts
     * always start from type defaults, and any archetype id on them is ignored. Configuration
     * items and archetypes with an archetype id are linked to the archetype read from the
     * repository; they use the DTO's type name when one is given and otherwise take their
     * constructor from the archetype. Every DTO that is neither Artifact nor ConfigurationItem is
     * built as an ArchetypeEntity.
     */
    private RepositoryObjectEntity createEntity(RepositoryObject dto) {
        RepositoryObjectEntity entity;
        if (dto instanceof Artifact) {
            entity = createObjectWithDefaults(dto.getConfigurationItemTypeName());
        } else if (dto instanceof ConfigurationItem) {
            if (isNotBlank(dto.getArchetypeId())) {
                ArchetypeEntity archetype = repositoryService.read(dto.getArchetypeId());
                if (isNotBlank(dto.getConfigurationItemTypeName())) {
                    entity = new ConfigurationItemEntity(dto.getConfigurationItemTypeName());
                    entity.setArchetype(archetype);
                } else {
                    entity = new ConfigurationItemEntity(archetype);
                }
            } else {
                entity = createObjectWithDefaults(dto.getConfigurationItemTypeName());
            }
        } else {
            if (isNotBlank(dto.getArchetypeId())) {
                ArchetypeEntity archetype = repositoryService.read(dto.getArchetypeId());
                if (isNotBlank(dto.getConfigurationItemTypeName())) {
                    entity = new ArchetypeEntity(dto.getConfigurationItemTypeName());
                    entity.setArchetype(archetype);
                } else {
                    entity = new ArchetypeEntity(archetype);
                }
            } else {
                // Without a parent archetype, a new archetype borrows the value map of a default
                // instance of its type, since ArchetypeEntity is not produced by the pojo
                // converter.
                ConfigurationItemEntity defaults = createObjectWithDefaults(dto.getConfigurationItemTypeName());
                entity = new ArchetypeEntity(dto.getConfigurationItemTypeName());
                entity.setValues(defaults.getValues());
            }
        }
        return entity;
    }

    /**
     * Instantiates the type's pojo through its descriptor and converts it, so the result carries
     * the values a new instance starts with.
     */
    private ConfigurationItemEntity createObjectWithDefaults(String ciType) {
        Object ciPojo = descriptorRepository.getDescriptorByType(ciType).newInstance();
        return pojoConverter.toEntity(ciPojo);
    }

    public ArtifactEntity fromDto(ArtifactAndData dto) {
        checkNotNull(dto);
        checkNotNull(dto.getArtifact());
        checkNotNull(dto.getArtifact().getId());
        checkNotNull(dto.getData());
        // The cast relies on the pojo converter returning an ArtifactEntity for the artifact's
        // type, because createEntity routes Artifact DTOs through createObjectWithDefaults.
        ArtifactEntity entity = (ArtifactEntity) fromDto(dto.getArtifact());
        // The uploaded bytes are wrapped in an in-memory stream for the entity.
        entity.setData(new ByteArrayInputStream(dto.getData()));
        entity.addValue("location", "jcr://" + entity.getId());
        return entity;
    }

    /**
     * Keeps the iteration order of the collection; an empty collection yields an empty
     * RepositoryObjects.
     */
    public RepositoryObjects toDto(Collection<? extends RepositoryObjectEntity> entities) {
        checkNotNull(entities);
        RepositoryObjects objects = new RepositoryObjects();
        for (RepositoryObjectEntity each : entities) {
            objects.add(toDto(each));
        }
        return objects;
    }


    /**
     * Valid mappings come first and invalid ones after, and every element is cast to
     * ConfigurationItemEntity. Invalid mappings are converted the same way but carry a single
     * validation message on the "source" field.
     */
    public RepositoryObjects toDto(Mappings mappings) {
        checkNotNull(mappings);
        RepositoryObjects objects = new RepositoryObjects();
        for(Iterator iterator = mappings.getValidMappings().iterator(); iterator.hasNext();) {
            ConfigurationItemEntity validMappingEntity = (ConfigurationItemEntity) iterator.next();
            RepositoryObject validMapping = toDto((RepositoryObjectEntity) validMappingEntity);
            objects.add(validMapping);
        }

        for(Iterator iterator = mappings.getInvalidMappings().iterator(); iterator.hasNext();) {
            ConfigurationItemEntity invalidMappingEntity = (ConfigurationItemEntity) iterator.next();
            RepositoryObject invalidMapping = toDto((RepositoryObjectEntity) invalidMappingEntity);
            List<Message> validations = new ArrayList<Message>();
            validations.add(new Message("source", "A valid source for this mapping could not be found to upgrade."));
            invalidMapping.setValidations(validations);
            objects.add(invalidMapping);
        }

        return objects;
    }

    /**
     * The cast to T is unchecked, so the caller chooses T, and a mismatch surfaces as
     * ClassCastException only where the elements are later used as T.
     */
    public <T extends RepositoryObjectEntity> Collection<T> fromDto(RepositoryObjects objects) {
        checkNotNull(objects);
        List<T> entities = Lists.newArrayList();
        for (RepositoryObject each : objects.getObjects()) {
            entities.add((T) fromDto(each));
        }
        return entities;
    }


    public ConfigurationItemDescriptorDto toDto(ConfigurationItemDescriptor descriptor) {
        checkNotNull(descriptor);
        ConfigurationItemDescriptorDto dto = new ConfigurationItemDescriptorDto();
        dto.setType(descriptor.getType());
        dto.setSimpleName(descriptor.getSimpleName());
        dto.setInterfaces(descriptor.getInterfaces());
        dto.setSuperClasses(descriptor.getSuperClasses());
        dto.setMappingSourceType(descriptor.getMappingSourceType());
        dto.setMappingTargetType(descriptor.getMappingTargetType());
        dto.setDescription(descriptor.getDescription());
        dto.setPlaceholderFormatName(descriptor.getPlaceholderFormatName());
        dto.setPlaceholdersName(descriptor.getPlaceholdersName());

        // Property descriptors are converted in array order with the property overload below.
        ConfigurationItemPropertyDescriptor[] originalPropertyDescriptors = descriptor.getPropertyDescriptors();

        for (ConfigurationItemPropertyDescriptor propertyDescriptor : originalPropertyDescriptors) {
            dto.addPropertyDescriptor(toDto(propertyDescriptor));
        }

        return dto;
    }

    public ConfigurationItemPropertyDescriptorDto toDto(ConfigurationItemPropertyDescriptor propertyDescriptor) {
        checkNotNull(propertyDescriptor);
        ConfigurationItemPropertyDescriptorDto dto = new ConfigurationItemPropertyDescriptorDto();
        dto.setName(propertyDescriptor.getName());
        dto.setLabel(propertyDescriptor.getLabel());
        // Maps the descriptor's type to the DTO enum by name, so valueOf throws
        // IllegalArgumentException when the string has no matching constant.
        dto.setType(ConfigurationItemPropertyType.valueOf(propertyDescriptor.getType().toString()));
        dto.setEnumValues(propertyDescriptor.getEnumValues());
        dto.setCollectionMemberClassname(propertyDescriptor.getCollectionMemberClassname());
        dto.setPropertyClassname(propertyDescriptor.getPropertyClassname());
        dto.setRequired(propertyDescriptor.isRequired());
        dto.setEditable(propertyDescriptor.isEditable());
        dto.setPassword(propertyDescriptor.isPassword());
        dto.setIdentifying(propertyDescriptor.isIdentifying());
        dto.setDiscoveryParam(propertyDescriptor.isDiscoveryParam());
        dto.setDiscoveryRequired(propertyDescriptor.isDiscoveryRequired());
        dto.setCategory(propertyDescriptor.getCategory());
        dto.setDefaultValue(propertyDescriptor.getDefaultValue());
        dto.setDescription(propertyDescriptor.getDescription());
        dto.setAsContainment(propertyDescriptor.asContainment());
        // Nested descriptors of list-object properties are converted recursively, and a null array
        // means the property has none.
        ConfigurationItemPropertyDescriptor[] originalPropertyDescriptors = propertyDescriptor.getListObjectPropertyDescriptors();

        if (originalPropertyDescriptors != null) {
            for (ConfigurationItemPropertyDescriptor listObjectPropertyDescriptor : originalPropertyDescriptors) {
                dto.addPropertyDescriptor(toDto(listObjectPropertyDescriptor));
            }
        }
        return dto;
    }


    public TaskInfo toDto(String id, Task task) {
        checkNotNull(id);
        checkNotNull(task);
        TaskInfo ti = new TaskInfo();
        ti.setId(id);
        ti.setLabel(task.getLabel());
        ti.setState(task.getState().name());
        ti.setStartDate(task.getStartDate());
        ti.setCompletionDate(task.getCompletionDate());
        ti.setNrOfSteps(task.getNrOfSteps());
        ti.setCurrentStepNr(task.getCurrentStepNr());
        // The user is set only when there is an owner; otherwise the DTO keeps its own default.
        if (task.getOwner() != null) {
            ti.setUser(task.getOwner());
        }

        return ti;

    }

    /**
     * The step number comes from the caller and is not derived from the step.
     */
    public StepInfo toDto(int stepNr, TaskStep step) {
        checkNotNull(step);

        StepInfo si = new StepInfo();
        si.setNr(stepNr);
        si.setDescription(step.getDescription());
        si.setState(step.getState().name());
        si.setStartDate(step.getStartDate());
        si.setCompletionDate(step.getCompletionDate());
        si.setLog(step.getLog());
        return si;
    }

    public Steps toDto(Task deploymentTask) {
        Steps steps = new Steps();
        List<TaskStep> stepList = deploymentTask.getSteps();
        // Steps are numbered from 1 in list order, so three steps get 1, 2 and 3.
        int stepNr = 1;
        for (TaskStep taskStep : stepList) {
            steps.add(toDto(stepNr++, taskStep));
        }
        return steps;
    }

    public TaskInfos toTaskInfos(List<Task> tasks) {
        TaskInfos taskInfos = new TaskInfos();
        for (Task eachTask : tasks) {
            // Each TaskInfo takes its id from its own task.
            taskInfos.add(toDto(eachTask.getId(), eachTask));
        }
        return taskInfos;
    }

    /**
     * Converts the entity, masking passwords, and attaches the given messages as its validations.
     */
    public RepositoryObject toDto(RepositoryObjectEntity entity, List<ValidationMessage> messages) {
        RepositoryObject repositoryObject = toDto(entity);
        repositoryObject.setValidations(toDto(messages));
        return repositoryObject;
    }

    /**
     * Copies field name and text in order; an empty list yields an empty list.
     */
    public List<Message> toDto(List<ValidationMessage> messages) {
        List<Message> list = Lists.newArrayList();
        for(ValidationMessage validationMessage : messages) {
            list.add(new Message(validationMessage.getFieldName(), validationMessage.getMessage()));
        }
        return list;
    }

}
