/*
 * Turns server-side model objects into the API DTOs that REST resources send back: configuration
 * item type descriptors with their visible properties and control tasks, live and archived tasks
 * with optional numbered steps, and security roles, role assignments and permissions. The class
 * keeps no state, so any method can be called on its own in any order. Live and archived tasks
 * each go through a generic private populator that fills either a TaskInfo or a FullTaskInfo, and
 * the full variants then append steps numbered from 1. Role-related methods all share writeRole so
 * every role appears as the same id and name pair.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemMethodDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyKind;
import com.torrotro.deployit.core.api.dto.FullTaskInfo;
import com.torrotro.deployit.core.api.dto.Role;
import com.torrotro.deployit.core.api.dto.RoleAssignment;
import com.torrotro.deployit.core.api.dto.RolePermission;
import com.torrotro.deployit.core.api.dto.StepInfo;
import com.torrotro.deployit.core.api.dto.TaskInfo;
import com.torrotro.deployit.core.api.dto.TaskInfos;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.task.DeploymentTask;
import com.torrotro.deployit.task.DeploymentTaskInfo;
import com.torrotro.deployit.task.Task;
import com.torrotro.deployit.task.TaskStepInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Component;

import static com.google.common.collect.Collections2.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;
import static com.torrotro.deployit.checks.Checks.checkNotNull;

/**
 * Used to create various DTO objects for responses
 */
@Component
public class DtoWriter {

    /**
     * Builds a descriptor DTO by copying type names as strings, replacing absent deployable or
     * container types with an empty string, and adding one DTO for each property descriptor that
     * is not hidden and each control task, in the order the descriptor returns them.
     */
    public ConfigurationItemDescriptorDto descriptorToDto(Descriptor descriptor) {
        checkNotNull(descriptor, "descriptor");

        ConfigurationItemDescriptorDto dto = new ConfigurationItemDescriptorDto();
        dto.setType(descriptor.getType().toString());

        // alter type list to string list
        Function<Type, String> typeToString = new Function<Type, String>() {
            public String apply(Type from) {
                return from.toString();
            }
        };
        // Interfaces go into a hash set, so their order is lost and duplicate names collapse,
        // while superclasses are copied into a list that keeps the descriptor's order.
        dto.setInterfaces(newHashSet(transform(descriptor.getInterfaces(), typeToString)));
        dto.setSuperClasses(newArrayList(transform(descriptor.getSuperClasses(), typeToString)));

        Type deployableType = descriptor.getDeployableType();
        dto.setMappingSourceType(deployableType != null ? deployableType.toString() : "");

        Type containerType = descriptor.getContainerType();
        dto.setMappingTargetType(containerType != null ? containerType.toString() : "");

        dto.setDescription(descriptor.getDescription());
        dto.setRootName(descriptor.getRoot().getRootNodeName());

        // create property descriptors
        for (PropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            // Hidden properties are left out entirely, so a client never learns they exist.
            if (!propertyDescriptor.isHidden())
                dto.addPropertyDescriptor(propertyDescriptorToDto(propertyDescriptor));
        }

        // create method descriptors
        for (MethodDescriptor controlTask : descriptor.getControlTasks()) {
            dto.addControlTask(methodDescriptorToDto(controlTask));
        }

        return dto;
    }

    /**
     * Copies only the name and description of a control task.
     */
    private ConfigurationItemMethodDescriptorDto methodDescriptorToDto(MethodDescriptor controlTask) {
        ConfigurationItemMethodDescriptorDto configurationItemMethodDescriptorDto = new ConfigurationItemMethodDescriptorDto();
        configurationItemMethodDescriptorDto.setDescription(controlTask.getDescription());
        configurationItemMethodDescriptorDto.setName(controlTask.getName());
        return configurationItemMethodDescriptorDto;
    }

