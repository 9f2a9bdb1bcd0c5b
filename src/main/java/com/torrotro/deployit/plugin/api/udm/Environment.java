/*
 * Environment item listing the containers applications are deployed to and the dictionaries that
 * supply placeholder values. Getters return the live collections, and the setters swap in the
 * caller's own, which addMember then modifies.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A group of containers that applications are deployed to together, with its dictionaries. */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "An environment.")
public class Environment extends BaseConfigurationItem {
    /**
     * When members are BaseConfigurationItem instances they compare by id, so adding a container
     * whose id is already present leaves the set unchanged.
     */
    @Property(required = false, description = "The containers of the environment.")
    private Set<Container> members = new HashSet<>();

    /**
     * Kept as a list because order decides lookup; nothing stops the same dictionary from
     * appearing twice.
     */
    @Property(required = false, description = "The dictionaries, the first wins.")
    private List<Dictionary> dictionaries = new ArrayList<>();

    public Set<Container> getMembers() {
        return members;
    }

    public void setMembers(Set<Container> members) {
        this.members = members;
    }

    public void addMember(Container member) {
        members.add(member);
    }

    public List<Dictionary> getDictionaries() {
        return dictionaries;
    }

    public void setDictionaries(List<Dictionary> dictionaries) {
        this.dictionaries = dictionaries;
    }
}
