package com.torrotro.deployit.ci.mapping;

import com.torrotro.deployit.BaseConfigurationItem;
import com.torrotro.deployit.ConfigurationItemProperty;
import com.torrotro.deployit.reflect.ConfigurationItemReflectionUtils;

import java.io.Serializable;

/**
 * Maps a source CI (what is deployed) onto a target CI (where it goes).
 */
public abstract class Mapping<S extends Serializable, T extends Serializable> extends BaseConfigurationItem {

	@ConfigurationItemProperty(required = true, identifying = true)
	private S source;

	@ConfigurationItemProperty(required = true, identifying = true)
	private T target;

	public Mapping() {
	}

	public Mapping(S source, T target) {
		this.source = source;
		this.target = target;
	}

	/**
	 * Typed by the caller, so mappers bounded by Mapping&lt;? super S, ? super T&gt; get their own S and T.
	 */
	@SuppressWarnings("unchecked")
	public <X extends S> X getSource() {
		return (X) source;
	}

	public void setSource(S source) {
		this.source = source;
	}

	@SuppressWarnings("unchecked")
	public <X extends T> X getTarget() {
		return (X) target;
	}

	public void setTarget(T target) {
		this.target = target;
	}

	/** Same type between the same source and target. */
	public boolean isSimilar(Mapping<?, ?> other) {
		return other != null && getClass() == other.getClass() && equal(source, other.source) && equal(target, other.target);
	}

	/** Similar, and every other property holds the same value. */
	public boolean isIdentical(Mapping<?, ?> other) {
		return isSimilar(other) && ConfigurationItemReflectionUtils.isIdentical(this, other);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
