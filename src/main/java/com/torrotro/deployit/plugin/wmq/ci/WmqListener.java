/*
 * Resource configuration item for a listener, holding a name, a description and a
 * WmqListenerControl choice; as a WmqResource it can be the source side of a WmqResourceMapping.
 * The annotation marks listenerName both required and identifying, while the other two fields are
 * optional.
 */
package com.torrotro.deployit.plugin.wmq.ci;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.plugin.wmq.enums.WmqListenerControl;

public class WmqListener extends BaseConfigurationItem implements WmqResource {

    @ConfigurationItemProperty(required = true, label = "Listener name", description = "The name of the listener definition.", identifying = true)
    private String listenerName;

    @ConfigurationItemProperty(label = "Listener Description", description = "Description of listener definition.")
    private String description;

    @ConfigurationItemProperty(label = "Control", description = "Specifies how the listener is to be started and stopped.")
    private WmqListenerControl control;

    public String getListenerName() {
        return listenerName;
    }

    /**
     * Accepts any string, including null; the required flag lives only in the annotation and this
     * setter does not enforce it.
     */
    public void setListenerName(String listenerName) {
        this.listenerName = listenerName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WmqListenerControl getControl() {
        return control;
    }

    public void setControl(WmqListenerControl control) {
        this.control = control;
    }
}
