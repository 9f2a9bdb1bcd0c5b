package com.torrotro.deployit.booter.local;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The global context: the type defaults file, whose {@code prefix.Type.property=value} lines override the
 * default values of properties on all items of the type and its subtypes.
 */
public class GlobalContextManager {
    private static final Logger logger = LoggerFactory.getLogger(GlobalContextManager.class);

    /** Applies the defaults of the file to the registered types; a missing file changes nothing. */
    public void apply(File typeDefaults) {
        if (typeDefaults == null || !typeDefaults.exists()) {
            return;
        }
        Properties defaults = new Properties();
        try (Reader reader = new FileReader(typeDefaults)) {
            defaults.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read type defaults " + typeDefaults, e);
        }
        for (String key : defaults.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            Type type = dot > 0 && key.indexOf('.') < dot ? Type.valueOf(key.substring(0, dot)) : null;
            LocalDescriptor d = type != null && DescriptorRegistry.exists(type) ? (LocalDescriptor) DescriptorRegistry.getDescriptor(type) : null;
            LocalPropertyDescriptor pd = d == null ? null : d.properties().get(key.substring(dot + 1));
            if (pd == null) {
                logger.warn("Type default {} is not a property of a known type", key);
                continue;
            }
            pd = pd.declaring == d ? pd : pd.copyFor(d);
            pd.defaultValue = defaults.getProperty(key);
            d.ownProperties.put(pd.name, pd);
        }
        LocalDescriptor.changed();
    }
}
