package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.hostsession.CmdLine;
import com.torrotro.deployit.hostsession.HostFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the SCP protocol to send remote files and directories over SSH by running the scp command on the
 * remote host.
 * <p/>
 * Usage is as follows:
 * <ol>
 * <li>{@link #open(String)}</li>
 * <li>{@link #readAck()}</li>
 * <li>{@link #sendFilePreamble(HostFile, long)} or
 * {@link #sendDirectoryPreamble(HostFile)}
 * <li>{@link #readAck()}</li>
 * <li>{@link #write(InputStream)} or one of the write methods</li>
 * <li>{@link #sendAck()}</li>
 * <li>... repeat send above steps ...</li>
 * <li>{@link #sendDirectoryPostscript(HostFile)}</li>
 * <li>{@link #readAck()}</li>
 * <li>{@link #close()}</li>
 * </ol>
 * <p/>
 */
public class SshScpProtocolHelper {
    private String command;
    private Session session;
    private ChannelExec channel;
    private InputStream channelIn;
    private OutputStream channelOut;

    private static final String CHANNEL_PURPOSE = " (for SCP stream)";

    private SshHostSession sshHostSession;
    private String remotePath;


    /**
     * Only stores its arguments. No session or channel exists until open is called.
     */
    public SshScpProtocolHelper(SshHostSession sshHostSession, String remotePath) {
        this.sshHostSession = sshHostSession;
        this.remotePath = remotePath;
    }


    /**
     * The options get a leading "-". For example, "rt" with path "/opt/x" runs "scp -rt /opt/x".
     */
    public void open(String scpOptions) {
        try {
            this.session = sshHostSession.openSession(CHANNEL_PURPOSE);

            channel = (ChannelExec) session.openChannel("exec");
            command = sshHostSession.encodeCommandLineForExecution(CmdLine.asCommandLine("scp", "-" + scpOptions, remotePath));
            channel.setCommand(command);
            // Both streams are taken before connect, so the remote command's first ack is not
            // lost.
            channelIn = channel.getInputStream();
            channelOut = channel.getOutputStream();
            channel.connect();
            logger.info("Executing remote command \"" + command + "\" on " + this + " to open SCP stream");

            logger.info("Opened SCP stream to remote file " + remotePath);
        } catch (IOException exc) {
            throw new RuntimeIOException("Cannot open SCP stream to remote file " + remotePath, exc);
        } catch (JSchException exc) {
            throw new RuntimeIOException("Cannot open SCP stream to remote file " + remotePath, exc);
        }
    }


    public void readAck() {
        // Zero is the byte the remote scp sends for success.
        readAck(0);
    }


    public void readAck(int expectedChar) {
        if (logger.isDebugEnabled()) {
            logger.debug("Reading ACK");
        }
        int c = SshStreamUtils.checkAck(channelIn);
        // Any other value, such as an error byte or end of stream, aborts the transfer with a
        // RuntimeIOException.
        if (c != expectedChar) {
            throw new RuntimeIOException("Protocol error on SCP stream to read remote file " + remotePath + " (remote scp command returned acked with a \"" + c + "\")");
        }
    }


    /**
     * The length must equal the exact byte count written afterwards, or the remote side misreads
     * the stream. The mode is always 0644 whatever the source's permissions.
     */
    public void sendFilePreamble(HostFile file, long length) throws IOException {
        /*
         * Sending: "C" + permissions (4 octal bytes) + space + file length (decimal bytes) + space + filename + eol
         * Example: "C0644 124 mytest.txt\n" (without quotes)
         */
        String preamble = "C0644 " + length + " " + getFileName(file);
        if (logger.isDebugEnabled()) {
            logger.debug("Sending file preamble \"" + preamble + "\"");
        }
        // The newline is appended after logging, so the debug line stays on one line.
        preamble += "\n";
        // getBytes uses the platform default charset, so non-ASCII names depend on it.
        channelOut.write(preamble.getBytes());
        // Flush so the remote side sees the whole line before the caller blocks in readAck.
        channelOut.flush();
    }


    private String getFileName(HostFile file) {
        // Use the part of the path after the last '/' separator
        if (file.getPath().lastIndexOf('/') > 0) {
            return file.getPath().substring(file.getPath().lastIndexOf('/') + 1);
        } else {
            // A path with no '/', or with only a leading one, is returned whole. For example,
            // "/b.txt" stays "/b.txt", while "/a/b.txt" gives "b.txt".
            return file.getPath();
        }
    }


    /**
     * The argument is not used. "E" always closes the most recently opened D entry.
     */
    public void sendDirectoryPostscript(HostFile dir) throws IOException {
        /*
         * Sending: "E" + eol
         * Example: "E\n" (without quotes)
         */
        String postscript = "E" + "\n";
        channelOut.write(postscript.getBytes());
        channelOut.flush();
    }


    /**
     * The mode is always 0755, and the size field is ignored by the receiver for directories.
     */
    public void sendDirectoryPreamble(HostFile dir) throws IOException {
        /*
         * Sending: "D" + permissions (4 octal bytes) + space + zero (not used) + space + dir name + eol
         * Example: "D0755 0 mydirname\n" (without quotes)
         */
        String preamble = "D0755 0 " + getFileName(dir);
        if (logger.isDebugEnabled()) {
            logger.debug("Sending dir preamble \"" + preamble + "\"");
        }
        preamble += "\n";
        channelOut.write(preamble.getBytes());
        channelOut.flush();
    }


    public void sendAck() throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending ACK");
        }
        // A single zero byte marks the end of a file's data.
        channelOut.write(0);
        channelOut.flush();
    }


    /**
     * Copies until end of stream. It neither closes the given stream nor flushes.
     */
    public void write(InputStream is) throws IOException {
        IOUtils.copy(is, channelOut);
    }


    public void write(byte[] b) throws IOException {
        channelOut.write(b);
    }


    public void write(byte[] b, int off, int len) throws IOException {
        channelOut.write(b, off, len);
    }


    public void write(int b) throws IOException {
        channelOut.write(b);
    }


    /**
     * Closes the channel, waits for the remote command to finish and returns its exit code, then disconnects
     * the session.
     */
    public int close() {
        int res = 0;
        if (channel != null) {
            // Closing the output first gives the remote scp end of input, so it can exit before we
            // wait for its status.
            IOUtils.closeQuietly(channelOut);
            // Returns 0 when open was never reached, since channel is then null.
            res = SshHostSession.waitForExitStatus(channel, command);
            IOUtils.closeQuietly(channelIn);
            channel.disconnect();
        }
        // The session is disconnected even if no channel was opened.
        sshHostSession.disconnectSession(session, CHANNEL_PURPOSE);
        return res;
    }


    public InputStream getChannelIn() {
        return channelIn;
    }


    private Logger logger = LoggerFactory.getLogger(SshScpProtocolHelper.class);
}
