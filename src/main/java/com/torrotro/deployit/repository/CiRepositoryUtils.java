package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** Rules on CIs that need the repository. */
public final class CiRepositoryUtils {
    private CiRepositoryUtils() {
    }

    /** Applications are known by name: a new application may not take the name of one stored in another directory. */
    public static void checkApplicationOnUniqueness(ConfigurationItem ci) {
        if (ci instanceof Application) {
            SearchParameters sameName = new SearchParameters().setType(Type.valueOf(Application.class)).setName(ci.getName()).setExactNameSearch(true);
            RepositoryServiceHolder.getRepositoryService().list(sameName).stream().filter(other -> !other.getId().equals(ci.getId())).findFirst()
                    .ifPresent(other -> {
                        throw new ItemAlreadyExistsException("An application named [%s] already exists at [%s]", ci.getName(), other.getId());
                    });
        }
    }
}
