package com.torrotro.deployit.ci;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects the members of an environment or package that are of a type.
 */
class MembersOfType {
	static Set<Object> select(Set<?> members, Class<?> type) {
		Set<Object> result = new LinkedHashSet<Object>();
		for (Object each : members)
			if (type.isInstance(each))
				result.add(each);
		return result;
	}
}
