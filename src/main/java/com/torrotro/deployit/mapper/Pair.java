package com.torrotro.deployit.mapper;

/**
 * Two values held together, e.g. the old and new version of a modified mapping.
 */
public class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}
}
