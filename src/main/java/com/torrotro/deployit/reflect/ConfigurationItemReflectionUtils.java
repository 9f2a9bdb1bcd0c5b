/*
 * Compares configuration items property by property and builds modified copies of them. A
 * comparison first unwraps proxies, then requires both objects to resolve to the same descriptor,
 * then walks that descriptor's property list. Along the way it compares artifact file contents
 * instead of paths, compares list elements with their own nested descriptors, skips references to
 * other CIs, and matches sets of CIs by similarity. overrideProperties fills a fresh instance from
 * the descriptor's properties, applies string overrides converted by toPropertyValue, and finally
 * carries over label, description and permission scheme.
 */
package com.torrotro.deployit.reflect;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.ci.artifact.DeployableArtifact;
import com.torrotro.deployit.ci.security.PermissionScheme;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.util.ExtendedFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.BooleanUtils;

public class ConfigurationItemReflectionUtils {

    /**
     * Get the real CI if the given object is a CI proxy.
     *
     * @param possibleCiProxy the object that might be a CI proxy
     * @return the real CI
     */
    public static <T> T getRealConfigurationItem(T possibleCiProxy) {
        // Unwrapping matters because the descriptor lookup and the property reads below must see
        // the backing object's class, not the proxy's.
        if (possibleCiProxy instanceof ConfigurationItemProxy) {
            return (T) ((ConfigurationItemProxy) possibleCiProxy).getBackingObject();
        } else {
            return possibleCiProxy;
        }
    }

    /**
     * Return true if the two configuration items are similar: meaning, they have the same type, and all identifying properties are equal.
     *
     * @param ci1 first configuration item
     * @param ci2 second configuration item
     * @return true if the two configuration items are similar
     */
    public static boolean isSimilar(Serializable ci1, Serializable ci2) {
        // Only identifying properties take part. A CI type that declares no identifying property
        // is therefore never similar to anything, not even to itself, because the list walk
        // reports false when it compared nothing.
        return compareProperties(ci1, ci2, true);
    }

    /**
     * Return true if the two configuration items are identical: meaning, they have the same type, and all properties are equal.
     *
     * @param ci1 first configuration item
     * @param ci2 second configuration item
     * @return true if the two configuration items are identical
     */
    public static boolean isIdentical(Serializable ci1, Serializable ci2) {
        return compareProperties(ci1, ci2, false);
    }

    /**
     * Null on either side yields false rather than an exception. A non-null object without a
     * descriptor throws IllegalArgumentException instead.
     */
    private static boolean compareProperties(Serializable ci1, Serializable ci2, boolean compareIdentifyingPropertiesOnly) {
        if(ci1 == null || ci2 == null) {
            return false;
        }

        ci1 = getRealConfigurationItem(ci1);
        ci2 = getRealConfigurationItem(ci2);

        ConfigurationItemDescriptor desc = ConfigurationItemDescriptorFactory.getDescriptor(ci1);
        if (desc == null) {
            throw new IllegalArgumentException("First argument is not a CI, it is of class " + ci1.getClass().getName());
        }
        ConfigurationItemDescriptor desc2 = ConfigurationItemDescriptorFactory.getDescriptor(ci2);
        if (desc2 == null) {
            throw new IllegalArgumentException("Second argument is not a CI, it is of class " + ci2.getClass().getName());
        }
        // Descriptors are compared by identity, so two CIs count as the same type only when the
        // factory hands back the very same descriptor object for both. Any other pairing returns
        // false before any property is read.
        if (desc != desc2) {
            return false;
        } else {
            return compareProperties(desc.getPropertyDescriptors(), ci1, ci2, compareIdentifyingPropertiesOnly);
        }
    }