    /**
     * Fills a property DTO from the descriptor; several fields are fixed rather than read, so a
     * client sees every property as editable and never as identifying or a discovery parameter.
     */
    private ConfigurationItemPropertyDescriptorDto propertyDescriptorToDto(PropertyDescriptor propertyDescriptor) {
        checkNotNull(propertyDescriptor, "propertydescriptor");

        ConfigurationItemPropertyDescriptorDto dto = new ConfigurationItemPropertyDescriptorDto();
        dto.setName(propertyDescriptor.getName());
        dto.setLabel(propertyDescriptor.getLabel());

        // map the property kind onto the DTO's property kind by name
        dto.setType(ConfigurationItemPropertyKind.valueOf(propertyDescriptor.getKind().toString()));

        // convert enum values to string array
        if (propertyDescriptor.getEnumValues() != null)
            dto.setEnumValues(propertyDescriptor.getEnumValues().toArray(new String[propertyDescriptor.getEnumValues().size()]));

        Type referencedType = propertyDescriptor.getReferencedType();
        dto.setCollectionMemberClassname(referencedType != null ? referencedType.toString() : "");

        // property class name is left empty
        dto.setPropertyClassname("");

        dto.setRequired(propertyDescriptor.isRequired());
        // Always reported as editable, whatever the descriptor says.
        dto.setEditable(true);
        dto.setPassword(propertyDescriptor.isPassword());
        dto.setIdentifying(false); // hardcoded to false
        dto.setDiscoveryParam(false); // hardcoded to false
        dto.setDiscoveryRequired(false); // hardcoded to false
        dto.setCategory(propertyDescriptor.getCategory());
        dto.setSize(propertyDescriptor.getSize().toString());
        Object defaultValue = propertyDescriptor.getDefaultValue();
        // A null default stays null instead of becoming the text "null".
        dto.setDefaultValue(defaultValue == null ? null : defaultValue.toString());
        dto.setDescription(propertyDescriptor.getDescription());
        dto.setAsContainment(propertyDescriptor.isAsContainment());

        return dto;
    }

    /**
     * Converts each task in list order with taskToDto, so the result holds summaries without
     * steps.
     */
    public TaskInfos tasksToDto(List<Task> tasks) {
        TaskInfos taskInfos = new TaskInfos();
        for (Task eachTask : tasks) {
            taskInfos.add(taskToDto(eachTask));
        }

        return taskInfos;
    }

    public TaskInfo taskToDto(Task task) {
        return taskToDto(task, new TaskInfo());
    }

    /**
     * Numbers steps from 1 by post-incrementing stepNr: the first step gets 1, the second 2, and
     * so on, following the order of getSteps.
     */
    public FullTaskInfo fullTaskToDto(Task task) {
        int stepNr = 1;

        FullTaskInfo fti = taskToDto(task, new FullTaskInfo());

        for (TaskStepInfo taskStepInfo : task.getSteps()) {
            fti.addStep(taskStepInfoToDto(stepNr++, taskStepInfo));

        }

        return fti;
    }

    /**
     * The type parameter lets one routine fill either a TaskInfo or a FullTaskInfo and hand back
     * the same subtype, so callers can add steps afterwards without casting.
     */
    private <T extends TaskInfo> T taskToDto(Task task, T ti) {
        checkNotNull(task, "task");
        checkNotNull(task.getId(), "id");

        ti.setId(task.getId());
        ti.setLabel(task.getLabel());
        ti.setState(task.getState().name());
        ti.setStartDate(task.getStartDate());
        ti.setCompletionDate(task.getCompletionDate());
        ti.setNrOfSteps(task.getNrOfSteps());
        ti.setCurrentStepNr(task.getCurrentStepNr());
        ti.setUser(task.getOwner());

        // Application, version, environment and failure count are filled only for deployment
        // tasks; for other tasks those fields keep whatever the fresh DTO starts with.
        if (task instanceof DeploymentTask) {
            DeploymentTask dt = (DeploymentTask) task;
            ti.setApplication(dt.getApplicationName());
            ti.setVersion(dt.getApplicationVersion());
            ti.setEnvironment(dt.getEnvironment());
            ti.setFailureCount(dt.getFailureCount());
        }

        return ti;
    }

    /**
     * The step number comes from the caller rather than the step, so the numbering scheme lives in
     * the methods that loop over steps.
     */
    public StepInfo taskStepInfoToDto(int stepNr, TaskStepInfo step) {
        checkNotNull(step, "step");

        StepInfo si = new StepInfo();
        si.setNr(stepNr);
        si.setDescription(step.getDescription());
        si.setState(step.getState().name());
        si.setStartDate(step.getStartDate());
        si.setCompletionDate(step.getCompletionDate());
        si.setLog(step.getLog());

        return si;
    }

    /**
     * Gives an archived deployment only its summary fields; use fullArchivedTaskToDto to include
     * steps.
     */
    public TaskInfo archivedTaskToDto(DeploymentTaskInfo deploymentTask) {
        checkNotNull(deploymentTask, "deploymentTask");
        return populateTaskInfo(deploymentTask, new TaskInfo());
    }

