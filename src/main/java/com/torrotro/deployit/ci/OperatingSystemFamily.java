package com.torrotro.deployit.ci;

/**
 * The operating system family of a host, with its script extension and separators.
 */
public enum OperatingSystemFamily {
	WINDOWS(".bat", "\\", ";", "\r\n"), UNIX(".sh", "/", ":", "\n"), ZOS(".sh", "/", ":", "\n");

	private final String scriptExtension, fileSeparator, pathSeparator, lineSeparator;

	OperatingSystemFamily(String scriptExtension, String fileSeparator, String pathSeparator, String lineSeparator) {
		this.scriptExtension = scriptExtension;
		this.fileSeparator = fileSeparator;
		this.pathSeparator = pathSeparator;
		this.lineSeparator = lineSeparator;
	}

	public static OperatingSystemFamily getLocalHostOperatingSystemFamily() {
		return System.getProperty("os.name").startsWith("Windows") ? WINDOWS : UNIX;
	}

	public String getScriptExtension() {
		return scriptExtension;
	}

	public String getFileSeparator() {
		return fileSeparator;
	}

	public String getPathSeparator() {
		return pathSeparator;
	}

	public String getLineSeparator() {
		return lineSeparator;
	}

	/** Converts the line endings of a text to those of this family. */
	public String convertText(String text) {
		return text.replaceAll("\r\n|\r|\n", lineSeparator);
	}
}
