/*
 * Contract for organizers that count data per group and series; the constants double as result map
 * keys.
 */
package com.lanvelor.ad.reporting.organizers;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ReportDataOrganizer {

	public static final String PROPERTY_TYPE_SERIES="series";
	
	public static final String PROPERTY_TYPE_GROUP="group";
	
	public List<List<Map<Serializable, Serializable>>> getCountedGroupedData();
}
