package com.lanvelor.ad.plugin;

import com.torrotro.deployit.ChangePlan;
import com.torrotro.deployit.ChangeResolution;
import com.torrotro.deployit.RunBook;

import java.io.InputStream;
import java.util.Collection;

import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/**
 * A run book written in Jython: the script, read through the plugin class loader, binds the name
 * {@code runbook} to an object implementing {@link RunBook}, to which this class delegates.
 */
public class DelegatingJythonRunBook implements RunBook {

	private final RunBook delegate;

	public DelegatingJythonRunBook(ClassLoader classLoader, String entryName) {
		InputStream script = classLoader.getResourceAsStream(entryName);
		if (script == null)
			throw new IllegalArgumentException("Jython run book " + entryName + " not found");
		PythonInterpreter interpreter = new PythonInterpreter();
		interpreter.execfile(script, entryName);
		PyObject runbook = interpreter.get("runbook");
		if (runbook == null)
			throw new IllegalArgumentException("Jython run book " + entryName + " does not define runbook");
		delegate = (RunBook) runbook.__tojava__(RunBook.class);
	}

	public Collection<ChangeResolution> resolve(ChangePlan changePlan) {
		return delegate.resolve(changePlan);
	}
}
