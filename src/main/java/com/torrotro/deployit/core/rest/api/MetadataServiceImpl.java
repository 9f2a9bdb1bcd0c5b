/*
 * Serves type metadata from the shared DescriptorRegistry, dropping virtual descriptors from both
 * the listing and the inheritance map. Permissions come from the security-side set, converted to
 * API objects by DtoWriter.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MetadataServiceImpl implements MetadataService {

    @Override
    public List<Descriptor> listDescriptors() {
        return listAllNonVirtual();
    }

    @Override
    public Map<String, Set<String>> inheritance() {
        return MetadataServiceUtil.inheritanceMap(listAllNonVirtual());
    }

    private List<Descriptor> listAllNonVirtual() {
        return DescriptorRegistry.getDescriptors().stream()
                .filter((Descriptor input) -> !input.isVirtual())
                .collect(Collectors.toList());
    }

    @Override
    public Descriptor findDescriptor(Type type) {
        // Unlike the listing, this lookup skips the virtual filter, so a virtual type can still be
        // found here.
        return DescriptorRegistry.getDescriptor(type);
    }

    @Override
    public List<Permission> listPermissions() {
        // The fully qualified name is needed because the imported API Permission has the same
        // simple name.
        return DtoWriter.writeReferenceDataPermissions(com.torrotro.deployit.security.permission.Permission.getAll());
    }

    @Override
    public List<String> listOrchestrators() {
        // A fresh list is returned on each call.
        return new ArrayList<>();
    }
}
