/*
 * Defines a DeployitException subtype whose only constructor takes a message and hands it
 * unchanged to the parent.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class InvalidProcessorException extends DeployitException {
    public InvalidProcessorException(final String message) {
        super(message);
    }
}
