package com.torrotro.deployit.plugin.api.deployment.planning;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/** The repository as planning sees it: read and search only. */
public interface ReadOnlyRepository {
    <T extends ConfigurationItem> T read(String id);

    <T extends ConfigurationItem> List<T> search(Type type);

    <T extends ConfigurationItem> List<T> search(Type type, String parent);
}
