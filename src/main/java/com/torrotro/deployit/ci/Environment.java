/*
 * An environment configuration item under the environments root: a set of hosts, middleware and
 * resources. Members are added one by one, and getMembersOfType picks out those of a given class
 * or its subclasses.
 */
package com.torrotro.deployit.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.ConfigurationItemRoot;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@ConfigurationItem(category = "environments", root = ConfigurationItemRoot.ENVIRONMENTS, description = "A group of middleware and resources that applications are deployed to.")
public class Environment extends BaseConfigurationItem {

	@ConfigurationItemProperty(description = "The hosts, middleware and resources of the environment")
	private Set<Serializable> members = new HashSet<Serializable>();

	public Set<Serializable> getMembers() {
		return members;
	}

	public void addMember(Serializable member) {
		members.add(member);
	}

	@SuppressWarnings("unchecked")
	public <T> Set<T> getMembersOfType(Class<T> type) {
		// Returns a new set holding the members that are instances of type; editing that set
		// leaves the environment unchanged.
		return (Set<T>) MembersOfType.select(members, type);
	}
}
