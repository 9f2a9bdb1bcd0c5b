/*
 * Serves the reference data that clients use: descriptors of configuration item types, the full
 * list of permissions and the registered orchestrators. Descriptors and permissions are converted
 * through DtoWriter, while orchestrators are passed straight from the registry into the response
 * DTO. Each method builds an ok response from ResponseFactory.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.core.api.ReferenceDataProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorList;
import com.torrotro.deployit.core.api.dto.Orchestrators;
import com.torrotro.deployit.core.api.dto.Permissions;
import com.torrotro.deployit.core.api.resteasy.http.tunnel.ResponseFactory;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.deployit.server.api.orchestrator.OrchestratorRegistry;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ReferenceDataResource implements ReferenceDataProxy {

    @Autowired
    private DtoWriter dtoWriter;

    /**
     * Virtual descriptors are skipped, so only non-virtual types are listed, in the registry's
     * order.
     */
    public Response list() {
        ConfigurationItemDescriptorList descriptorList = new ConfigurationItemDescriptorList();
        List<ConfigurationItemDescriptorDto> descriptors = new ArrayList<ConfigurationItemDescriptorDto>();
        for (Descriptor descriptor : DescriptorRegistry.getDescriptors()) {
            if (!descriptor.isVirtual()) {
                ConfigurationItemDescriptorDto descriptorDto = dtoWriter.descriptorToDto(descriptor);
                descriptors.add(descriptorDto);
            }
        }
        descriptorList.setDescriptors(descriptors);
        return ResponseFactory.ok(descriptorList).build();
    }

    public Response find(@PathParam("type") String type) {
        // The path string is parsed with Type.valueOf and looked up in the registry; the result
        // goes straight to descriptorToDto, which checks it is not null.
        Descriptor descriptor = DescriptorRegistry.getDescriptor(Type.valueOf(type));
        ConfigurationItemDescriptorDto dto = dtoWriter.descriptorToDto(descriptor);
        return ResponseFactory.ok(dto).build();
    }

    public Response permissionList() {
        // Reports every permission from Permission.values, not only those held by the caller.
        return ResponseFactory.ok(new Permissions(dtoWriter.writeReferenceDataPermissions(Permission.values()))).build();
    }

    public Response orchestrators() {
        return ResponseFactory.ok(new Orchestrators(OrchestratorRegistry.all())).build();
    }
}
