/*
 * Loads the CI type descriptors once from the reference-data proxy when it is built, and keeps
 * their type names in a set. It uses that set to check type names and to print a text description
 * of one type. The static describe goes through the shared instance, so getInstance must have run
 * before it is called. describeType fetches the full descriptor for a registered name and prints
 * its control tasks and properties. Each property gets a marker from getPropertyModifier and a
 * type label from getType.
 */
package com.torrotro.deployit.cli.api.internal;

import com.google.common.collect.Sets;
import com.torrotro.deployit.cli.api.Proxies;
import com.torrotro.deployit.cli.rest.ResponseExtractor;
import com.torrotro.deployit.core.api.ReferenceDataProxy;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorList;
import com.torrotro.deployit.core.api.dto.ConfigurationItemMethodDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyKind;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DescriptorHelper {

  private ReferenceDataProxy descriptorProxy;
  // names of all registered CI types
  private Set<String> simpleNameMap = Sets.newHashSet();

  private static volatile DescriptorHelper instance;

  /**
   * Construction calls initialize at once, so building an instance costs one remote list call to
   * the reference-data service.
   */
  public DescriptorHelper(Proxies proxies) {
    this.descriptorProxy = proxies.getReferenceData();
    initialize();
  }

  private void initialize() {
    ConfigurationItemDescriptorList descriptors = new ResponseExtractor<ConfigurationItemDescriptorList>(
      descriptorProxy.list()).getEntity();
    registerSimpleNames(descriptors);
  }

  /**
   * Adds each descriptor's type string; repeated type names collapse into one entry in the set.
   */
  private void registerSimpleNames(ConfigurationItemDescriptorList descriptors) {
    for (ConfigurationItemDescriptorDto descriptor : descriptors.getDescriptors()) {
      simpleNameMap.add(descriptor.getType());
    }
  }

  /**
   * Creates the shared instance on the first call only; later calls return that instance and
   * ignore the proxies argument.
   */
  public static DescriptorHelper getInstance(Proxies proxies) {
    if (instance == null) {
      instance = new DescriptorHelper(proxies);
    }
    return instance;
  }

  /**
   * Returns the name unchanged when it is in the set and null otherwise; the match is exact String
   * equality, so case matters.
   */
  public String getRegisteredType(String simpleName) {
    return isTypeRegistered(simpleName) ? simpleName : null;
  }

  public boolean isTypeRegistered(String simpleName) {
    return simpleNameMap.contains(simpleName);
  }

  /**
   * Uses the static instance set only by getInstance; the public constructor does not set it.
   */
  public static void describe(String type) {
    instance.describeType(type);
  }

  private void describeType(String type) {
    String registeredType = getRegisteredType(type);
    // An unregistered name prints a not-found message and returns before the remote find call is
    // made.
    if (registeredType == null) {
      System.out.println();
      System.out.printf("No ConfigurationItem named \"%s\" found.\n", type);
      System.out.println();
      return;
    }
    ConfigurationItemDescriptorDto descriptor = new ResponseExtractor<ConfigurationItemDescriptorDto>(
      descriptorProxy.find(registeredType)).getEntity();
    System.out.println();
    System.out.printf("ConfigurationItem %s:\n", descriptor.getType());
    System.out.printf("Description: %s\n", descriptor.getDescription());
    System.out.println("Control tasks:");
    for (ConfigurationItemMethodDescriptorDto task : descriptor.getControlTasks()) {
      System.out.printf("\t. %s: %s\n", task.getName(), task.getDescription());
    }
    System.out.println("Properties:");
    for (ConfigurationItemPropertyDescriptorDto property : descriptor.getPropertyDescriptors()) {
      System.out.printf("\t%s %s(%s): %s\n", getPropertyModifier(property), property.getName(), getType(property),
        property.getDescription());
      // Only ENUM properties get an extra indented line listing their allowed values.
      if (property.getType() == ConfigurationItemPropertyKind.ENUM) {
        System.out.printf("\t\tValues: %s\n", Arrays.toString(property.getEnumValues()));
      }
    }
    System.out.println();
    System.out.println("Properties marked with a '!' are required for discovery.");
    System.out.println("Properties marked with a '*' are required.");
    System.out.println();
  }

  /**
   * Discovery-required takes priority over required: both flags give "!", required alone gives
   * "*", neither gives "-".
   */
  private String getPropertyModifier(ConfigurationItemPropertyDescriptorDto property) {
    if (property.isDiscoveryRequired()) {
      return "!";
    }
    return (property.isRequired() ? "*" : "-");
  }

  /**
   * CI shows the property class name, SET_OF_CI with member class X gives "Set<X>", the string
   * collections get fixed labels, and any other kind, such as STRING, prints its enum constant
   * name.
   */
  private String getType(ConfigurationItemPropertyDescriptorDto property) {

    ConfigurationItemPropertyKind type = property.getType();

    switch (type) {
    case CI:
      return property.getPropertyClassname();

    case SET_OF_CI:
      return String.format("Set<%s>", property.getCollectionMemberClassname());

    case LIST_OF_CI:
      return String.format("List<%s>", property.getCollectionMemberClassname());

    case SET_OF_STRING:
      return "Set<String>";
    case LIST_OF_STRING:
      return "List<String>";

    default:
      return property.getType().name();
    }
  }

  /**
   * Returns the field itself, so changes made by a caller also change what isTypeRegistered
   * reports.
   */
  public Set<String> types() {
    return simpleNameMap;
  }
}
