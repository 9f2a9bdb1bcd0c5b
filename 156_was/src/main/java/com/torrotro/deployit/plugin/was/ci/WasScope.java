/*
 * Serializable contract for a mapping target, exposing its name, label, type strings and owning
 * WasCell.
 */
package com.torrotro.deployit.plugin.was.ci;

import java.io.Serializable;

public interface WasScope extends Serializable {

    String getShortTypeDescription();

    String getWasConfigIdType();

    String getWasTargetType();

    String getLabel();

    String getName();

    WasCell getCell();
}
