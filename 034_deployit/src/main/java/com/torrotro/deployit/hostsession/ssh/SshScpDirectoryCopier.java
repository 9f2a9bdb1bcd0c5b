/*
 * Copies a local directory tree to a remote directory over a single SCP stream run through SSH.
 * `startCopy` opens the stream, lets the inherited walker visit the source tree, and always closes
 * the stream afterwards. The walker calls back into the three handlers, each sending one protocol
 * message through the shared `SshScpProtocolHelper` and then waiting for the remote side's
 * acknowledgement. Directory starts and ends frame the files sent between them, so the callbacks
 * must arrive in proper nesting order.
 */
package com.torrotro.deployit.hostsession.ssh;

import com.torrotro.deployit.hostsession.HostFile;
import com.torrotro.deployit.hostsession.HostFileInputStreamTransformer;
import com.torrotro.deployit.hostsession.common.HostFileCopier;
import com.torrotro.deployit.hostsession.common.HostFileDirectoryWalker;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a directory to a remote host over SSH using the SCP protocol.
 */
public class SshScpDirectoryCopier extends HostFileDirectoryWalker {
    private HostFile scrDir;
    private SshScpHostFile targetDir;
    private HostFileInputStreamTransformer transformer;
    private SshScpProtocolHelper protocolHelper;


    /**
     * Fails early if the source is not an existing directory. No network activity happens here;
     * the helper only opens its channel once `startCopy` runs.
     */
    protected SshScpDirectoryCopier(HostFile srcDir, SshScpHostFile dstDir, HostFileInputStreamTransformer transformer) {
        HostFileCopier.checkDirectoryExists(srcDir, "Source");
        this.scrDir = srcDir;
        this.targetDir = dstDir;
        this.transformer = transformer;

        // The helper is bound to the destination's SSH session and path, and the remote scp
        // command is started against that path.
        this.protocolHelper = new SshScpProtocolHelper(dstDir.sshHostSession, dstDir.getPath());
    }


    @Override
    protected void handleDirectoryStart(HostFile directory, int depth) throws IOException {
        protocolHelper.sendDirectoryPreamble(directory);
        protocolHelper.readAck();
    }


    @Override
    protected void handleFile(HostFile file, int depth) throws IOException {
        // The preamble announces the transformed stream's length, so exactly that many bytes must
        // follow it. The transformer may change the size relative to the file on disk.
        HostFileInputStreamTransformer.TransformedInputStream transformedIS = HostFileCopier.transform(file, transformer);

        try {
            protocolHelper.sendFilePreamble(file, transformedIS.length());
            protocolHelper.readAck();

            protocolHelper.write(transformedIS);
            // A single zero byte marks the end of the file data. The following `readAck` waits for
            // the remote side to confirm it stored the file.
            protocolHelper.sendAck();
            protocolHelper.readAck();
        } finally {
            // Closing in `finally` releases the transformed stream even when a protocol error is
            // thrown midway.
            transformedIS.close();
        }
    }


    @Override
    protected void handleDirectoryEnd(HostFile directory, int depth) throws IOException {
        protocolHelper.sendDirectoryPostscript(directory);
        protocolHelper.readAck();
    }


    /**
     * The steps must run in this order: open, walk, close. Handler callbacks before
     * `openConnection` would write to a channel that does not exist yet.
     */
    public void startCopy() {
        try {
            openConnection();
            walk(scrDir);
        } finally {
            // Runs even if opening or walking failed, so the session is disconnected in every
            // case.
            closeConnection();
        }
    }


    private void openConnection() {
        // Passes "rt" as the scp options. The remote side must acknowledge with a zero byte before
        // any preamble may be sent.
        protocolHelper.open("rt");
        protocolHelper.readAck();
        logger.info("Opened SCP stream to write to remote dir " + targetDir);
    }


    private void closeConnection() {
        protocolHelper.close();
    }


    private Logger logger = LoggerFactory.getLogger(SshScpDirectoryCopier.class);
}
