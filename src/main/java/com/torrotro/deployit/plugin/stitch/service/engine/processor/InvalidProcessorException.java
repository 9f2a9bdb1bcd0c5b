/*
 * A DeployitException with only a message, thrown when ProcessorHandler.validate finds a processor
 * invalid.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor;

import com.torrotro.deployit.engine.spi.exception.DeployitException;

public class InvalidProcessorException extends DeployitException {

    public InvalidProcessorException(String message) {
        super(message);
    }
}
