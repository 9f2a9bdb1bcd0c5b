/*
 * Holds one deployment as a configuration item that links a source package to a target
 * environment, with an optional virtual host and a set of mappings. Fields are filled by the
 * constructors or setters. The three lookup methods filter the shared mapping set with
 * commons-collections predicates and return new lists in the set's iteration order.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ci.mapping.Mapping;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * A deployment of an application package or a deployable artifact to a middleware CI or an environment.
 *
 */
@ConfigurationItem(category = "deployments", description = "A deployment of an application package or a deployable artifact to a middleware CI or an environment.")
public class Deployment extends BaseConfigurationItem {
	@ConfigurationItemProperty(required = false, label="Default virtual host", description="The virtual host <hostname>:<portnumber> as used by the HTTP and application server. Valid examples; www.sample.example:80")
	private String vhostDefinition = null;

	@ConfigurationItemProperty(required = true)
	private DeploymentPackage source;

	@ConfigurationItemProperty(required = true, asContainment = true)
	private Environment target;

	@ConfigurationItemProperty
	private Set<Mapping> mappings = new HashSet<Mapping>();

	public Deployment() {
	}

	public Deployment(DeploymentPackage source, Environment target) {
		this.source = source;
		this.target = target;

		// The label is built from the string forms of source and target, such as "Deployment of P
		// on E"; the no-argument constructor leaves it unset.
		label = "Deployment of " + source + " on " + target;
	}

	public Deployment(DeploymentPackage source, Environment target, String virtualHost) {
		// Delegating first means source, target and label are set before the virtual host is
		// added.
		this(source, target);
		this.vhostDefinition = virtualHost;
	}

	public String getVhostDefinition() {
		return vhostDefinition;
	}

	public void setVhostDefinition(String vhostDefinition) {
		this.vhostDefinition = vhostDefinition;
	}

	public DeploymentPackage getSource() {
		return source;
	}

	public void setSource(DeploymentPackage source) {
		this.source = source;
	}

	public Environment getTarget() {
		return target;
	}

	public void setTarget(Environment target) {
		this.target = target;
	}

	public Set<Mapping> getMappings() {
		// Returns the live set, so changes made by callers change this deployment.
		return mappings;
	}

	@SuppressWarnings("unchecked")
	public <M extends Mapping> List<M> getMappingsForSource(final Class<M> mappingClass, final Serializable source) {
		// Keeps only mappings of the given class whose source equals the given source.
		return (List<M>) CollectionUtils.select(mappings, new Predicate() {
			public boolean evaluate(Object input) {
				// The class check runs first, so the cast below never sees a foreign type.
				if (!mappingClass.isInstance(input)) {
					return false;
				}

				Mapping eachMapping = (Mapping) input;
				return eachMapping.getSource().equals(source);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public <M extends Mapping> List<M> getMappingsForTarget(final Class<M> mappingClass, final Serializable target) {
		// Same filter as for sources, but matched on each mapping's target.
		return (List<M>) CollectionUtils.select(mappings, new Predicate() {
			public boolean evaluate(Object input) {
				if (!mappingClass.isInstance(input)) {
					return false;
				}

				Mapping eachMapping = (Mapping) input;
				return eachMapping.getTarget().equals(target);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	public <M extends Mapping> List<M> getMappingsOfType(final Class<M> mappingClass) {
		return (List<M>) CollectionUtils.select(mappings, new Predicate() {
			public boolean evaluate(Object input) {
				return mappingClass.isInstance(input);
			}
		});
	}

	public void setMappings(Set<Mapping> mappings) {
		// Stores the caller's set itself, and addMapping then writes into it.
		this.mappings = mappings;
	}

	public void addMapping(Mapping mapping) {
		// The backing HashSet drops a mapping that equals one already held.
		this.mappings.add(mapping);
	}
}
