/*
 * An abstract container whose start, stop and restart are script templates. It carries the step
 * orders, wait times and class path resources that the steps running those scripts use. Subclasses
 * supply the host. Containers are ordered by id alone.
 */
package com.torrotro.deployit.plugin.generic.ci;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseContainer;
import com.torrotro.deployit.plugin.overthere.HostContainer;

import java.util.HashSet;
import java.util.Set;

/** A middleware container on a host that scripts start and stop; steps on it are ordered and waited for by these properties. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A container that is started and stopped by scripts")
public abstract class BaseGenericContainer extends BaseContainer implements HostContainer, Comparable<BaseGenericContainer> {
    /**
     * The three script properties are optional and have no default, so each may be null.
     */
    @Property(required = false, description = "Script template that starts the container")
    private String startScript;
    @Property(required = false, description = "Script template that stops the container")
    private String stopScript;
    @Property(required = false, description = "Script template that restarts the container")
    private String restartScript;
    /**
     * The start step defaults to order 90 and the stop step to 10. That puts start above, and stop
     * below, the orders of 40 to 60 that the generic deployeds use by default.
     */
    @Property(required = false, defaultValue = "90", description = "Order of the start step")
    private int startOrder = 90;
    @Property(required = false, defaultValue = "10", description = "Order of the stop step")
    private int stopOrder = 10;
    /**
     * Both wait times are in seconds and are 0 by default.
     */
    @Property(required = false, defaultValue = "0", description = "Seconds to wait after starting")
    private int startWaitTime;
    @Property(required = false, defaultValue = "0", description = "Seconds to wait after stopping")
    private int stopWaitTime;
    /**
     * The four resource sets start empty, so their getters do not return null unless null is set.
     */
    @Property(required = false, description = "Class path resources uploaded with the start script")
    private Set<String> startClasspathResources = new HashSet<>();
    @Property(required = false, description = "Class path templates rendered and uploaded with the start script")
    private Set<String> startTemplateClasspathResources = new HashSet<>();
    @Property(required = false, description = "Class path resources uploaded with the stop script")
    private Set<String> stopClasspathResources = new HashSet<>();
    @Property(required = false, description = "Class path templates rendered and uploaded with the stop script")
    private Set<String> stopTemplateClasspathResources = new HashSet<>();

    public String getStartScript() { return startScript; }
    public String getStopScript() { return stopScript; }
    public String getRestartScript() { return restartScript; }
    public int getStartOrder() { return startOrder; }
    public int getStopOrder() { return stopOrder; }
    public int getStartWaitTime() { return startWaitTime; }
    public int getStopWaitTime() { return stopWaitTime; }
    /**
     * These getters return the live sets, not copies, so a caller that adds to one changes the
     * container.
     */
    public Set<String> getStartClasspathResources() { return startClasspathResources; }
    public Set<String> getStartTemplateClasspathResources() { return startTemplateClasspathResources; }
    public Set<String> getStopClasspathResources() { return stopClasspathResources; }
    public Set<String> getStopTemplateClasspathResources() { return stopTemplateClasspathResources; }

    @Override
    public int compareTo(BaseGenericContainer other) {
        // Two containers with equal ids compare as 0 even when their other properties differ.
        // Neither id may be null.
        return getId().compareTo(other.getId());
    }
}
