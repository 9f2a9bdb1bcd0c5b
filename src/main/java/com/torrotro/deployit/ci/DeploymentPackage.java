/*
 * A deployment package configuration item: one version of an application plus a set of member
 * artifacts and resources. Members are added one at a time into a HashSet. getMembersOfType
 * filters that set by runtime type.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@ConfigurationItem(description = "A version of an application: its deployable artifacts and resources.")
public class DeploymentPackage extends BaseConfigurationItem {

	@ConfigurationItemProperty(required = true)
	private Application application;

	@ConfigurationItemProperty(required = true)
	private String version;

	@ConfigurationItemProperty(description = "The artifacts and resources of the package")
	private Set<Serializable> members = new HashSet<Serializable>();

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public String getVersion() {
		return version;
	}

	public Set<Serializable> getMembers() {
		return members;
	}

	/**
	 * The set is a HashSet, so adding a member equal to one already present leaves the set
	 * unchanged.
	 */
	public void addMember(Serializable member) {
		members.add(member);
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> getMembersOfType(Class<T> type) {
		// The cast is sound because select keeps only elements that pass type.isInstance, which
		// includes subclasses. The result is a new set, so changing it does not touch the
		// package's members.
		return (Set<T>) MembersOfType.select(members, type);
	}
}
