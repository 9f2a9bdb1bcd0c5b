/*
 * One value in, one value out; Document.map takes this function.
 */
package com.torrotro.deployit.plugin.stitch.service.engine.processor.handler.groovy;

public interface MapFunction {
     Object map(Object x);
}
