/*
 * Runs wsadmin Jython scripts that are packaged as classpath resources against the cell's admin
 * host, as the base for deployment steps. Each script is first copied to a temporary file on that
 * host and then run through the cell. The host session is either passed in by the caller or opened
 * and closed inside a single call. The map-based variant also writes a generated Python prelude.
 * The prelude defines one dict per map entry, filled from the readable bean properties of that
 * entry's value, and then runs the real script with execfile.
 */
package com.torrotro.deployit.plugin.was.step;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.Step;
import com.torrotro.deployit.StepExecutionContext;
import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostSession;
import com.torrotro.deployit.plugin.was.ci.WasCell;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public abstract class WasStepBase implements Step {
    
    public static final String STEP_RESOURCES_PATH = "com/torrotro/deployit/plugin/was/step/";
    
    protected String description;
    protected WasCell cell;
    
    protected WasStepBase(WasCell cell) {
        // The cell must not be null; checkNotNull throws NullPointerException at construction
        // instead of failing later during execution.
        this.cell = Preconditions.checkNotNull(cell);
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public int executeWsadminJythonScriptResource(final StepExecutionContext ctx, final HostSession s, String scriptResourcePath, String... args) {
        // The caller owns session s, so this overload leaves it open.
        final String scriptPath = s.copyToTemporaryFile(new ClassPathResource(scriptResourcePath)).getPath();
        return cell.executeWsadminJythonScript(ctx, s, scriptPath, args);
    }
    
    public int executeWsadminJythonScriptResource(final StepExecutionContext ctx, String scriptResourcePath, String... args) {
        // Opens its own admin-host session and closes it in finally, even when the script fails or
        // throws.
        final HostSession s = cell.connectToAdminHost();
        try {
            return executeWsadminJythonScriptResource(ctx, s, scriptResourcePath, args);
        } finally {
            s.close();
        }
    }
    
    public int executeWsadminJythonScriptResource(StepExecutionContext ctx, Map<String, Serializable> context, String scriptResourcePath, String... args) {
        final HostSession s = cell.connectToAdminHost();
        try {
            final StringBuilder c = new StringBuilder();
            for (Map.Entry<String, Serializable> contextEntry: context.entrySet()) {
                final String contextObjectName = contextEntry.getKey();
                final Serializable contextObject = contextEntry.getValue();
                // Each entry becomes a Python dict, e.g. key "app" whose value has getName()
                // returning "x" yields the lines app = {} and app['name'] = 'x'; Introspector also
                // reports the "class" property, so app['class'] is written too.
                c.append(contextObjectName).append(" = {}\n");
                try {
                    final BeanInfo beanInfo = Introspector.getBeanInfo(contextObject.getClass());
                    for (final PropertyDescriptor eachPropertyDescriptor: beanInfo.getPropertyDescriptors()) {
                        final String fieldName = eachPropertyDescriptor.getName();
                        // Write-only properties have no getter and are skipped.
                        if (eachPropertyDescriptor.getReadMethod() == null) {
                            continue;
                        }
                        try{
                            Object fieldValueAsObject = eachPropertyDescriptor.getReadMethod().invoke(contextObject);
                            // Null property values and null encodings leave the key out of the
                            // dict, so the script must tolerate missing keys.
                            if (fieldValueAsObject != null) {
                                String fieldValueAsString = encodeAsPythonString(fieldValueAsObject);
                                if (fieldValueAsString != null) {
                                    c.append(contextObjectName).append("['").append(fieldName).append("'] = '").append(fieldValueAsString).append("'\n");
                                }
                            }
                        } catch (IllegalAccessException exc) {
                            // A failing getter or introspection is only logged, so the script
                            // still runs with whatever keys were collected.
                            logger.warn("Cannot retrieve field values from object " + contextObjectName + ". Ignoring it.", exc);
                        } catch (InvocationTargetException exc) {
                            logger.warn("Cannot retrieve field values from object " + contextObjectName + ". Ignoring it.", exc);
                        }
                    }
                } catch (IntrospectionException exc) {
                    logger.warn("Cannot retrieve field values from object " + contextObjectName + ". Ignoring it.", exc);
                }
            }
                
            // the context script runs the actual script, passed as its first argument
            c.append("execfile(sys.argv.pop(0))\n");
            // The temp file is named from the resource's base name, e.g. "undeploy-application"
            // gives context-for-undeploy-application.py.
            final HostFile contextScript = s.getTempFile("context-for-" + FilenameUtils.getBaseName(scriptResourcePath), ".py");
            byte[] contextBytes;
            try {
                // Java platforms must support UTF-8, so this catch is not expected to fire.
                contextBytes = c.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException unexpected) {
                throw new IllegalStateException(unexpected);
            }
            contextScript.put(new ByteArrayInputStream(contextBytes), contextBytes.length);
            final String contextScriptPath = contextScript.getPath();
            
            final String scriptPath = s.copyToTemporaryFile(new ClassPathResource(scriptResourcePath)).getPath();
            
            // Arguments shift right by one: args ["a"] become [scriptPath, "a"], and the prelude's
            // sys.argv.pop(0) removes scriptPath before execfile.
            String[] newArgs = new String[args.length+1];
            newArgs[0] = scriptPath;
            System.arraycopy(args, 0, newArgs, 1, args.length);
            return cell.executeWsadminJythonScript(ctx, s, contextScriptPath, newArgs);
        } finally {
            s.close();
        }
    }
    
    /**
     * Escapes a value's toString() for use inside a single-quoted Python literal, e.g. it's<TAB>a
     * becomes it\'s\ta.
     */
    private static String encodeAsPythonString(Object fieldValueAsObject) {
        StringBuilder b = new StringBuilder();
        final String s = fieldValueAsObject.toString();
        // A null from toString() makes the caller skip the property.
        if (s == null) {
            return null;
        }
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            switch (c) {
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                case '\'':
                    b.append("\\'");
                    break;
                default:
                    // Control characters below 0x20, other than newline, carriage return and tab,
                    // are dropped; other characters, including non-ASCII, are kept as is and later
                    // written as UTF-8.
                    if (c >= 0x20) {
                        b.append(c);
                    }
            }
        }
        return b.toString();
    }
    
    private final static Logger logger = LoggerFactory.getLogger(WasStepBase.class);
}
