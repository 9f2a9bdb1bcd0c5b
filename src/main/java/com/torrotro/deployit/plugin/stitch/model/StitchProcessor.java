/*
 * A processor of one type within a namespace, with its parameters and a text description.
 */
package com.torrotro.deployit.plugin.stitch.model;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.List;

@PublicApiRef
public interface StitchProcessor {

    String getType();

    String getNamespaceName();

    List<? extends StitchParameter> getParameters();

    String describeAsString();
}