    /**
     * Stops at the first property that differs. The flag records whether at least one descriptor
     * passed the identifying-only filter.
     */
    private static boolean compareProperties(ConfigurationItemPropertyDescriptor[] propertyDescriptors, Serializable ci1, Serializable ci2, boolean compareIdentifyingPropertiesOnly) {
        boolean noComparisionDone = true;
        for (ConfigurationItemPropertyDescriptor pd : propertyDescriptors) {
            if (!compareIdentifyingPropertiesOnly || pd.isIdentifying()) {
                noComparisionDone = false;
                Object val1 = pd.getPropertyValueFromConfigurationItem(ci1);
                Object val2 = pd.getPropertyValueFromConfigurationItem(ci2);

                if (!comparePropertyValues(pd, val1, val2)) {
                    return false;
                }
            }
        }
        // if there are no descriptors in the list, the CI's should not be compared
        if (noComparisionDone) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Both null counts as equal and exactly one null as different. Past that point the property
     * type picks the comparison.
     */
    private static boolean comparePropertyValues(ConfigurationItemPropertyDescriptor pd, Object val1, Object val2) {
        if (val1 == null) {
            if (val2 != null) {
                return false;
            }
        } else {
            if (val2 == null) {
                return false;
            }
            // The location field declared on DeployableArtifact is compared by file contents. Two
            // artifacts stored at different paths with byte-identical files therefore compare
            // equal.
            if (pd.getPropertyField().getName().equals("location") && pd.getPropertyField().getDeclaringClass() == DeployableArtifact.class) {
                return compareDeployableArtifactContents(val1, val2);
            } else if (pd.getType() == ConfigurationItemPropertyType.LIST_OF_OBJECTS) {
                return compareListOfObjectsProperties(pd, val1, val2);
            } else if (pd.getType() == ConfigurationItemPropertyType.CI) {
            	// not interested in this dependency
            } else if (pd.getType() == ConfigurationItemPropertyType.SET_OF_CIS) {
                // Set elements are compared by similarity, not equals, so only their identifying
                // properties matter.
                return compareSetOfCIS((Set<? extends Serializable>) val1, (Set<? extends Serializable>) val2);
            } else if (!val1.equals(val2)) {
                return false;
            }
        }
        // Reached when both values are null, when equals held, or for CI-typed properties, whose
        // referenced CI never causes a mismatch.
        return true;
    }

	/**
	 * Equal sizes are required. Each element of the first set must then find some similar element
	 * in the second. Partners are not used up: if x1 and x2 in the first set are both similar to
	 * y1, the sets {x1, x2} and {y1, y2} match even when y2 has no partner.
	 */
	private static boolean compareSetOfCIS(Set<? extends Serializable> val1, Set<? extends Serializable> val2) {
		if (val1.size() != val2.size()) {
			return false;
		}

		for (Serializable ciFrom1 : val1) {
			if (!hasSimilarPartner(ciFrom1, val2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Linear scan, so matching two sets of n elements can take up to n times n similarity checks.
	 */
	private static boolean hasSimilarPartner(Serializable ci, Set<? extends Serializable> others) {
		for (Serializable other : others) {
			if (isSimilar(ci, other)) {
				return true;
			}
		}

		return false;
	}

    /**
     * Elements are paired by index, so order matters, and all their properties are compared using
     * the list's element descriptors. Two empty lists are equal. If the element descriptors are
     * empty, any non-empty list is unequal, because the nested comparison reports false.
     */
    private static boolean compareListOfObjectsProperties(ConfigurationItemPropertyDescriptor pd, Object val1, Object val2) {
        List<?> l1 = (List<?>) val1;
        List<?> l2 = (List<?>) val2;
        if (l1.size() != l2.size()) {
            return false;
        }

        for (int i = 0; i < l1.size(); i++) {
            Serializable li1 = (Serializable) l1.get(i);
            Serializable li2 = (Serializable) l2.get(i);
            if (!compareProperties(pd.getListObjectPropertyDescriptors(), li1, li2, false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only two String paths can match; anything else is false. A read failure surfaces as
     * RuntimeIOException rather than a false result.
     */
    private static boolean compareDeployableArtifactContents(Object val1, Object val2) {
        if ((val1 == null) || !(val1 instanceof String) || !(val2 instanceof String)) {
            return false;
        }
        File file1 = new File(((String) val1));
        File file2 = new File(((String) val2));
        try {
            return ExtendedFileUtils.contentEquals(file1, file2);
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot compare files " + file1 + " and " + file2, exc);
        }
    }

    /**
     * Returns a new instance and leaves the source untouched apart from the reads. A null ci or a
     * null override map throws NullPointerException. An override key without a descriptor, or one
     * naming an identifying property, throws IllegalArgumentException after the copy has already
     * been filled.
     */
    public static Serializable overrideProperties(Serializable ci, Map<String, String> propertyOverrides) {
        ci = getRealConfigurationItem(ci);
        final ConfigurationItemDescriptor ciDescriptor = ConfigurationItemDescriptorFactory.getDescriptor(Preconditions.checkNotNull(ci));
        if (ciDescriptor == null) {
            throw new IllegalArgumentException("Unknown CI type " + ci.getClass());
        }
        final Serializable copyOfCi = (Serializable) ciDescriptor.newInstance();
        for (ConfigurationItemPropertyDescriptor spd : ciDescriptor.getPropertyDescriptors()) {
            final Object value = spd.getPropertyValueFromConfigurationItem(ci);
            spd.setPropertyValueInConfigurationItem(copyOfCi, value);
        }

        for (Map.Entry<String, String> propertyOverride : Preconditions.checkNotNull(propertyOverrides).entrySet()) {
            final ConfigurationItemPropertyDescriptor overriddenPropertyDescriptor = ciDescriptor.getPropertyDescriptor(propertyOverride.getKey());
            Preconditions.checkArgument(overriddenPropertyDescriptor != null);
            Preconditions.checkArgument(!overriddenPropertyDescriptor.isIdentifying(), "Unable to override an identifying property: " + overriddenPropertyDescriptor.getName());
            overriddenPropertyDescriptor.setPropertyValueInConfigurationItem(copyOfCi, toPropertyValue(overriddenPropertyDescriptor, propertyOverride.getValue()));
        }

        // Runs after the overrides; these three values are read and written through their own
        // descriptor accessors rather than the property loop.
        copyIntoLabelDescriptionAndPermissionScheme(ci, copyOfCi, ciDescriptor);

        return copyOfCi;
    }

    /**
     * A null source value is skipped, so the copy keeps whatever newInstance gave it for that
     * field.
     */
    static void copyIntoLabelDescriptionAndPermissionScheme(Serializable sourceCi, Serializable copyOfCi, ConfigurationItemDescriptor ciDescriptor) {
        final String sourceLabelValue = ciDescriptor.getLabelValueFromConfigurationItem(sourceCi);
        if (sourceLabelValue != null) {
            ciDescriptor.setLabelValueInConfigurationItem(copyOfCi, sourceLabelValue.toString());
        }
        String dValue = ciDescriptor.getDescriptionValueFromConfigurationItem(sourceCi);
        if (dValue != null) {
            ciDescriptor.setDescriptionValueInConfigurationItem(copyOfCi, dValue);
        }
        PermissionScheme psValue = ciDescriptor.getPermissionSchemeValueFromConfigurationItem(sourceCi);
        if (psValue != null) {
            ciDescriptor.setPermissionSchemeValueInConfigurationItem(copyOfCi, psValue);
        }
    }

    /**
     * BOOLEAN is strict and case-sensitive: "true" gives true and "false" gives false. "TRUE",
     * "yes" or null throw IllegalArgumentException.
     */
    public static Object toPropertyValue(ConfigurationItemPropertyDescriptor descriptor, String value) {
        switch (descriptor.getType()) {
            case BOOLEAN:
                return BooleanUtils.toBoolean(value, "true", "false");
            case STRING:
                return value;
            case INTEGER:
                return toInteger(value);
            case ENUM:
                return toEnumValue(descriptor.getPropertyClass(), value);
            default:
                // List, set and CI-reference properties land here, so they cannot be overridden
                // from a string.
                throw new IllegalArgumentException(String.format("Unsupported type: %s for property %s.%s", descriptor.getType(), descriptor.getPropertyField().getDeclaringClass().getName(), descriptor.getPropertyField().getName()));
        }
    }

    /**
     * Null becomes 0 rather than null. Example: "42" gives 42, while "4x" throws
     * NumberFormatException.
     */
    private static Integer toInteger(String value) {
        return value == null ? 0 : Integer.valueOf(value);
    }

    /**
     * Null stays null. Any other value must be the exact constant name, or Enum.valueOf throws
     * IllegalArgumentException.
     */
    private static Enum<?> toEnumValue(Class<?> enumClass, String value) {
        return value == null ? null : Enum.valueOf((Class<Enum>) enumClass, value);
    }

}
