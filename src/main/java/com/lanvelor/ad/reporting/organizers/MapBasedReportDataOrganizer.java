/*
 * Counts the rows of a list of maps for every pair of group value and series value. The result has
 * one inner list per group, holding one map per series with the keys "group", "series" and
 * "totalNo". Groups and series come in first-seen order, and every pair is emitted, including
 * pairs whose count is zero. Series values are matched in transformed form and reported back
 * through originalPropertyValue. Without a group property, all rows fall under the single group
 * "".
 */
package com.lanvelor.ad.reporting.organizers;

import com.lanvelor.ad.reporting.transformers.ReportPropertyTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MapBasedReportDataOrganizer implements ReportDataOrganizer {

	private List<Map<Serializable, Serializable>> data;

	private String seriesProperty;

	private String groupProperty;

	private List<List<Map<Serializable, Serializable>>> groupedSeriesData = new ArrayList<List<Map<Serializable, Serializable>>>();

	private ReportPropertyTransformer propertyTransformer;

	public MapBasedReportDataOrganizer(List<Map<Serializable, Serializable>> data, String seriesProperty, ReportPropertyTransformer propertyTransformer) {
		this.data = data;
		this.seriesProperty = seriesProperty;
		this.propertyTransformer = propertyTransformer;
	}

	public MapBasedReportDataOrganizer(List<Map<Serializable, Serializable>> data, String seriesProperty, String groupProperty, ReportPropertyTransformer propertyTransformer) {
		this.data = data;
		this.seriesProperty = seriesProperty;
		this.groupProperty = groupProperty;
		this.propertyTransformer = propertyTransformer;

	}

	@Override
	public List<List<Map<Serializable, Serializable>>> getCountedGroupedData() {
		// process appends, so each call starts from a fresh list.
		groupedSeriesData = new ArrayList<List<Map<Serializable, Serializable>>>();
		process();
		return groupedSeriesData;

	}

	private void process() {
		List<Serializable> uniqueGroups = null;

		if (!isGroupPropertySpecified()) {
			uniqueGroups = new ArrayList<Serializable>();
			// The placeholder group "" is only a label; getFileteredData skips the group check
			// when no group property is set.
			uniqueGroups.add("");
		} else {
			uniqueGroups = getUniqueProperties(this.groupProperty,PROPERTY_TYPE_GROUP);
		}

		List<Serializable> uniqueSeries = getUniqueProperties(this.seriesProperty,PROPERTY_TYPE_SERIES);

		// Example: rows {env=A,status=OK}, {env=A,status=FAIL} and {env=B,status=OK}, with group
		// env and series status, give groups A and B and series OK and FAIL. The counts are A: OK
		// 1, FAIL 1 and B: OK 1, FAIL 0.
		for (Serializable eachGroup : uniqueGroups) {
			List<Map<Serializable, Serializable>> groupData = new ArrayList<Map<Serializable, Serializable>>();
			for (Serializable eachSeries : uniqueSeries) {
				List<Map<Serializable, Serializable>> seriesData = getFileteredData(eachGroup, eachSeries);
				Map<Serializable, Serializable> datapoint = new HashMap<Serializable, Serializable>();
				datapoint.put(PROPERTY_TYPE_GROUP, eachGroup);
				
				Serializable propertyValue=propertyTransformer!=null?propertyTransformer.originalPropertyValue(eachSeries):eachSeries;
				datapoint.put(PROPERTY_TYPE_SERIES, propertyValue);
				datapoint.put("totalNo", seriesData.size());
				groupData.add(datapoint);
			}
			groupedSeriesData.add(groupData);
		}
	}

	private List<Map<Serializable, Serializable>> getFileteredData(Serializable eachGroup, Serializable eachSeries) {
		List<Map<Serializable, Serializable>> filteredData = new ArrayList<Map<Serializable, Serializable>>();
		for (Map<Serializable, Serializable> objMap : data) {
			if (isGroupPropertySpecified()) {
				Object groupValue = objMap.get(groupProperty);
				// A row without a group value has null, which is compared null-safely.
				if (!ObjectUtils.equals(groupValue, eachGroup))
					continue;
			}
			Object seriesValue = propertyTransformer != null ? propertyTransformer.transformPropertyValue(objMap.get(seriesProperty)):objMap.get(seriesProperty);
			// The transformed series value may be null; it is compared null-safely.
			if(ObjectUtils.equals(seriesValue, eachSeries))
				filteredData.add(objMap);
		}
		return filteredData;
	}

	private List<Serializable> getUniqueProperties(String property,String propertyType) {
		                
		// ListOrderedSet drops duplicates and keeps insertion order, so a row that lacks the
		// property adds null as one more value.
		ListOrderedSet uniquePropertiesSet = new ListOrderedSet();
		for (Map<Serializable, Serializable> objMap : data) {
			Object transformedValue=getValueOfProperty(objMap, property,propertyType);
			uniquePropertiesSet.add(transformedValue);
		}
		return uniquePropertiesSet.asList();
	}

	
	private Object getValueOfProperty(Map<Serializable, Serializable> obj, String property,String propertyType) {
		Object transformedValue = null;
		Object value=obj.get(property);
		// Group values are never transformed. propertyType is compared by reference, which holds
		// because callers pass the PROPERTY_TYPE_GROUP constant itself.
		transformedValue = propertyType==PROPERTY_TYPE_GROUP ?
				value:propertyTransformer!=null?propertyTransformer.transformPropertyValue(value):value;
		return transformedValue;
	}

	public boolean isGroupPropertySpecified() {
		// Both null and the empty string mean no grouping.
		return !StringUtils.isEmpty(this.groupProperty);
	}
	
	
	public void setPropertyTransformer(ReportPropertyTransformer propertyTransformer) {
		this.propertyTransformer = propertyTransformer;
	}

	
}
