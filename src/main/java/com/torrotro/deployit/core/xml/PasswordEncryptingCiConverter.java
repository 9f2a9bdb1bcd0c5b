/*
 * Reads and writes configuration items while keeping secret values encrypted in the serialized
 * form. Password string properties are passed through ensureEncrypted on write and through
 * ensureDecrypted on read. Set, list and map-of-string properties are read into StringValue-backed
 * views, with each value passed through the StringValueConverter. On write, the values wrapped by
 * those views are turned back into strings by StringValueConverter.valueToString. After the base
 * class reads an item, readCi wraps any property of those kinds that is not yet a view.
 */
package com.torrotro.deployit.core.xml;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;
import com.torrotro.deployit.repository.StringValueConverter;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {

	private final PasswordEncrypter passwordEncrypter;
	private final StringValueConverter converter;

	public PasswordEncryptingCiConverter() {
		passwordEncrypter = PasswordEncrypter.getInstance();
		// The converter is built on the same encrypter, so strings decoded on read and encoded on
		// write go through one PasswordEncrypter.
		converter = new StringValueConverter(passwordEncrypter);
		setWriteValidationMessages(true);
	}

	@Override
	public ConfigurationItem readCi(CiReader reader) {
		// Only set, list and map-of-string properties are touched; other kinds keep what the base
		// read produced, and a null collection or map becomes an empty view.
		ConfigurationItem ci = super.readCi(reader);
		for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
			switch (pd.getKind()) {
			case SET_OF_STRING:
				Set<String> setOfString = (Set<String>) pd.get(ci);
				if (!(setOfString instanceof SetOfStringView)) {
					pd.set(ci, SetOfStringView.from(setOfString));
				}
				break;
			case LIST_OF_STRING:
				List<String> listOfString = (List<String>) pd.get(ci);
				if (!(listOfString instanceof ListOfStringView)) {
					pd.set(ci, ListOfStringView.from(listOfString));
				}
				break;
			case MAP_STRING_STRING:
				Map<String, String> mapStringString = (Map<String, String>) pd.get(ci);
				if (!(mapStringString instanceof MapStringStringView)) {
					pd.set(ci, MapStringStringView.from(mapStringString));
				}
				break;
			}
		}
		return ci;
	}

	@Override
	protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
		if (propertyDescriptor.isPassword()) {
			// Requires a non-null value, since toString is called on it before encryption.
			writer.valueAsString(passwordEncrypter.ensureEncrypted(value.toString()));
		} else {
			super.writeStringProperty(value, propertyDescriptor, writer);
		}
	}

	@Override
	protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
		if (value instanceof AbstractStringView) {
			// Plain collections pass through unchanged; a view is replaced by a lazy Guava
			// transform of its StringValue elements, so nothing is copied before the base class
			// writes it.
			value = Collections2.transform(((AbstractStringView) value).getWrapped(), StringValueConverter.valueToString(passwordEncrypter, true));
		}
		super.writeCollectionOfStringProperty(value, propertyDescriptor, writer);
	}

	@Override
	protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
		if (value instanceof MapStringStringView) {
			value = Maps.transformValues(((MapStringStringView) value).getWrapped(), StringValueConverter.valueToString(passwordEncrypter, true));
		}
		super.writeMapStringStringProperty(value, propertyDescriptor, writer);
	}

	/**
	 * Writes only the ids of the referenced items, not their properties; an empty collection
	 * passes an empty id list.
	 */
	protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
		Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) value;
		Collection<String> ids = new ArrayList<>(cis.size());
		for (ConfigurationItem ci : cis) {
			ids.add(ci.getId());
		}
		writer.ciReferences(ids);
	}

	@Override
	protected void readStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
		if (propertyDescriptor.isPassword()) {
			propertyDescriptor.set(configurationItem, passwordEncrypter.ensureDecrypted(reader.getStringValue()));
		} else {
			super.readStringProperty(configurationItem, propertyDescriptor, reader);
		}
	}

	protected void readCollectionOfStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
		// SET_OF_STRING gets a HashSet, so duplicates collapse under StringValue equality; every
		// other kind routed here gets an ArrayList that keeps order and duplicates.
		Collection<StringValue> strings = propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING ? Sets.<StringValue>newHashSet() : Lists.<StringValue>newArrayList();
		while (reader.hasMoreProperties()) {
			// Each element is its own nested property: step in, read the value, and step out
			// before checking for the next one.
			reader.moveIntoProperty();
			strings.add(converter.convert(reader.getStringValue()));
			reader.moveOutOfProperty();
		}
		// The view type must match the collection chosen above, since both casts rely on the same
		// kind test.
		AbstractStringView view = propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING ? new SetOfStringView((Set<StringValue>) strings) : new ListOfStringView((List<StringValue>) strings);
		propertyDescriptor.set(configurationItem, view);
	}

	protected void readMapStringStringProperty(ConfigurationItem configurationItem, PropertyDescriptor propertyDescriptor, CiReader reader) {
		Map<String, StringValue> map = Maps.newHashMap();
		// EncryptedDictionary and its subtypes ask for their map values to be encrypted.
		boolean encrypt = encryptsMapValuesOf(configurationItem);
		for (Map.Entry<String, String> entry : reader.getStringMap().entrySet()) {
			// Every value gets the same encrypt flag, so within one map either all values are
			// treated as secret or none are.
			map.put(entry.getKey(), converter.convert(entry.getValue(), encrypt));
		}
		propertyDescriptor.set(configurationItem, new MapStringStringView(map));
	}

	/** Whether the values of all the item's maps are secret: only an EncryptedDictionary's, including subtypes. */
	public static boolean encryptsMapValuesOf(ConfigurationItem ci) {
		// Comparing types also covers items whose type is EncryptedDictionary even when the Java
		// object is not an instance of that class.
		return ci instanceof EncryptedDictionary || ci.getType().equals(Type.valueOf(EncryptedDictionary.class));
	}
}
