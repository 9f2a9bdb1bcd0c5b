/*
 * Extends the script-run deployed with one template path, which is added to the template class
 * path resources of each step it plans.
 */
package com.torrotro.deployit.plugin.generic.deployed;

import com.torrotro.deployit.plugin.api.udm.Deployable;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

import java.util.List;

/** A deployed whose template is rendered and uploaded beside its scripts, which put the result in place. */
@SuppressWarnings("serial")
@Metadata(virtual = true, description = "A deployed made from a rendered template")
public class ProcessedTemplate<D extends Deployable> extends ExecutedScript<D> {
    @Property(required = false, description = "Class path template rendered for the deployed")
    private String template;

    public String getTemplate() {
        return template;
    }

    @Override
    protected List<String> getTemplateResources() {
        List<String> resources = super.getTemplateResources();
        // A null or empty template adds nothing. Otherwise it is appended after the inherited
        // resources: inherited [a.ftl] with template c.ftl gives [a.ftl, c.ftl].
        if (getTemplate() != null && !getTemplate().isEmpty()) {
            resources.add(getTemplate());
        }
        return resources;
    }
}
