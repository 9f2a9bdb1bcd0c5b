/*
 * JAXB wrapper that carries a list of orchestrator names.
 */
package com.torrotro.deployit.core.api.dto;

import static com.google.common.collect.Lists.newArrayList;

import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Orchestrators extends AbstractDTO {
    /**
     * Package-private and null after the no-arg constructor; the Set constructor copies into a new
     * list whose order follows the set's iteration order.
     */
    List<String> orchestrators;

    public Orchestrators() {
    }

    public Orchestrators(Set<String> orchestrators) {
        this.orchestrators = newArrayList(orchestrators);
    }

    @XmlElement
    public List<String> getOrchestrators() {
        return orchestrators;
    }

    public void setOrchestrators(List<String> orchestrators) {
        this.orchestrators = orchestrators;
    }
}
