/*
 * Collects named objects and turns them into bindings of a newly created Jython script engine,
 * also passing script arguments as argv.
 */
package com.torrotro.deployit.cli;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.python.core.Py;
import org.python.core.PySystemState;

/**
 * Builds an engine to interpret scripts.
 */
public class ScriptEngineBuilder {
    private Map<String, Object> attributes = Maps.newHashMap();

    public ScriptEngine build(CliOptions options) {
        // Only with script arguments is the global Jython system state replaced. A source file
        // becomes argv[0], so file a.py with args x y gives argv ['a.py', 'x', 'y'].
        if (!options.getScriptArgs().isEmpty()) {
            PySystemState state = new PySystemState();
            if (options.interpretSourceFile()) {
                state.argv.clear();
                state.argv.append(Py.newString(options.getSourceFileName()));
            }
            for (String arg : options.getScriptArgs()) {
                state.argv.append(Py.newString(arg));
            }
            Py.setSystemState(state);
        }

        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine scriptEngine = factory.getEngineByName("python");
        if (scriptEngine == null) {
            throw new IllegalStateException("Could not find the JythonEngine, is it on the classpath?");
        }
        // ARGV receives only the script arguments, without the source file name.
        scriptEngine.put(ScriptEngine.ARGV, options.getScriptArgs().toArray(new String[0])); // sys.argv of this engine
        registerAttributes(scriptEngine);
        return scriptEngine;
    }

    private void registerAttributes(ScriptEngine scriptEngine) {
        for ( Map.Entry<String,Object> attr : attributes.entrySet() ) {
            scriptEngine.put(attr.getKey(), attr.getValue());
        }
    }

    /**
     * A repeated name replaces the earlier value, and the value only affects engines built
     * afterwards.
     */
    public void put(String attribute, Object value) {
        attributes.put(attribute, value);
    }
}
