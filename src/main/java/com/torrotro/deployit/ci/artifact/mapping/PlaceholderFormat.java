package com.torrotro.deployit.ci.artifact.mapping;

/**
 * How placeholders are written in files: SPRING is ${name}; NONE replaces the keys as plain text.
 */
public enum PlaceholderFormat {
	SPRING("${", "}"), NONE("", "");

	private final String prefix, postfix;

	PlaceholderFormat(String prefix, String postfix) {
		this.prefix = prefix;
		this.postfix = postfix;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getPostfix() {
		return postfix;
	}
}
