// Stand-in for the maker's scripting library (platform.script.jython): the process's one Jython script
// engine (jython-standalone's JSR-223 engine).
package com.torrotro.platform.script.jython;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public final class EngineInstance {

    private static ScriptEngine jython;

    private EngineInstance() {
    }

    public static synchronized ScriptEngine jython() {
        if (jython == null) {
            jython = new ScriptEngineManager().getEngineByName("python");
            if (jython == null) {
                throw new IllegalStateException("No Jython script engine on the classpath");
            }
        }
        return jython;
    }
}
