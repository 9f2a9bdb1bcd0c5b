/*
 * A one-method contract that maps one Object to another, so a lambda can implement it.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy;

public interface MapFunction {
    public Object map(Object input);
}
