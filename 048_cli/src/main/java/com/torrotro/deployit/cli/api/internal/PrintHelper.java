/*
 * Prints repository CIs to standard output as an ASCII tree, reading nested CIs and type
 * descriptors from the server along the way. printCi and printCis print each CI's type, then
 * printCiProperties prints id, lastModified and values. printValues handles each value by its
 * descriptor kind and recurses into printCiProperties for referenced CIs.
 * repositoryObjectParentIds holds every id already printed, so a CI met again prints as "REFERENCE
 * => id" and is not expanded; this stops reference cycles. getInstance returns a new helper each
 * time, so that set starts empty per helper.
 */
package com.torrotro.deployit.cli.api.internal;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrotro.deployit.cli.api.Proxies;
import com.torrotro.deployit.cli.rest.ResponseExtractor;
import com.torrotro.deployit.core.api.dto.ConfigurationItemDescriptorDto;
import com.torrotro.deployit.core.api.dto.ConfigurationItemPropertyDescriptorDto;
import com.torrotro.deployit.core.api.dto.RepositoryObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrintHelper {

  /**
   * Shared by the whole recursive print of one helper instance; it only grows.
   */
  private final Set<String> repositoryObjectParentIds = Sets.newHashSet();

  private PrintHelper() {
  }

  public static final PrintHelper getInstance() {
    return new PrintHelper();
  }

  /**
   * Prints the entire CI tree to the console.
   */
  public void printCi(RepositoryObject ci, Proxies proxies) {
    printTopLevelCiWithIndent(ci, "", proxies);
  }

  /**
   * Prints the entire CI tree to the console.
   */
  public void printCis(Collection<RepositoryObject> cis, Proxies proxies) {
    // Registering every top-level id before printing makes a top-level CI that another CI
    // references print as a reference instead of being expanded twice.
    repositoryObjectParentIds.addAll(Collections2.transform(cis, new Function<RepositoryObject, String>() {

      @Override
      public String apply(RepositoryObject ci) {
        return ci.getId();
      }
    }));
    for (RepositoryObject ci : cis) {
      printTopLevelCiWithIndent(ci, "", proxies);
    }
  }

  private void printTopLevelCiWithIndent(RepositoryObject ci, String indent, Proxies proxies) {
    System.out.println(ci.getType());
    printCiProperties(ci, indent, proxies);
  }

  private void printCiProperties(RepositoryObject ci, String indent, Proxies proxies) {
    // The id is added before the children are printed, so a child that points back to this CI
    // prints as a reference instead of recursing.
    repositoryObjectParentIds.add(ci.getId());
    println(indent, "id", ci.getId(), false);
    printCalendar(indent, "lastModified", ci.getLastModified(), false);
    // The values header is always drawn as the last branch at its level; its entries are indented
    // four more spaces.
    println(indent, "values", null, true);
    // Makes one remote find call for each printed CI to learn its property kinds.
    Map<String, ConfigurationItemPropertyDescriptorDto> propertyDescriptors = getPropertyDescriptors(ci, proxies);
    printValues(ci, indent + "    ", proxies, propertyDescriptors);
  }

  private void printValues(RepositoryObject ci, String indent, Proxies proxies,
                           Map<String, ConfigurationItemPropertyDescriptorDto> propertyDescriptors) {
    for (Iterator<Map.Entry<String, Object>> iterator = ci.getValues().entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, Object> property = iterator.next();
      final ConfigurationItemPropertyDescriptorDto propertyDescriptorDto = propertyDescriptors.get(property.getKey());

      // isLastItem chooses "\-- " over "+-- ". childIndent adds a "|   " rail while siblings
      // follow, so nested lines stay under their branch; for example, indent "    " with more
      // entries to come gives "    |   ".
      boolean isLastItem = !iterator.hasNext();
      String childIndent = indent + (iterator.hasNext() ? "|   " : "    ");
      // A value whose key has no descriptor prints with an "(INVALID)" prefix and its toString.
      if (propertyDescriptorDto == null) {
        println(indent, "(INVALID) " + property.getKey(), property.getValue().toString(), isLastItem);
        continue;
      }

      switch (propertyDescriptorDto.getType()) {
      case BOOLEAN:
      case INTEGER:
      case STRING:
      case ENUM:
        println(indent, property.getKey(), property.getValue().toString(), isLastItem);
        break;
      case SET_OF_STRING:
      case LIST_OF_STRING:
        println(indent, property.getKey(), null, isLastItem);
        final Collection<String> values = (Collection<String>) property.getValue();
        for (Iterator<String> stringIterator = values.iterator(); stringIterator.hasNext(); ) {
          String value = stringIterator.next();
          println(childIndent, value, null, !stringIterator.hasNext());
        }
        break;
      case MAP_STRING_STRING:
        println(indent, property.getKey(), null, isLastItem);
        Map<String, String> keyValues = (Map<String, String>) property.getValue();
        for (Iterator<Map.Entry<String, String>> keyValueIterator = keyValues.entrySet().iterator(); keyValueIterator.hasNext(); ) {
          Map.Entry<String, String> keyValue = keyValueIterator.next();
          println(childIndent, keyValue.getKey(), keyValue.getValue(), !keyValueIterator.hasNext());
        }
        break;
      case CI:
        // A CI value holds the referenced id as a string; an unseen id is read from the repository
        // and expanded under the key line, and a seen id prints as a reference.
        String id = (String) property.getValue();
        if (!repositoryObjectParentIds.contains(id)) {
          RepositoryObject childCi = new ResponseExtractor<RepositoryObject>(proxies.getRepository().read(id))
            .getEntity();
          println(indent, property.getKey(), childCi.getType(), isLastItem);
          printCiProperties(childCi, childIndent, proxies);
        } else {
          println(indent, property.getKey(), "REFERENCE => " + id, isLastItem);
        }
        break;
      case SET_OF_CI:
      case LIST_OF_CI:
        println(indent, property.getKey(), null, isLastItem);
        printSetOfCis(childIndent, (Collection<String>) property.getValue(), proxies);
        break;
      }
    }
  }

  /**
   * Expands each unseen id or prints it as a reference; the rail under an expanded child depends
   * on whether more ids follow it.
   */
  private void printSetOfCis(String indent, Collection<String> childIds, Proxies proxies) {
    for (Iterator<String> iterator = childIds.iterator(); iterator.hasNext(); ) {
      String childId = iterator.next();
      if (!repositoryObjectParentIds.contains(childId)) {
        RepositoryObject ci = new ResponseExtractor<RepositoryObject>(proxies.getRepository().read(childId))
          .getEntity();
        println(indent, ci.getType(), null, !iterator.hasNext());
        printCiProperties(ci, indent + (iterator.hasNext() ? "|   " : "    "), proxies);
      } else {
        println(indent, "REFERENCE => " + childId, null, !iterator.hasNext());
      }
    }
  }

  /**
   * Builds a name-to-descriptor map for printValues; if two descriptors share a name, the later
   * one wins.
   */
  private Map<String, ConfigurationItemPropertyDescriptorDto> getPropertyDescriptors(RepositoryObject ci,
                                                                                     Proxies proxies) {
    List<ConfigurationItemPropertyDescriptorDto> propertyDescriptors = new ResponseExtractor<ConfigurationItemDescriptorDto>(
      proxies.getReferenceData().find(ci.getType())).getEntity().getPropertyDescriptors();
    Map<String, ConfigurationItemPropertyDescriptorDto> descriptorMap = Maps.newHashMap();
    for (ConfigurationItemPropertyDescriptorDto descriptor : propertyDescriptors) {
      descriptorMap.put(descriptor.getName(), descriptor);
    }
    return descriptorMap;
  }


  /**
   * Example: indent "    ", name "id", value "x" and not last prints "    +-- id: x"; a null value
   * leaves out the colon part.
   */
  private void println(String indent, String name, String value, boolean isLastItem) {
    System.out.println(indent + (isLastItem ? "\\-- " : "+-- ") + name + (value != null ? ": " + value : ""));
  }

  private void printCalendar(String indent, String name, Calendar value, boolean isLastItem) {
    if (value != null) {
      // The format uses millisecond precision and SimpleDateFormat's default time zone.
      println(indent, name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value.getTime()), isLastItem);
    } else {
      println(indent, name, null, isLastItem);
    }
  }
}