    public FullTaskInfo fullArchivedTaskToDto(DeploymentTaskInfo deploymentTaskInfo) {
        checkNotNull(deploymentTaskInfo, "deploymentTaskInfo");
        int stepNr = 1;
        FullTaskInfo fullTaskInfo = populateTaskInfo(deploymentTaskInfo, new FullTaskInfo());
        for (TaskStepInfo taskStepInfo : deploymentTaskInfo.getSteps()) {
            fullTaskInfo.addStep(taskStepInfoToDto(stepNr++, taskStepInfo));
        }
        return fullTaskInfo;
    }

    /**
     * Unlike live tasks, the label here is composed rather than read, and the step count is
     * derived from the stored step list.
     */
    private <T extends TaskInfo> T populateTaskInfo(DeploymentTaskInfo deploymentTask, T taskInfo) {
        checkNotNull(deploymentTask, "deploymentTask");
        checkNotNull(taskInfo, "taskInfo");

        taskInfo.setId(deploymentTask.getId());
        // For application A, version 2 and environment E this yields "Deployment of package:A
        // version:2 to env:E".
        taskInfo.setLabel(String.format("Deployment of package:%s version:%s to env:%s", deploymentTask.getApplicationName(), deploymentTask.getApplicationVersion(), deploymentTask.getEnvironment()));
        taskInfo.setState(deploymentTask.getState().name());
        taskInfo.setStartDate(deploymentTask.getStartDate());
        taskInfo.setCompletionDate(deploymentTask.getCompletionDate());
        taskInfo.setNrOfSteps(deploymentTask.getSteps().size());
        taskInfo.setCurrentStepNr(deploymentTask.getCurrentStepNr());
        taskInfo.setUser(deploymentTask.getOwner());
        taskInfo.setEnvironment(deploymentTask.getEnvironment());
        taskInfo.setApplication(deploymentTask.getApplicationName());
        taskInfo.setVersion(deploymentTask.getApplicationVersion());
        return taskInfo;
    }

    public List<Role> writeRoles(List<com.torrotro.deployit.security.Role> roles) {
        // Lists.transform is a lazy view, so copying it into a new ArrayList converts every role
        // once, right now, and returns a list that no longer depends on the input.
        return Lists.newArrayList(Lists.transform(roles, new Function<com.torrotro.deployit.security.Role, Role>() {
            @Override
            public Role apply(com.torrotro.deployit.security.Role input) {
                return writeRole(input);
            }
        }));
    }

    private Role writeRole(com.torrotro.deployit.security.Role role) {
        return new Role(role.getId(), role.getName());
    }

    public List<RoleAssignment> writeRoleAssignments(List<com.torrotro.deployit.security.Role> roles) {
        List<RoleAssignment> assignments = newArrayList();

        for (com.torrotro.deployit.security.Role r : roles) {
            // Copies the role's assigned principals into a new list, so the DTO stays unchanged if
            // the role's collection later changes.
            assignments.add(new RoleAssignment(writeRole(r), newArrayList(r.getPrincipalsAssigned())));
        }


        return assignments;
    }

    public List<RolePermission> writeRolePermissions(Multimap<com.torrotro.deployit.security.Role, Permission> multimap) {
        List<RolePermission> permissions = newArrayList();

        // Iterating keySet visits each role once, and get returns all of that role's permissions,
        // so one RolePermission holds every permission of a role.
        for (com.torrotro.deployit.security.Role r : multimap.keySet()) {
            permissions.add(new RolePermission(writeRole(r), writePermissions(multimap.get(r))));
        }

        return permissions;
    }

    /**
     * Converts each permission to its name only, in the collection's order.
     */
    private List<String> writePermissions(Collection<Permission> permissions) {

        return Lists.newArrayList(Iterables.transform(permissions, new Function<Permission, String>() {
            @Override
            public String apply(Permission input) {
                return input.getPermissionName();
            }
        }));
    }

    /**
     * Builds the reference list of permissions with name, level name and root node name; a
     * permission with no root gets a null root name rather than an empty string.
     */
    public List<com.torrotro.deployit.core.api.dto.Permission> writeReferenceDataPermissions(Permission[] values) {
        return Lists.newArrayList(Iterables.transform(Arrays.asList(values), new Function<com.torrotro.deployit.security.permission.Permission, com.torrotro.deployit.core.api.dto.Permission>() {
            @Override
            public com.torrotro.deployit.core.api.dto.Permission apply(com.torrotro.deployit.security.permission.Permission input) {
                String rootNodeName = input.getRoot() != null ? input.getRoot().getRootNodeName() : null ;
                return new com.torrotro.deployit.core.api.dto.Permission(input.getPermissionName(), input.getLevel().name(), rootNodeName);
            }
        }));
    }

}
