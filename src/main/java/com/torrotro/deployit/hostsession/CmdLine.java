/*
 * Holds a command line as an ordered list of arguments, built from varargs, handed to a process as
 * an array and shown joined by spaces.
 */
package com.torrotro.deployit.hostsession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A command line, one argument per element.
 */
public class CmdLine {
	private final List<String> arguments = new ArrayList<String>();

	public static CmdLine build(String... args) {
		CmdLine c = new CmdLine();
		c.arguments.addAll(Arrays.asList(args));
		return c;
	}

	public String[] toCommandArray() {
		return arguments.toArray(new String[0]);
	}

	@Override
	public String toString() {
		// No quoting is added, so this form is for display; toCommandArray keeps each argument
		// separate.
		return String.join(" ", arguments);
	}
}
