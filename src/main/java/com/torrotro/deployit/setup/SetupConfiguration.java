/*
 * Holds the mandatory and optional file lists as a bean with one nested holder. Both lists and the
 * holder start out non-null and empty, so reading an object whose setters were never called yields
 * empty lists, not null. A setter still stores whatever it is given, including null.
 */
package com.torrotro.deployit.setup;

import java.util.ArrayList;
import java.util.List;

/** setup.yaml: the files an upgrade copies from the previous installation. */
public class SetupConfiguration {

    /**
     * Created eagerly, so getConfigFiles never returns null unless setConfigFiles was given null.
     */
    private ConfigFiles configFiles = new ConfigFiles();

    public ConfigFiles getConfigFiles() {
        return configFiles;
    }

    public void setConfigFiles(ConfigFiles configFiles) {
        this.configFiles = configFiles;
    }

    public static class ConfigFiles {
        private List<String> mandatory = new ArrayList<>();
        private List<String> optional = new ArrayList<>();

        public List<String> getMandatory() {
            return mandatory;
        }

        public void setMandatory(List<String> mandatory) {
            this.mandatory = mandatory;
        }

        public List<String> getOptional() {
            return optional;
        }

        public void setOptional(List<String> optional) {
            this.optional = optional;
        }
    }
}
