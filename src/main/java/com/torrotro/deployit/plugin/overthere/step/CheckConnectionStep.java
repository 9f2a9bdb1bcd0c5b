/*
 * Checks a host connection end to end. It connects, writes a known text to a temporary file, reads
 * the file back and compares, then lists the file's directory. A mismatch, an IOException or a
 * RuntimeException is logged and gives Fail. The connection is closed in every case.
 */
package com.torrotro.deployit.plugin.overthere.step;

import com.torrotro.deployit.plugin.api.execution.ExecutionContext;
import com.torrotro.deployit.plugin.api.execution.Step;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.util.OverthereUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Connects to a host and writes, reads back and lists a file in its temporary directory. */
@SuppressWarnings("serial")
public class CheckConnectionStep implements Step<ExecutionContext> {
    private final Host host;

    public CheckConnectionStep(Host host) {
        this.host = host;
    }

    @Override
    public String getDescription() {
        return "Check connection to " + host;
    }

    @Override
    public Result execute(ExecutionContext ctx) throws Exception {
        try (OverthereConnection connection = host.getConnection()) {
            ctx.logOutput("Connected to " + host.getName());
            // The connection picks the temporary file's name from the prefix "connection-check"
            // and the suffix ".txt".
            OverthereFile file = connection.getTempFile("connection-check", ".txt");
            // The text is written and read as UTF-8, so the comparison shows the bytes came back
            // unchanged.
            String content = "Check connection of " + host.getId();
            OverthereUtils.write(content.getBytes(StandardCharsets.UTF_8), file);
            String read;
            try (InputStream in = file.getInputStream()) {
                read = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A mismatch fails the step before the directory listing runs.
            if (!content.equals(read)) {
                ctx.logError("File " + file.getPath() + " does not hold what was written to it");
                return Result.Fail;
            }
            // Logs the path of each entry in the temporary file's parent directory.
            for (OverthereFile f : file.getParentFile().listFiles()) {
                ctx.logOutput(f.getPath());
            }
            ctx.logOutput("Connection to " + host.getName() + " works");
            return Result.Success;
        } catch (IOException | RuntimeException e) {
            ctx.logError("Cannot connect to " + host.getName() + ": " + e.getMessage(), e);
            return Result.Fail;
        }
    }
}
