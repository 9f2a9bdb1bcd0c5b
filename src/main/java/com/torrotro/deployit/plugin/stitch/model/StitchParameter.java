/*
 * A named processor parameter with a string value and optional file content.
 */
package com.torrotro.deployit.plugin.stitch.model;

import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.Optional;

@PublicApiRef
public interface StitchParameter {

    String getName();

    String getValue();

    Optional<String> getFileContent();
}
