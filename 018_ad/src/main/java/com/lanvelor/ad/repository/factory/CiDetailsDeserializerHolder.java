/*
 * Publishes one deserializer through a static slot so package code can reach it via getInstance,
 * which returns null until a holder is constructed.
 */
package com.lanvelor.ad.repository.factory;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class CiDetailsDeserializerHolder {

  private static AtomicReference<CiDetailsDeserializer> INSTANCE = new AtomicReference<CiDetailsDeserializer>();

  private final Logger log = Logger.getLogger(CiDetailsDeserializerHolder.class);

  public CiDetailsDeserializerHolder(final CiDetailsDeserializer instance) {
    // A second holder still replaces the stored instance; only a warning is logged.
    if (INSTANCE.getAndSet(Preconditions.checkNotNull(instance)) != null) {
      log.warn("Attempted to reinitialize holder with " + instance);
    }
  }

  static CiDetailsDeserializer getInstance() {
    return INSTANCE.get();
  }
}
