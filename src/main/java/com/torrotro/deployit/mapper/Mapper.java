/*
 * Works out how the mappings of a deployment change between the old and new revision of a
 * `Change`. For each revision, it collects mappings from every source member of type S: explicit
 * mappings are kept when their class is M and their target is a T, and otherwise default mappings
 * to every T target are built if enabled. `init` then compares the two lists by `isSimilar` and
 * `isIdentical` into added, deleted and modified lists. Subclasses read these lists and the
 * derived target sets. All of this is computed once, in the constructor.
 */
package com.torrotro.deployit.mapper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.qrmedia.commons.lang.ClassUtils;
import com.torrotro.deployit.Change;
import com.torrotro.deployit.ResolutionException;
import com.torrotro.deployit.ci.Deployment;
import com.torrotro.deployit.ci.mapping.KeyValuePair;
import com.torrotro.deployit.ci.mapping.Mapping;
import com.torrotro.deployit.ci.mapping.SourcePropertyOverridingMapping;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public abstract class Mapper<S extends Serializable, M extends Mapping<? super S, ? super T>, T extends Serializable> {
	protected Change<Deployment> change;
	protected List<M> oldMappings;
	protected List<M> newMappings;
	protected List<M> addedMappings;
	protected List<Pair<M, M>> modifiedMappings;
	protected List<M> deletedMappings;
	private Class<S> sourceCiClass;
	private Class<M> mappingCiClass;
	private Class<T> targetCiClass;
    private boolean applyDefaultMappings;
    /**
     * Reassigned on every call to `getAffectedTargets`; it holds only the most recent result.
     */
    private HashSet<T> affectedTargets;

	protected Mapper(Change<Deployment> change, boolean applyDefaultMappings) {
		this.change = change;
        this.applyDefaultMappings = applyDefaultMappings;

		// The three classes are read from the concrete subclass's type arguments and must resolve
		// to exactly three non-null classes. They drive all later type filtering and
		// instantiation.
		List<Class<?>> actualTypeArguments = ClassUtils.getActualTypeArguments(getClass(), Mapper.class);
		if (actualTypeArguments.size() != 3) {
			throw new IllegalArgumentException("Not exactly three parametrized types?");
		}
		sourceCiClass = (Class<S>) Preconditions.checkNotNull(actualTypeArguments.get(0));
		mappingCiClass = (Class<M>) Preconditions.checkNotNull(actualTypeArguments.get(1));
		targetCiClass = (Class<T>) Preconditions.checkNotNull(actualTypeArguments.get(2));
		// Runs inside the constructor. Any subclass override of `init` or `setDefaults` therefore
		// executes before the subclass's own field initializers have run.
		init();
	}

    protected Mapper(Change<Deployment> change) {
        this(change, false);
    }


    /**
     * Mappings with a similar counterpart in the other revision appear in neither `added` nor
     * `deleted`. They land in `modified` only if they are not identical. For example, if old has
     * A→s1 and new has A→s1 with a changed property, then added and deleted are empty and modified
     * holds one pair. Identical mappings appear in none of the three lists.
     */
    protected void init() {
		oldMappings = calculateMappings(change.getOldRevision());
		newMappings = calculateMappings(change.getNewRevision());
		addedMappings = substractSimilarMappings(newMappings, oldMappings);
		modifiedMappings = findModifiedMappings(oldMappings, newMappings);
		deletedMappings = substractSimilarMappings(oldMappings, newMappings);
	}

	public List<M> getOldMappings() {
		return oldMappings;
	}

	public List<M> getNewMappings() {
		return newMappings;
	}

	public List<M> getAddedMappings() {
		return addedMappings;
	}

	public List<Pair<M, M>> getModifiedMappings() {
		return modifiedMappings;
	}

	public List<M> getDeletedMappings() {
		return deletedMappings;
	}

	/**
	 * Union of old and new targets, deduplicated through the targets' `equals` and `hashCode`.
	 */
	public Set<T> getAllTargets() {
		HashSet<T> allTargets = new HashSet<T>();
		gatherTargets(oldMappings, allTargets);
		gatherTargets(newMappings, allTargets);
		return allTargets;
	}

	/**
	 * Both the old and the new target of each modified pair are included, since a modification may
	 * move a mapping to a different target.
	 */
	public Set<T> getAffectedTargets() {
		affectedTargets = new HashSet<T>();
		gatherTargets(addedMappings, affectedTargets);
		gatherTargets(deletedMappings, affectedTargets);
		for (Pair<M, M> mPair : modifiedMappings) {
			affectedTargets.add(mPair.getFirst().getTarget());
			affectedTargets.add(mPair.getSecond().getTarget());
		}
		return affectedTargets;
	}

    public Set<T> getOldTargets() {
        Set<T> targets = new HashSet<T>();
        gatherTargets(oldMappings, targets);
        return targets;
    }


    public Set<T> getNewTargets() {
        Set<T> targets = new HashSet<T>();
        gatherTargets(newMappings, targets);
        return targets;
    }

	private void gatherTargets(Collection<M> mappings, Set<T> targetsCollector) {
		for (M m : mappings) {
			targetsCollector.add(m.getTarget());
		}
	}

	/**
	 * Hook so subclasses can set default values on a newly generated default mapping of a {@link Deployment}.
	 *
	 * @param deployment The deployment
	 * @param newDefaultMapping The mapping in which to set the defaults
	 */
	public void setDefaults(Deployment deployment, M newDefaultMapping) {
	}

	/**
	 * A null revision yields an empty list, so every mapping of the other revision then counts as
	 * added or deleted.
	 */
	private List<M> calculateMappings(Deployment deployment) {
		List<M> mappings = new ArrayList<M>();
		if (deployment != null) {
			Collection<S> sources = deployment.getSource().getMembersOfType(sourceCiClass);
			for (S eachSource : sources) {
				final List<? extends Mapping> explicitMappings = deployment.getMappingsForSource(Mapping.class, eachSource);
				// A source with any explicit mapping gets no default mappings, even if none of its
				// explicit mappings pass the class filter.
				if (!explicitMappings.isEmpty()) {
					filterExplicitMappings(mappings, explicitMappings);
				} else if (applyDefaultMappings) {
					generateDefaultMappingsForSource(mappings, eachSource, deployment);
				}
			}
		}
		return mappings;
	}

	private void generateDefaultMappingsForSource(List<M> mappings, S source, Deployment deployment) {
		// Creates one mapping per target of type T, so an unmapped source is mapped to every such
		// target in the deployment.
		for (T eachTarget : deployment.getTarget().getMembersOfType(targetCiClass)) {
			M newMapping;
			try {
				// M needs an accessible no-argument constructor; otherwise instantiation fails
				// with a `RuntimeException`.
				newMapping = mappingCiClass.newInstance();
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			newMapping.setLabel("Default mapping from " + source + " to " + eachTarget);
			newMapping.setTarget(eachTarget);
			newMapping.setSource(source);
			// Called after the source and target are set, so the hook can read both.
			setDefaults(deployment, newMapping);
			mappings.add(newMapping);
		}
	}

	@SuppressWarnings({"unchecked"})
	private void filterExplicitMappings(List<M> mappings, final List<? extends Mapping> explicitMappings) {
		for (Mapping each : explicitMappings) {
			// Both checks are needed: the deployment was queried with the base `Mapping` class, so
			// other mapping kinds or target types can be present.
			if (mappingCiClass.isInstance(each) && targetCiClass.isInstance(each.getTarget())) {
				// Replaces the source on the mapping object itself, so the deployment's mapping
				// now points at the overridden copy.
				applySourcePropertyOverrides(each);
				mappings.add((M) each);
			}
		}
	}

	/**
	 * Replaces the source of the given {@code mapping} with a copy that applies the property overrides
	 * (if the mapping has any).
	 * @param mapping the mapping to modify.
	 */
	private void applySourcePropertyOverrides(Mapping mapping) {
		if (mapping instanceof SourcePropertyOverridingMapping) {
			Serializable copyOfsourceWithPropertiesOverridden = applyPropertyOverrides(mapping.getSource(),
					((SourcePropertyOverridingMapping) mapping).getSourcePropertyOverrides());
			mapping.setSource(copyOfsourceWithPropertiesOverridden);
		}
	}

	/**
	 * Returns a new CI that has the same properties values as the given {@code source} except for the properties that
	 * have been overridden.
	 *
	 * @param source the source CI on which the given overrides should be applied.
	 * @param sourcePropertyOverrides the overrides to apply, may be {@code null}
	 * @return a copy of source in which the given overrides (if any) have been applied.
	 * @throws ResolutionException if the given override can not be set
	 * @see ConfigurationItemReflectionUtils#overrideProperties(Serializable, Map)
	 */
	private static Serializable applyPropertyOverrides(Serializable source, List<KeyValuePair> sourcePropertyOverrides) {
		// If keys repeat, the later pair wins. A null list produces an empty map, and an unchanged
		// copy is still requested.
		Map<String,String> overrides = new HashMap<String,String>();
		if (sourcePropertyOverrides != null) {
			for (KeyValuePair override : sourcePropertyOverrides) {
				overrides.put(override.getKey(), override.getValue());
			}
		}

		try {
			return ConfigurationItemReflectionUtils.overrideProperties(source, overrides);
		} catch (IllegalArgumentException exception) {
			throw new ResolutionException(String.format("Invalid property override specified for %s in %s: %s",
			        source, overrides, exception.getMessage()), exception);
		}
	}

	/**
	 * Keeps the elements of `lhs` in order, including duplicates, that have no similar element
	 * anywhere in `rhs`. This compares every pair, so cost grows with the product of the sizes.
	 */
	private List<M> substractSimilarMappings(List<M> lhs, List<M> rhs) {
		List<M> result = new ArrayList<M>();

		for (final M l : lhs) {
			if (!(CollectionUtils.exists(rhs, new Predicate() {
			    public boolean evaluate(Object object) {
				    return l.isSimilar((Mapping) object);
			    }
			}))) {
				result.add(l);
			}
		}
		return result;
	}

	private List<Pair<M, M>> findModifiedMappings(List<M> oldMappings, List<M> newMappings) {
		List<Pair<M, M>> modifiedMappings = new ArrayList<Pair<M, M>>();
		// Each old mapping is paired with the first new mapping that is similar but not identical.
		// The `break` stops after one match. A new mapping can still be paired with several old
		// ones.
		for (M l : oldMappings) {
			for (M r : newMappings) {
				final Mapping<?, ?> correctlyCapturedL = l;
				final Mapping<?, ?> correctlyCapturedR = r;
				boolean mappingsAreSimilar = correctlyCapturedL.isSimilar(correctlyCapturedR);
				boolean mappingsAreIdentical = correctlyCapturedL.isIdentical(correctlyCapturedR);
				if (mappingsAreSimilar && !mappingsAreIdentical) {
					modifiedMappings.add(new Pair<M, M>(l, r));
					break;
				}
			}
		}
		return modifiedMappings;
	}

	/**
	 * Extracts the old mapping of a modified pair, for use with Guava's collection transforms.
	 */
	protected Function<Pair<M, M>, M> FIRST_MAPPING = new Function<Pair<M, M>, M>() {
		@Override public M apply(final Pair<M, M> from) {
			return from.getFirst();
		}
	};

	/**
	 * Extracts the new mapping of a modified pair.
	 */
	protected Function<Pair<M, M>, M> SECOND_MAPPING = new Function<Pair<M, M>, M>() {
		@Override public M apply(final Pair<M, M> from) {
			return from.getSecond();
		}
	};
}
