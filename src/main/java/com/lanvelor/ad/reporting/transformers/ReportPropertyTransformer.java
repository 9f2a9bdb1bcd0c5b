/*
 * Two-way conversion between stored property values and their report form.
 */
package com.lanvelor.ad.reporting.transformers;

import java.io.Serializable;

public interface ReportPropertyTransformer {
    Serializable transformPropertyValue(Object value);

    Serializable originalPropertyValue(Object value);
}
