/*
 * Validates a configuration item entity and records every problem found as a message instead of
 * throwing. validate first compares the archetype's type with the item's own type and stops on a
 * mismatch, then flattens the entity and looks up its type descriptor by type name. It then checks
 * required properties, checks that each stored key is a declared property whose value fits the
 * declared type, and finally checks placeholder mappings against the entity named by the "source"
 * value. Validations is both the result list and the home of every check; each check appends to
 * it. cisInContext lets references to entities that are not yet in the repository count as
 * existing.
 */
package com.torrotro.deployit.service.validation;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.reflect.ConfigurationItemDescriptor;
import com.torrotro.deployit.reflect.ConfigurationItemPropertyDescriptor;
import com.torrotro.deployit.repository.FlattenedEntity;
import com.torrotro.deployit.repository.Flattener;
import com.torrotro.deployit.repository.RepositoryObjectEntity;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.typedescriptor.ConfigurationItemDescriptorRepositoryHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates the integrity of configuration items.
 */
@Component
public class Validator {
    /**
     * Used to resolve references to other configuration items and to read the source entity when
     * placeholders are compared.
     */
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Produces the flattened view of an entity whose values and archetype flag drive every check
     * after the archetype comparison.
     */
    @Autowired
    private Flattener flattener;

    /**
     * Returns the collected messages, never null; an empty result means the item passed. Entities
     * passed in cisInContext are matched only by id when CI and set-of-CI references are resolved,
     * so a batch can refer to its own members.
     */
    public Validations validate(RepositoryObjectEntity ci, RepositoryObjectEntity... cisInContext) {
        Validations validations = new Validations();
        // An archetype of the wrong type makes the flattened values unreliable, so the remaining
        // checks are skipped and only that one message is returned.
        if (!validations.checkArchetypes(ci)) {
            return validations;
        }
        FlattenedEntity flattened = flattener.flatten(ci);
        String type = flattened.getConfigurationItemTypeName();
        ConfigurationItemDescriptor descriptor = ConfigurationItemDescriptorRepositoryHolder.getDescriptor(type);
        // Required properties are only enforced on non-archetypes, and containments are skipped
        for (ConfigurationItemPropertyDescriptor propertyDescriptor : descriptor.getPropertyDescriptors()) {
            // Containment properties are excluded here, so leaving one empty never yields a
            // "required" message.
            if (!flattened.isArchetype() && propertyDescriptor.isRequired() && !propertyDescriptor.asContainment()) {
                validations.checkRequired(flattened, propertyDescriptor);
            }
        }
        // Every stored key is examined, including keys the descriptor does not declare, so stray
        // values are reported rather than ignored.
        for (String key : flattened.getValues().keySet()) {
            // The placeholder list and placeholder format fields are handled separately below, so
            // they are kept out of the generic existence and type checks.
            if (!isPlaceholderField(key, descriptor)) {
                // The type check runs only when the key resolved to a descriptor, which keeps
                // getPropertyDescriptor from returning null at this point.
                if (validations.checkFieldExists(flattened, descriptor, key)) {
                    ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(key);
                    Object value = flattened.getValue(propertyDescriptor);
                    validations.checkType(flattened, propertyDescriptor, value, repositoryService, cisInContext);
                }
            }
        }

        // Placeholder checks apply only to types whose descriptor names a placeholders field.
        if (descriptor.getPlaceholdersName() != null) {
            Object placeholdersObject = flattened.getValue(descriptor.getPlaceholdersName());
            // Without a source there is nothing to compare against, so validation ends here
            // without adding any message.
            if (!validations.checkHasSource(flattened)) {
                return validations;
            }
            // Null and an empty collection are treated alike. Example: placeholders [] on the item
            // while the source lists {"host"} gives one "Missing all placeholders" message naming
            // that source.
            if (placeholdersObject == null || (placeholdersObject instanceof Collection && ((Collection) placeholdersObject).isEmpty())) {
                String sourceId = (String) flattened.getValue("source");
                RepositoryObjectEntity source = repositoryService.read(sourceId);
                Object placeholdersFromSource = source.getValue("placeholders");
                // The source's placeholders value is assumed to be a Collection here; null or
                // empty means the source expects nothing, so no message is added.
                if (placeholdersFromSource != null && !((Collection)placeholdersFromSource).isEmpty()) {
                    validations.add(new ValidationMessage(flattened, descriptor.getPlaceholdersName(), "Missing all placeholders from source %s (%s)", sourceId, placeholdersFromSource));
                }
            } else {
                // Both later checks cast to a list of string maps, so they run only after the
                // shape check has passed.
                if (validations.checkPlaceholdersOfCorrectType(flattened, descriptor, placeholdersObject)) {
                    validations.checkPlaceholdersAllFilled(flattened, descriptor, placeholdersObject);
                    validations.checkPlaceholdersAllPresent(flattened, descriptor, placeholdersObject, repositoryService);
                }
            }
        }

        return validations;
    }

