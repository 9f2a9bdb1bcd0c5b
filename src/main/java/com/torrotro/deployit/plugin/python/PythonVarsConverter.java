/*
 * Turns a map of step variables into Python source, one "name = value" line per entry.
 * javaToPython makes a Writer for each variable and passes the companion "<name>_stagedFile"
 * entry; uploads are on only when a context is given. Writer.write recurses over the value,
 * writing Python literals. writeCi expands configuration items into ci(...) calls and tracks open
 * items by identity. filePath stages artifact files or copies them through the connection.
 */
package com.torrotro.deployit.plugin.python;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a step's variables as Python assignments for the scripts it runs. A configuration item
 * becomes a ci(...) object (defined by python/runtime) with id, name, type and its properties, an
 * artifact's file the path it was uploaded (or staged) to on the target, a password "********" when
 * masked. An item already being written (a cycle) is written as its id.
 */
public final class PythonVarsConverter {
    /**
     * Suffix of companion entries: "x_stagedFile" is skipped as a variable, and its StagedFile
     * supplies the staged path for the top-level artifact in "x".
     */
    private static final String STAGED = "_stagedFile";

    private PythonVarsConverter() {
    }

    public static String javaToPython(OverthereConnection connection, Map<String, Object> vars, boolean uploadArtifacts,
                                      ExecutionContext ctx, boolean maskPasswords) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            if (e.getKey().endsWith(STAGED)) {
                continue;
            }
            Object staged = vars.get(e.getKey() + STAGED);
            // Uploading needs a context, so with a null ctx artifacts keep their local paths, and
            // filePath may log to ctx whenever upload is true.
            Writer w = new Writer(connection, uploadArtifacts && ctx != null, ctx, maskPasswords, staged instanceof StagedFile ? (StagedFile) staged : null);
            // The key is written unescaped as the Python variable name.
            b.append(e.getKey()).append(" = ");
            w.write(e.getValue(), b);
            b.append('\n');
        }
        return b.toString();
    }

    /** A Python unicode string literal of the text. */
    public static String toPythonString(String s) {
        StringBuilder b = new StringBuilder("u'");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        return b.append('\'').toString();
    }

    private static class Writer {
        private final OverthereConnection connection;
        private final boolean upload;
        private final ExecutionContext ctx;
        private final boolean mask;
        private final StagedFile staged;
        /**
         * Items being expanded, compared by identity, so only a real cycle back to an open item is
         * cut.
         */
        private final Map<Object, Boolean> writing = new IdentityHashMap<>();

        Writer(OverthereConnection connection, boolean upload, ExecutionContext ctx, boolean mask, StagedFile staged) {
            this.connection = connection;
            this.upload = upload;
            this.ctx = ctx;
            this.mask = mask;
            this.staged = staged;
        }

        void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("None");
            } else if (v instanceof Boolean) {
                b.append((Boolean) v ? "True" : "False");
            } else if (v instanceof Number) {
                b.append(v);
            } else if (v instanceof ConfigurationItem) {
                writeCi((ConfigurationItem) v, b);
            } else if (v instanceof Map) {
                // Keys also go through write, so a String key becomes u'...' and a number stays
                // bare: {a=1} gives {u'a': 1}.
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(e.getKey(), b);
                    b.append(": ");
                    write(e.getValue(), b);
                    sep = ", ";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                // A Set becomes set([...]) and any other collection a list, in iteration order: a
                // set of 1 and 2 gives set([1, 2]).
                b.append(v instanceof Set ? "set([" : "[");
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ", ";
                }
                b.append(v instanceof Set ? "])" : "]");
            } else if (v instanceof Date) {
                // Whole seconds since the epoch; 1500 ms gives 1.
                b.append(((Date) v).getTime() / 1000);
            } else if (v instanceof Enum) {
                b.append(toPythonString(((Enum<?>) v).name()));
            } else {
                b.append(toPythonString(v.toString()));
            }
        }

        private void writeCi(ConfigurationItem ci, StringBuilder b) {
            // The item is still open above, so only its id string is written, which stops the
            // recursion.
            if (writing.containsKey(ci)) {
                b.append(toPythonString(ci.getId()));
                return;
            }
            writing.put(ci, true);
            // Example: id "a/b", name "b", type "x.Y" give ci(u'a/b', u'b', u'x.Y', {...}).
            b.append("ci(").append(toPythonString(ci.getId())).append(", ").append(toPythonString(ci.getName()))
                    .append(", ").append(toPythonString(ci.getType().toString())).append(", {");
            String sep = "";
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                b.append(sep).append(toPythonString(pd.getName())).append(": ");
                Object value = pd.get(ci);
                // Only non-null passwords are masked; a null password is written as None.
                if (mask && pd.isPassword() && value != null) {
                    b.append("'********'");
                } else {
                    write(value, b);
                }
                sep = ", ";
            }
            if (ci instanceof Artifact) {
                // Added after the properties; sep is empty when the type has no properties, so no
                // leading comma appears.
                b.append(sep).append("'file': ");
                write(filePath((Artifact) ci), b);
            }
            b.append("})");
            // Removing the item lets it be expanded in full again at a later, non-nested place.
            writing.remove(ci);
        }

        /** The path of the artifact's file where the script runs: staged, uploaded, or (in a preview) its own. */
        private String filePath(Artifact artifact) {
            OverthereFile file = artifact.getFile();
            if (!upload || file == null) {
                return file == null ? null : file.getPath();
            }
            // Only the top-level item uses the staged file; writing.size() is 1 only while that
            // item alone is open.
            if (staged != null && writing.size() == 1) {
                return staged.get(connection, ctx).getPath();
            }
            OverthereFile target = connection.getTempFile(file.getName());
            // ctx is non-null here because upload was only set when a context was given.
            ctx.logOutput("Uploading " + (file.isDirectory() ? "directory " : "file ") + file.getName() + " to " + target.getPath());
            file.copyTo(target);
            return target.getPath();
        }
    }
}
