/*
 * Serves reference data as JAX-RS responses: descriptors of the registered CI types converted to
 * DTOs, every permission with its level, and the sorted names of orchestrator classes found by
 * classpath scanning. The two private dto overloads do the conversion, the descriptor one calling
 * the property one for each visible property.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.ReferenceDataProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorList;
import com.torrotro.deployit.core.api.dto.ConfigurationItemMethodDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyKind;
import com.torrotro.deployit.core.api.dto.Orchestrators;
import com.torrotro.deployit.core.api.dto.Permissions;
import com.torrotro.deployit.engine.spi.orchestration.Orchestrator;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Arrays;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import nl.javadude.scannit.Scannit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/** The 3.x reference data (/reference): type descriptors, permissions and orchestrator names. */
@Controller
public class ReferenceDataResource implements ReferenceDataProxy {

    /**
     * The scanner is used only to find the classes annotated with Orchestrator.Metadata.
     */
    @Autowired
    private Scannit scannit;

    /** The descriptors of the types that are not virtual. */
    @Override
    public Response list() {
        ConfigurationItemDescriptorList list = new ConfigurationItemDescriptorList();
        // Virtual types are dropped before conversion, and the list keeps the order in which the
        // registry's collection streams them.
        list.setDescriptors(DescriptorRegistry.getDescriptors().stream().filter(d -> !d.isVirtual())
                .map(ReferenceDataResource::dto).collect(Collectors.toList()));
        return Response.ok(list).build();
    }

    @Override
    public Response find(String type) {
        // Type.valueOf parses the name from the request, and the descriptor found for it goes
        // through the same dto conversion as the list.
        return Response.ok(dto(DescriptorRegistry.getDescriptor(Type.valueOf(type)))).build();
    }

    @Override
    public Response permissionList() {
        // Each permission is sent with its name and the name of its level; the third DTO argument
        // is always null.
        return Response.ok(new Permissions(Permission.getAll().stream()
                .map(p -> new com.torrotro.deployit.core.api.dto.Permission(p.getPermissionName(), p.getLevel().name(), null)).collect(Collectors.toList()))).build();
    }

    @Override
    public Response orchestrators() {
        // The TreeSet sorts the orchestrator names and drops duplicates, so two classes declaring
        // the same name show up once.
        return Response.ok(new Orchestrators(scannit.getTypesAnnotatedWith(Orchestrator.Metadata.class).stream()
                .map(c -> c.getAnnotation(Orchestrator.Metadata.class).name()).collect(Collectors.toCollection(TreeSet::new)))).build();
    }

    /** Hidden properties are left out; a missing mapping or referenced type is an empty string. */
    private static ConfigurationItemDescriptorDto dto(Descriptor d) {
        ConfigurationItemDescriptorDto dto = new ConfigurationItemDescriptorDto();
        dto.setType(d.getType().toString());
        // Interfaces go into a set, while superclasses go into a list that keeps the descriptor's
        // order.
        dto.setInterfaces(d.getInterfaces().stream().map(Type::toString).collect(Collectors.toSet()));
        dto.setSuperClasses(d.getSuperClasses().stream().map(Type::toString).collect(Collectors.toList()));
        dto.setMappingSourceType(Objects.toString(d.getDeployableType(), ""));
        dto.setMappingTargetType(Objects.toString(d.getContainerType(), ""));
        dto.setDescription(d.getDescription());
        dto.setRootName(d.getRootName());
        // Each visible property is converted by the PropertyDescriptor overload of dto.
        d.getPropertyDescriptors().stream().filter(p -> !p.isHidden()).forEach(p -> dto.addPropertyDescriptor(dto(p)));
        // Control tasks are sent with only their name and description.
        for (MethodDescriptor m : d.getControlTasks()) {
            ConfigurationItemMethodDescriptorDto task = new ConfigurationItemMethodDescriptorDto();
            task.setName(m.getName());
            task.setDescription(m.getDescription());
            dto.addControlTask(task);
        }
        return dto;
    }

    /** A kind the 3.x API has no name for is UNSUPPORTED. */
    private static ConfigurationItemPropertyDescriptorDto dto(PropertyDescriptor p) {
        ConfigurationItemPropertyDescriptorDto dto = new ConfigurationItemPropertyDescriptorDto();
        dto.setName(p.getName());
        dto.setLabel(p.getLabel());
        // The kind is matched by enum constant name, scanning all the 3.x kinds on each call.
        dto.setType(Arrays.stream(ConfigurationItemPropertyKind.values()).filter(k -> k.name().equals(p.getKind().name())).findFirst()
                .orElse(ConfigurationItemPropertyKind.UNSUPPORTED));
        // Enum values are copied only when the descriptor has them, so other properties leave the
        // DTO's enumValues unset.
        if (p.getEnumValues() != null) dto.setEnumValues(p.getEnumValues().toArray(new String[0]));
        dto.setCollectionMemberClassname(Objects.toString(p.getReferencedType(), ""));
        // The property class name is always empty and every property is sent as editable, whatever
        // the descriptor says.
        dto.setPropertyClassname("");
        dto.setRequired(p.isRequired());
        dto.setEditable(true);
        dto.setPassword(p.isPassword());
        dto.setCategory(p.getCategory());
        // The size is sent as its toString form.
        dto.setSize(p.getSize().toString());
        dto.setDefaultValue(p.getDefaultValue());
        dto.setDescription(p.getDescription());
        dto.setAsContainment(p.isAsContainment());
        return dto;
    }
}
