/*
 * Counts a list of beans by pairs of group and series property values, read through their getters.
 * It returns one inner list per group, holding one map per series with the keys "group", "series"
 * and "totalNo". Unlike the map-based organizer, it always reads the group property. It also
 * refills a single shared result list, so a list returned earlier is cleared and rebuilt by the
 * next call. Series values are transformed for matching and mapped back with originalPropertyValue
 * for output.
 */
package com.lanvelor.ad.reporting.organizers;

import com.lanvelor.ad.reporting.transformers.ReportPropertyTransformer;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ObjectBasedReportDataOrganizer implements ReportDataOrganizer {

	private List<? extends Object> objectData;

	private String seriesProperty;

	private String groupProperty;

	private ReportPropertyTransformer propertyTransformer;

	/**
	 * Cleared and refilled by process on each call.
	 */
	private List<List<Map<Serializable, Serializable>>> groupedSeriesData = new ArrayList<List<Map<Serializable, Serializable>>>();

	public ObjectBasedReportDataOrganizer(List<? extends Object> objectData, String seriesProperty, String groupProperty, ReportPropertyTransformer propertyTransformer) {
		this.objectData = objectData;
		this.seriesProperty = seriesProperty;
		this.groupProperty = groupProperty;
		this.propertyTransformer = propertyTransformer;
	}

	@Override
	public List<List<Map<Serializable, Serializable>>> getCountedGroupedData() {
		process();
		return groupedSeriesData;
	}

	private void process() {
		groupedSeriesData.clear();
		List<Serializable> uniqueGroups = getUniqueProperties(this.groupProperty,PROPERTY_TYPE_GROUP);
		List<Serializable> uniqueSeries = getUniqueProperties(this.seriesProperty,PROPERTY_TYPE_SERIES);
		for (Serializable eachGroup : uniqueGroups) {
			List<Map<Serializable, Serializable>> groupData = new ArrayList<Map<Serializable, Serializable>>();
			for (Serializable eachSeries : uniqueSeries) {
				// Each pair rescans all objects, so the work grows with groups times series times
				// objects.
				List<Object> seriesData = getFileteredData(eachGroup, eachSeries);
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

	private List<Object> getFileteredData(Serializable eachGroup, Serializable eachSeries) {
		List<Object> filteredData = new ArrayList<Object>();
		for (Object obj : objectData) {
			// The literal "group" is the same interned string as PROPERTY_TYPE_GROUP, so the
			// reference test in getValueOfProperty still leaves group values untransformed.
			Object groupValue = getValueOfProperty(obj, this.groupProperty,"group");
			// Group and series values may be null; they are compared null-safely.
			if (!ObjectUtils.equals(groupValue, eachGroup))
				continue;
			Object seriesValue = getValueOfProperty(obj, this.seriesProperty,"series");
			if (ObjectUtils.equals(seriesValue, eachSeries))
				filteredData.add(obj);
		}
		return filteredData;
	}

	private List<Serializable> getUniqueProperties(String property,String propertyType) {		
		ListOrderedSet uniquePropertiesSet = new ListOrderedSet();
		for (Object obj : objectData) {
			Object transformedValue = getValueOfProperty(obj, property,propertyType);
			uniquePropertiesSet.add(transformedValue);
		}
		return uniquePropertiesSet.asList();
	}

	private Object getValueOfProperty(Object obj, String property,String propertyType) {
		Object transformedValue = null;
		try {
			// An unknown property gives a missing descriptor or read method. The failure that
			// follows is caught below, as is any exception thrown by the getter or by the
			// transformer.
			final PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor(obj, property);
			final Method getter = PropertyUtils.getReadMethod(propertyDescriptor);
			Object value = getter.invoke(obj);
			transformedValue = propertyType==PROPERTY_TYPE_GROUP ?
					value:propertyTransformer!=null?propertyTransformer.transformPropertyValue(value):value;
		} catch (Exception e) {
			// After any failure the method returns null, so such objects collect under a null
			// group or series value.
			logger.warn("No getter found for property:" + property + " on object of type:" + obj.getClass());
		}
		return transformedValue;
	}

	public boolean isGroupPropertySpecified() {
		// Both null and the empty string count as unspecified.
		return !StringUtils.isEmpty(this.groupProperty);
	}

	private static Logger logger = Logger.getLogger(ObjectBasedReportDataOrganizer.class);
	public void setPropertyTransformer(ReportPropertyTransformer propertyTransformer) {
		this.propertyTransformer = propertyTransformer;
	}
}
