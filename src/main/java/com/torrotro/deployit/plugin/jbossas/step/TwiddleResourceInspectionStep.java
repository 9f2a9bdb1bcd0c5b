package com.torrotro.deployit.plugin.jbossas.step;

import com.torrotro.deployit.plugin.jbossas.deployed.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Inspects a JBoss 4–6 resource: runs its inspect template (which finds the resource by the given key
 * property, e.g. its JNDI name) and sets each "name=value" the output gives on the resource's
 * property of that name.
 */
@SuppressWarnings("serial")
public class TwiddleResourceInspectionStep<T extends Resource<?>> extends TwiddleInspectionStep {
    private final T resource;
    private final Map<String, Object> vars = new HashMap<>();

    public TwiddleResourceInspectionStep(T resource, String keyProperty) {
        super(resource.getContainer(), resource.getInspectTemplate());
        this.resource = resource;
        vars.put("deployed", resource);
        vars.put("container", resource.getContainer());
        vars.put("key", resource.getProperty(keyProperty));
    }

    @Override
    public String getDescription() {
        return "Inspect " + resource.getName() + " with twiddle";
    }

    @Override
    protected Map<String, Object> getVars() {
        return vars;
    }

    @Override
    protected void doHandle(TwiddleProcessOutputHandler parser) {
        for (String line : parser.getValues()) {
            int eq = line.indexOf('=');
            if (eq > 0 && resource.hasProperty(line.substring(0, eq).trim())) {
                resource.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        ctx.getInspectionContext().inspected(resource);
    }

    @Override
    protected Logger logger() {
        return logger;
    }

    private static final Logger logger = LoggerFactory.getLogger(TwiddleResourceInspectionStep.class);
}
