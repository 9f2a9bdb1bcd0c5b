package com.torrotro.deployit.cli.api;

import com.torrotro.deployit.cli.help.HelpScanner;

public abstract class DocumentedObject {

	/**
	 * List available functions for this object.
	 */
	public void help() {
		// getClass() gives the runtime subclass, so that subclass's help annotations are listed.
		HelpScanner.printHelp(this.getClass());
	}

	/**
	 * Print help for the given function of this object.
	 */
	public void help(String methodName) throws NoSuchMethodException {
		HelpScanner.printHelp(this.getClass(), methodName);
	}
}
