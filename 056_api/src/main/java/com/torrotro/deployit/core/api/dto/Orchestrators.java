/*
 * Carries a list of orchestrator names as XML. The list can be built from a set or set directly.
 */
package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Orchestrators extends AbstractDTO {

    /**
     * Stays null after the no-arg constructor until a setter or JAXB fills it.
     */
    List<String> orchestrators;

    public Orchestrators() {
    }

    public Orchestrators(Set<String> orchestrators) {
        // Copies the set into a new list in the set's iteration order, so later changes to the set
        // are not seen here.
        this.orchestrators = Lists.newArrayList(orchestrators);
    }

    @XmlElement
    public List<String> getOrchestrators() {
        return orchestrators;
    }

    public void setOrchestrators(List<String> orchestrators) {
        this.orchestrators = orchestrators;
    }

}