    /**
     * Compares the key against both descriptor names; a null name simply never matches.
     */
    private boolean isPlaceholderField(String key, ConfigurationItemDescriptor descriptor) {
        return key.equals(descriptor.getPlaceholdersName()) || key.equals(descriptor.getPlaceholderFormatName());
    }

    /**
     * Messages accumulate in list order. Most checks report by adding rather than by returning,
     * and the boolean checks let the caller decide whether to go on.
     */
    public static class Validations extends ArrayList<ValidationMessage> {

        /**
         * A value whose text is empty or only whitespace counts as missing. Example: "  " is
         * reported, while "0" passes.
         */
        private void checkRequired(RepositoryObjectEntity ci, ConfigurationItemPropertyDescriptor propertyDescriptor) {
            Object value = ci.getValue(propertyDescriptor);
            if (value == null || StringUtils.isBlank(value.toString())) {
                add(new ValidationMessage(ci, propertyDescriptor, "Property %s is required", propertyDescriptor.getName()));
            }
        }

        public boolean hasMessages() {
            return !isEmpty();
        }

        /**
         * Accepts only text that Integer.parseInt can read. Example: "42" passes, while "4.2" or
         * "3000000000", which overflows an int, is reported. Null is left to the required check.
         */
        private void checkInteger(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor) {
            if (value != null) {
                try {
                    Integer.parseInt(value.toString());
                } catch (NumberFormatException nfe) {
                    add(new ValidationMessage(ci, propertyDescriptor, "Could not convert %s with value [%s] into an int", propertyDescriptor.getName(), value));
                }
            }
        }

        private void checkBoolean(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor) {
            if (value != null) {
                // Case is ignored, so "TRUE" and "False" pass, while "yes" or "1" is reported.
                if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                    return;
                }
                add(new ValidationMessage(ci, propertyDescriptor, "Could not convert %s with value [%s] into a boolean", propertyDescriptor.getName(), value));
            }
        }

        private void checkEnum(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor) {
            if (value != null) {
                for (String enumValue : propertyDescriptor.getEnumValues()) {
                    // The match uses equals against each allowed String, so it is case-sensitive
                    // and a non-String value never matches. Example: with allowed {"A","B"}, "a"
                    // is reported.
                    if (enumValue.equals(value)) {
                        return;
                    }
                }
                add(new ValidationMessage(ci, propertyDescriptor, "Property %s with value [%s] does not contain correct enum value", propertyDescriptor.getName(), value));
            }
        }

        /**
         * Returns true only when the descriptor has a property whose name equals the key exactly.
         * Otherwise it reports the key and returns false so the caller skips the type check.
         */
        private boolean checkFieldExists(RepositoryObjectEntity ci, ConfigurationItemDescriptor descriptor, String key) {
            ConfigurationItemPropertyDescriptor propertyDescriptor = descriptor.getPropertyDescriptor(key);
            if (propertyDescriptor != null && propertyDescriptor.getName().equals(key)) {
                return true;
            } else {
                add(new ValidationMessage(ci, key, "Property %s does not exist on configuration item", key));
                return false;
            }
        }

        /**
         * Containment values are not looked up as references. Any other non-null value is treated
         * as an id through toString.
         */
        private void checkCi(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor, RepositoryService repositoryService, RepositoryObjectEntity[] cisInContext) {
            if (value == null || propertyDescriptor.asContainment()) {
                return;
            }
            if (!ciExists(value.toString(), repositoryService, cisInContext)) {
                add(new ValidationMessage(ci, propertyDescriptor, "Property %s with value [%s] does not point to an existing configuration item", propertyDescriptor.getName(), value));
            }
        }

        /**
         * The repository is asked first. The context array is scanned only when the repository
         * reports no such node.
         */
        private boolean ciExists(String ciId, RepositoryService repositoryService, RepositoryObjectEntity[] cisInContext) {
            return repositoryService.checkNodeExists(ciId) || inCisContext(ciId, cisInContext);
        }

