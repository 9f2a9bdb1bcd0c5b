/*
 * JAXB root element that wraps a list of configuration item descriptors.
 */
package com.torrotro.deployit.core.api.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ConfigurationItemDescriptorList extends AbstractDTO {
    /**
     * Not initialised, so getDescriptors returns null until it is set or unmarshalling fills it.
     */
    private List<ConfigurationItemDescriptorDto> descriptors;

    @XmlElement
    public List<ConfigurationItemDescriptorDto> getDescriptors() {
        return descriptors;
    }

    public void setDescriptors(final List<ConfigurationItemDescriptorDto> descriptors) {
        this.descriptors = descriptors;
    }
}
