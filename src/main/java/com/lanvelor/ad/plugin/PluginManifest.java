/*
 * Plain holder for what a plugin JAR registers: class names, Jython run book paths and one SWF
 * file name. Getters return the stored lists themselves, so a caller that changes them changes
 * this object.
 */
package com.lanvelor.ad.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists of the plugin JAR content.
 * 
 */
public class PluginManifest {

	List<String> registeredClassNames = new ArrayList<String>();

	List<String> registeredJythonRunBooks = new ArrayList<String>();

	/**
	 * Starts as an empty string, not null.
	 */
	String registeredSwfFile = "";

	public List<String> getRegisteredClassNames() {
		return registeredClassNames;
	}

	public void setRegisteredClassNames(List<String> registeredClassNames) {
		this.registeredClassNames = registeredClassNames;
	}

	public List<String> getRegisteredJythonRunBookFactories() {
		return registeredJythonRunBooks;
	}

	public void setRegisteredJythonRunBooks(List<String> registeredJythonRunBooks) {
		this.registeredJythonRunBooks = registeredJythonRunBooks;
	}

	public String getRegisteredSwfFile() {
		return registeredSwfFile;
	}

	public void setRegisteredSwfFile(String registeredSwfFile) {
		this.registeredSwfFile = registeredSwfFile;
	}

}
