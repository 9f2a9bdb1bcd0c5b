/*
 * Turns a map of step variables into PowerShell source, one "$name = value" line per entry.
 * javaToPowerShell makes a Writer for each variable and hands it the companion "<name>_stagedFile"
 * entry, if that entry is a StagedFile. Writer.write recurses over the value. writeCi expands
 * configuration items and tracks the ones still in progress by identity, so cycles end. filePath
 * stages artifact files or copies them through the connection.
 */
package com.torrotro.deployit.plugin.powershell;

import com.torrotro.deployit.plugin.api.flow.ExecutionContext;
import com.torrotro.deployit.plugin.api.flow.StagedFile;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writes a step's variables as PowerShell assignments: a configuration item becomes an object with
 * id, name, type and its properties, an artifact's file the path it was uploaded (or staged) to, a
 * password "********" when masked; an item already being written (a cycle) is written as its id.
 */
public final class SecurePowerShellVarsConverter {
    /**
     * Suffix of companion entries: "x_stagedFile" is never written itself, but its StagedFile
     * gives the top-level artifact in "x" its staged path.
     */
    private static final String STAGED = "_stagedFile";

    private SecurePowerShellVarsConverter() {
    }

    public static String javaToPowerShell(OverthereConnection connection, Map<String, Object> vars, boolean uploadArtifacts,
                                          ExecutionContext ctx, boolean maskPasswords) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            if (e.getKey().endsWith(STAGED)) {
                continue;
            }
            Object staged = vars.get(e.getKey() + STAGED);
            // A new Writer per variable, so the in-progress map starts empty for each assignment.
            new Writer(connection, uploadArtifacts, ctx, maskPasswords, staged instanceof StagedFile ? (StagedFile) staged : null)
                    .write(e.getValue(), b.append('$').append(e.getKey()).append(" = "));
            b.append('\n');
        }
        return b.toString();
    }

    /**
     * Single-quoted PowerShell literal in which each single quote is doubled: a'b becomes 'a''b'.
     */
    static String quote(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    private static class Writer {
        private final OverthereConnection connection;
        private final boolean upload;
        private final ExecutionContext ctx;
        private final boolean mask;
        private final StagedFile staged;
        /**
         * Items whose expansion is in progress, compared by identity, not equals. Two equal but
         * distinct items are both expanded; only a reference back to an open item is cut.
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
                b.append("$null");
            } else if (v instanceof Boolean) {
                b.append((Boolean) v ? "$true" : "$false");
            } else if (v instanceof Number) {
                b.append(v);
            } else if (v instanceof ConfigurationItem) {
                writeCi((ConfigurationItem) v, b);
            } else if (v instanceof Map) {
                // Keys go through String.valueOf and quote, so a null key becomes 'null'. Every
                // pair, the last one included, ends with "; ": a map {a=1} gives @{'a' = 1; }.
                b.append("@{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(quote(String.valueOf(e.getKey()))).append(" = ");
                    write(e.getValue(), b);
                    b.append("; ");
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append("@(");
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    // Each element sits in its own parentheses, so an expression such as
                    // New-Object stays one element: [1, true] gives @((1), ($true)).
                    write(o, b.append(sep).append('('));
                    b.append(')');
                    sep = ", ";
                }
                b.append(')');
            } else if (v instanceof Date) {
                // Whole seconds since the epoch; integer division drops the milliseconds, so 1500
                // ms gives 1.
                b.append(((Date) v).getTime() / 1000);
            } else if (v instanceof Enum) {
                b.append(quote(((Enum<?>) v).name()));
            } else {
                b.append(quote(v.toString()));
            }
        }

        private void writeCi(ConfigurationItem ci, StringBuilder b) {
            // The item is already open further up this same value, so only its quoted id is
            // written instead of recursing without end.
            if (writing.containsKey(ci)) {
                b.append(quote(ci.getId()));
                return;
            }
            writing.put(ci, true);
            b.append("New-Object PSObject -Property @{'id' = ").append(quote(ci.getId())).append("; 'name' = ").append(quote(ci.getName()))
                    .append("; 'type' = ").append(quote(ci.getType().toString())).append("; ");
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                b.append(quote(pd.getName())).append(" = (");
                Object value = pd.get(ci);
                // Only a non-null password is masked; a null password still comes out as $null.
                if (mask && pd.isPassword() && value != null) {
                    b.append("'********'");
                } else {
                    write(value, b);
                }
                b.append("); ");
            }
            // Artifacts get an extra 'file' entry after all their properties, holding the path
            // that filePath returns.
            if (ci instanceof Artifact) {
                b.append("'file' = ");
                write(filePath((Artifact) ci), b);
                b.append("; ");
            }
            b.append('}');
            // Removing the item on the way out lets it be expanded fully again where it appears
            // later outside its own nesting.
            writing.remove(ci);
        }

        private String filePath(Artifact artifact) {
            OverthereFile file = artifact.getFile();
            // Without uploads the local path is written as it is, or $null when the artifact has
            // no file.
            if (!upload || file == null) {
                return file == null ? null : file.getPath();
            }
            // The staged file belongs to the variable itself. writing.size() == 1 means only the
            // top-level item is open, so artifacts nested in another item are copied instead;
            // staging also needs a context.
            if (staged != null && writing.size() == 1 && ctx != null) {
                return staged.get(connection, ctx).getPath();
            }
            // Copies to a temp file named like the source on the target connection; the upload is
            // logged only when there is a context.
            OverthereFile target = connection.getTempFile(file.getName());
            if (ctx != null) {
                ctx.logOutput("Uploading " + (file.isDirectory() ? "directory " : "file ") + file.getName() + " to " + target.getPath());
            }
            file.copyTo(target);
            return target.getPath();
        }
    }
}
