package com.torrotro.deployit.packager;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The names CIs have in a package: the version, its application and the CIs the version contains are known by
 * their names; any other CI is referred to by its repository id.
 */
public class CiNameCache {
    private final Map<ConfigurationItem, String> names = new IdentityHashMap<>();

    public void scan(Version version) {
        names.put(version.getApplication(), version.getApplication().getName());
        scanCi(version);
    }

    private void scanCi(ConfigurationItem ci) {
        names.put(ci, ci.getName());
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            if (pd.isAsContainment() && (pd.getKind() == PropertyKind.LIST_OF_CI || pd.getKind() == PropertyKind.SET_OF_CI)) {
                Collection<?> cis = (Collection<?>) pd.get(ci);
                if (cis != null) {
                    for (Object c : cis) {
                        scanCi((ConfigurationItem) c);
                    }
                }
            }
        }
    }

    public String lookup(ConfigurationItem ci) {
        String name = names.get(ci);
        return name != null ? name : ci.getId();
    }

    /** The path in the package of an artifact's content: a folder named after the CI holding the file. */
    public static String id(String ciName, String fileName) {
        return ciName + "/" + fileName;
    }
}
