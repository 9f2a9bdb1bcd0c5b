package com.torrotro.deployit.plugin.api.semver;

/**
 * Implemented by classes that implement simple filters
 */
interface Filter<T> {
  /**
   * See, if the specified item matches this filter
   * 
   * @return true, if <code>value</code> passes this filter
   */
  boolean test(T value);
}