        /**
         * Compares ids with equals on each entity, so an entity with a null id would throw here.
         */
        private boolean inCisContext(String ciId, RepositoryObjectEntity[] cisInContext) {
            for (RepositoryObjectEntity entity : cisInContext) {
                if (entity.getId().equals(ciId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Any Collection whose elements are all Strings passes, so a List is accepted as well as a
         * Set. An empty collection passes.
         */
        private void checkSetOfStrings(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor) {
            if (value == null) {
                return;
            }
            boolean valid = true;
            if (!(value instanceof Collection)) {
                valid = false;
            } else {
                for (Object o : (Collection) value) {
                    // The non-short-circuit form still visits every element, but a single
                    // non-String is enough to make the result false.
                    valid &= o instanceof String;
                }
            }

            if (!valid) {
                add(new ValidationMessage(ci, propertyDescriptor, "Property %s with value %s[%s] does not contain a set of strings", propertyDescriptor.getName(), value.getClass().getSimpleName(), value));
            }
        }

        /**
         * The whole collection gets one message; the message does not say which reference failed.
         */
        private void checkSetOfCis(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor, RepositoryService repositoryService, RepositoryObjectEntity[] cisInContext) {
            if (value == null || propertyDescriptor.asContainment()) {
                return;
            }
            boolean valid = true;
            if (!(value instanceof Collection)) {
                valid = false;
            } else {
                for (Object o : (Collection) value) {
                    // Short-circuit evaluation stops calling ciExists after the first bad element,
                    // which avoids further repository lookups once the result is already false.
                    valid = valid && (o instanceof String && ciExists((String) o, repositoryService, cisInContext)) ;
                }
            }

            if (!valid) {
                add(new ValidationMessage(ci, propertyDescriptor, "Property %s with value %s[%s] does not contain a set of configuration items", propertyDescriptor.getName(), value.getClass().getSimpleName(), value));
            }
        }

        /**
         * Each element must be a Map. Every declared sub-property is type-checked against that
         * map, and any undeclared key is reported.
         */
        private void checkListOfObjects(RepositoryObjectEntity ci, Object value, ConfigurationItemPropertyDescriptor propertyDescriptor, RepositoryService repositoryService, RepositoryObjectEntity[] cisInContext) {
            if (value == null) {
                return;
            }
            boolean valid = true;
            if (!(value instanceof Collection)) {
                valid = false;
            } else {
                // The declared sub-properties are the same for every element, so they are fetched
                // once outside the loop.
                final ConfigurationItemPropertyDescriptor[] listObjectDescriptors = propertyDescriptor.getListObjectPropertyDescriptors();
                for (Object o : (Collection) value) {
                    // Once an element is not a Map, valid stays false, so the nested checks are
                    // skipped for all later elements.
                    valid &= o instanceof Map;
                    if (valid) {
                        Map<String,Object> map = (Map<String,Object>)o;
                        for (ConfigurationItemPropertyDescriptor lod : listObjectDescriptors) {
                            Object objValue = map.get(lod.getName());
                            // A separate Validations isolates this sub-property's messages, so
                            // their presence can mark the list invalid before they are copied into
                            // this list.
                            Validations v = new Validations();
                            v.checkType(ci, lod, objValue , repositoryService, cisInContext);
                            valid &= !v.hasMessages();
                            addAll(v);
                        }
                        // Each key of the element is searched linearly among the declared
                        // sub-property names.
                        for (String key : map.keySet()) {
                            boolean found = false;
                            for (ConfigurationItemPropertyDescriptor descriptor : listObjectDescriptors) {
                              if (descriptor.getName().equals(key)) {
                                found = true;
                                break;
                              }
                            }
                            if (!found) {
                              add(new ValidationMessage(ci, propertyDescriptor, "Property %s does not exist on the list of objects property %s", key, propertyDescriptor.getName()));
                              valid = false;
                            }
                        }
                    }
                }
            }

            // This summary message is added on top of any specific sub-property or unknown-key
            // messages already recorded.
            if (!valid) {
              add(new ValidationMessage(ci, propertyDescriptor, "Property %s with value [%s] does not contain a valid list of objects", propertyDescriptor.getName(), value));
            }
        }

        /**
         * Dispatches on the declared type. Types without a case pass unchecked, and each handler
         * itself ignores a null value.
         */
        private void checkType(RepositoryObjectEntity ci, ConfigurationItemPropertyDescriptor propertyDescriptor, Object value, RepositoryService repositoryService, RepositoryObjectEntity[] cisInContext) {
            switch (propertyDescriptor.getType()) {
                case BOOLEAN:
                    checkBoolean(ci, value, propertyDescriptor);
                    break;
                case INTEGER:
                    checkInteger(ci, value, propertyDescriptor);
                    break;
                case ENUM:
                    checkEnum(ci, value, propertyDescriptor);
                    break;
                case LIST_OF_OBJECTS:
                    checkListOfObjects(ci, value, propertyDescriptor, repositoryService, cisInContext);
                    break;
                case SET_OF_STRINGS:
                    checkSetOfStrings(ci, value, propertyDescriptor);
                    break;
                case CI:
                    checkCi(ci, value, propertyDescriptor, repositoryService, cisInContext);
                    break;
                case SET_OF_CIS:
                    checkSetOfCis(ci, value, propertyDescriptor, repositoryService, cisInContext);
                    break;
                // Other types are not checked
            }
        }

        /**
         * Assumes the shape check has confirmed every element is a Map. An entry whose "value" is
         * missing, empty or blank is reported by its "key".
         */
        private void checkPlaceholdersAllFilled(FlattenedEntity flattened, ConfigurationItemDescriptor descriptor, Object placeholdersObject) {
            List<Map<String, String>> placeholders = (List<Map<String, String>>) placeholdersObject;
            for (Map<String, String> placeholder : placeholders) {
                if (StringUtils.isBlank(placeholder.get("value"))) {
                    add(new ValidationMessage(flattened, descriptor.getPlaceholdersName(), "Placeholder [%s] is not mapped to any value", placeholder.get("key")));
                }
            }
        }

        /**
         * Compares keys in both directions. Example: source {"host","port"} and item keys [host,
         * user] give "missing key [port]" and "has key [user] which is not present".
         */
        public void checkPlaceholdersAllPresent(FlattenedEntity flattened, ConfigurationItemDescriptor descriptor, Object placeholdersObject, RepositoryService repositoryService) {
            List<Map<String, String>> placeholders = (List<Map<String, String>>) placeholdersObject;
            String sourceId = (String) flattened.getValue("source");
            RepositoryObjectEntity source = repositoryService.read(sourceId);
            // The source's placeholders value is cast to a Set here; if it is null, the presence
            // check is skipped.
            Set <String> placeholderSet = (Set<String>)source.getValue("placeholders");
            if (placeholderSet == null) {
                return;
            }

            // Collections2.transform gives a lazy view, so each contains call below maps every
            // entry again. That cost is linear per lookup.
            Collection<String> transformed = Collections2.transform(placeholders, new Function<Map<String, String>, String>() {
                public String apply(Map<String, String> from) {
                    return from.get("key");
                }
            });
            for (String placeholder : placeholderSet) {
                if (!transformed.contains(placeholder))  {
                    add(new ValidationMessage(flattened, descriptor.getPlaceholdersName(), "Placeholders is missing key [%s]", placeholder));
                }
            }
            for (Map<String, String> placeholder : placeholders) {
                if (!placeholderSet.contains(placeholder.get("key")))  {
                    add(new ValidationMessage(flattened, descriptor.getPlaceholdersName(), "Placeholders has key [%s] which is not present in the source", placeholder.get("key")));
                }
            }
        }

        /**
         * The placeholders value must be a Collection whose elements are all Maps. The first
         * failing rule adds one message and returns false.
         */
        private boolean checkPlaceholdersOfCorrectType(FlattenedEntity flattened, ConfigurationItemDescriptor descriptor, Object placeholdersObject) {
            if (!(placeholdersObject instanceof Collection)) {
                add(new ValidationMessage(flattened, descriptor.getPlaceholdersName(), "Placeholders in field [%s] are not of correct type [%s]", descriptor.getPlaceholdersName(), placeholdersObject.getClass().getName()));
                return false;
            } else {
                // The filter keeps only non-Map elements, so a size above zero means at least one
                // element has the wrong shape.
                if (Collections2.filter((Collection) placeholdersObject, new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {
                        return !(input instanceof Map);
                    }
                }).size() > 0) {
                    add(new ValidationMessage(flattened, descriptor.getPlaceholdersName(), "Placeholders in field [%s] are not of correct type.", descriptor.getPlaceholdersName()));
                    return false;
                }
            }
            return true;
        }


        /**
         * Only the type name of the archetype is compared. An item with no archetype always
         * passes.
         */
        public boolean checkArchetypes(RepositoryObjectEntity ci) {
            if (ci.getConfigurationItemArchetype() != null) {
                String archetypeType = ci.getConfigurationItemArchetype().getConfigurationItemTypeName();
                if (!archetypeType.equals(ci.getConfigurationItemTypeName())) {
                    add(new ValidationMessage(ci, "configurationItemArchetype", "The archetype is not of type %s, but of %s", ci.getConfigurationItemTypeName(), archetypeType));
                    return false;
                }
            }
            return true;
        }

        /**
         * Adds no message itself; the caller only uses the result to decide whether to continue.
         */
        public boolean checkHasSource(FlattenedEntity flattened) {
            return flattened.getValue("source") != null;
        }

    }

}
