package com.torrotro.deployit.core.rest.api;

import com.google.common.collect.ArrayListMultimap;
import com.torrotro.deployit.core.api.InternalComparisonProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.comparison.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.security.permission.PlatformPermissions.READ;

/**
 * Compares the reference CI with the CIs of the given ids, property by property. Without read right on the
 * reference the comparison is empty; ids without read right are left out.
 */
@Controller
public class ComparisonResource extends AbstractSecuredResource implements InternalComparisonProxy {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Comparator comparator;

    @Override
    public Comparison compare(String reference, List<String> ids) {
        if (!hasPermission(READ, reference)) {
            return Comparison.from(ArrayListMultimap.create());
        }
        ConfigurationItem referenceCi = repositoryService.read(reference);
        List<ConfigurationItem> others = ids.stream().filter(id -> hasPermission(READ, id))
                .map(id -> (ConfigurationItem) repositoryService.read(id)).collect(Collectors.toList());
        return Comparison.from(comparator.compare(referenceCi, others));
    }
}
