/*
 * Shared base for deployment steps that run wsadmin Jython scripts on the WebSphere cell given at
 * construction. Scripts bundled on the classpath are copied to a temporary file on the admin host
 * and their path is handed to the cell's executeWsadminJythonScript. Of the three overloads, one
 * uses a session the caller already holds, one opens and closes its own, and one also writes a
 * generated context script. That context script turns the beans of a map into Python dictionaries
 * and then runs the real script. Subclasses set the description that getDescription returns.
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
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public abstract class WasStepBase implements Step {

    /**
     * Prefix for the resource paths of bundled scripts; it ends in a slash so subclasses append
     * only the file name, as in STEP_RESOURCES_PATH + "undeploy-application.py".
     */
    public static final String STEP_RESOURCES_PATH = "com/torrotro/deployit/plugin/was/step/";

    protected String description;

    protected WasCell cell;

    protected WasStepBase(WasCell cell) {
        // checkNotNull throws NullPointerException for a null cell, so every later use of the
        // field can rely on it being set.
        this.cell = Preconditions.checkNotNull(cell);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Executes a Python resource script using the wsadmin Jython interpreter on the WebSphere Cell.
     *
     * @param scriptResourcePath
     *            the resource path to the script
     * @param args
     *            optional arguments for the script
     */
    public int executeWsadminJythonScriptResource(StepExecutionContext ctx, HostSession s, String scriptResourcePath, String... args) {
    	// The caller owns session s, and this overload neither opens nor closes it; the copy gives
    	// wsadmin a file path on the host in place of a classpath entry.
    	String scriptPath = s.copyToTemporaryFile(new ClassPathResource(scriptResourcePath)).getPath();
    	return cell.executeWsadminJythonScript(ctx, s, scriptPath, args);
    }

    public int executeWsadminJythonScriptResource(StepExecutionContext ctx, String scriptResourcePath, String... args) {
        // Opens a session to the admin host; the finally block closes it even when the script run
        // throws.
        HostSession s = cell.connectToAdminHost();
        try {
        	return executeWsadminJythonScriptResource(ctx, s, scriptResourcePath, args);
        } finally {
            s.close();
        }
    }

    /**
     * Runs the resource script after a generated script that defines one Python dictionary per
     * context entry, and returns the exit code the cell reports.
     */
    public int executeWsadminJythonScriptResource(StepExecutionContext ctx, Map<String, Serializable> context, String scriptResourcePath, String... args) {
        HostSession s = cell.connectToAdminHost();
        try {

            // build the context definition script, which will be run before the actual command script,
            // and inject the objects from the context map into the global namespace as dictionaries of their bean properties
            // e.g. "deployment = {}"
            // e.g. "deployment['packageState'] = '...'"
            StringBuilder both = new StringBuilder();
            for(Map.Entry<String, Serializable> contextEntry : context.entrySet()) {
                String contextObjectName = contextEntry.getKey();
                Serializable contextObject = contextEntry.getValue();
                // The empty dictionary is written before introspection, so a bean whose properties
                // cannot be read still appears as an empty dictionary.
                both.append(contextObjectName + " = {}\n");
                try {
                    // JavaBeans introspection also reports the read-only "class" property from
                    // getClass, so each dictionary gets a 'class' key holding the class's
                    // toString.
                    BeanInfo beanInfo = Introspector.getBeanInfo(contextObject.getClass());
                    for(PropertyDescriptor eachPropertyDescriptor : beanInfo.getPropertyDescriptors()) {
                        String fieldName = eachPropertyDescriptor.getName();
                        // Write-only properties have no getter and are skipped.
                        if(eachPropertyDescriptor.getReadMethod() == null) {
                            continue;
                        }
                        try {
                            Object fieldValueAsObject = eachPropertyDescriptor.getReadMethod().invoke(contextObject);
                            // A null property value writes no key at all, so the script finds the
                            // key missing rather than set to None.
                            if(fieldValueAsObject != null) {
                                String fieldValueAsString = encodeAsPythonString(fieldValueAsObject);
                                if(fieldValueAsString != null) {
                                    both.append(contextObjectName + "['" + fieldName + "'] = '" + fieldValueAsString + "'\n");
                                }
                            }
                        } catch (IllegalAccessException exc) {
                            logger.warn("Cannot retrieve field values from object " + contextObjectName + ". Ignoring it.", exc);
                            // This continue moves on to the next property, so only the property
                            // that failed is left out.
                            continue;
                        } catch (InvocationTargetException exc) {
                            logger.warn("Cannot retrieve field values from object " + contextObjectName + ". Ignoring it.", exc);
                            continue;
                        }
                    }
                } catch (IntrospectionException exc) {
                    logger.warn("Cannot retrieve field values from object " + contextObjectName + ". Ignoring it.", exc);
                    // This continue moves on to the next context entry, leaving that entry's
                    // dictionary empty.
                    continue;
                }
            }
            // The context script's first argument is the real script's path; popping it from
            // sys.argv before execfile means the real script sees only the caller's own arguments,
            // and it runs with the dictionaries already defined.
            both.append("execfile(sys.argv.pop(0))\n");

            // save that script file to remote host
            HostFile contextScript = s.getTempFile("context-for-" + FilenameUtils.getBaseName(scriptResourcePath), ".py");
            byte[] contextBytes;
            try {
                contextBytes = both.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException unexpected) {
                // Every JVM must support UTF-8, so this only turns a checked exception into an
                // unchecked one.
                throw new IllegalStateException(unexpected);
            }
            contextScript.put(new ByteArrayInputStream(contextBytes), contextBytes.length);
            String contextScriptPath = contextScript.getPath();

            // copy existing script to remote host
            String scriptPath = s.copyToTemporaryFile(new ClassPathResource(scriptResourcePath)).getPath();

            // Example: args ["myApp"] becomes [scriptPath, "myApp"], which the context script
            // consumes as described above.
            String[] newArgs = new String[args.length + 1];
            newArgs[0] = scriptPath;
            System.arraycopy(args, 0, newArgs, 1, args.length);

            // The context script, not the resource script, is what the cell runs; it chains to the
            // resource script itself.
            return cell.executeWsadminJythonScript(ctx, s, contextScriptPath, newArgs);

        } finally {
            s.close();
        }
    }

    /**
     * Escapes a value's toString for a single-quoted Python literal; for example the text it's,
     * followed by a newline, comes out as it\'s\n. It returns null only when toString does, and
     * the caller then skips the property.
     */
    private static String encodeAsPythonString(Object fieldValueAsObject) {
        StringBuilder b = new StringBuilder();
        String s = fieldValueAsObject.toString();
        if(s == null) {
            return null;
        } else {
            for(int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch(c) {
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
                    // Other control characters below 0x20 are dropped rather than escaped.
                    if(c >= 0x20) {
                        b.append(c);
                    }
                }
            }
            return b.toString();
        }
    }

    private static Logger logger = Logger.getLogger(WasStepBase.class);
}
