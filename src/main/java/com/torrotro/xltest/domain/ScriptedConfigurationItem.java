package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.repository.ScriptExecutionException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.script.ScriptContext;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A configuration item whose work is a Jython script: the classpath resource prefix/Name.py of its type. */
public abstract class ScriptedConfigurationItem extends BaseConfigurationItem {

    /** A fresh context whose engine scope holds "self", this item. */
    public ScriptContext getScriptContext() {
        ScriptContext context = new SimpleScriptContext();
        context.setBindings(new SimpleBindings(), ScriptContext.ENGINE_SCOPE);
        context.setAttribute("self", this, ScriptContext.ENGINE_SCOPE);
        return context;
    }

    /** Runs the script in the context and returns its value. */
    public Object execute(ScriptContext context) throws FileNotFoundException, ScriptExecutionException {
        String script = getType().getPrefix() + "/" + getType().getName() + ".py";
        InputStream in = getClass().getClassLoader().getResourceAsStream(script);
        if (in == null) {
            throw new FileNotFoundException(script);
        }
        try (Reader reader = new InputStreamReader(in, UTF_8)) {
            return new ScriptEngineManager().getEngineByName("python").eval(reader, context);
        } catch (Exception e) {
            throw new ScriptExecutionException("Script " + script + " failed: " + e.getMessage(), e);
        }
    }
}
