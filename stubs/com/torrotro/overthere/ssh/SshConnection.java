// Stand-in for the overthere library, written for this build: SSH connection through JSch; commands
// run over an exec channel, files are read and written over SFTP. Options: address, port (22),
// username, password, privateKeyFile, passphrase, connectionType, sudoUsername, os (UNIX), tmp.
package com.torrotro.overthere.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.spi.BaseOverthereConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshConnection extends BaseOverthereConnection {
    private final Session session;
    private final String sudoUsername;
    private final String label;
    private ChannelSftp sftp;

    public SshConnection(ConnectionOptions options) {
        super(options, OperatingSystemFamily.valueOf(String.valueOf(options.<Object>get("os", "UNIX"))));
        // Unlike the overthere library, which can tunnel the connection through a jumpstation,
        // this stub stops with an error whenever a jumpstation option is set.
        if (options.getOptional("jumpstation") != null) {
            throw new RuntimeIOException("jumpstation is not supported by this replacement");
        }
        String type = String.valueOf(options.<Object>get("connectionType", "SFTP"));
        // The library also serves SU and INTERACTIVE_SUDO connections, but this stub rejects them
        // along with any other unlisted type. SCP passes the check yet is handled exactly like
        // SFTP here, whereas the library moves SCP files with scp.
        if (!type.equals("SFTP") && !type.equals("SCP") && !type.equals("SUDO")) {
            throw new RuntimeIOException("ssh connection type " + type + " is not supported by this replacement");
        }
        sudoUsername = type.equals("SUDO") ? option("sudoUsername") : null;
        String host = option("address"), user = option("username");
        int port = Integer.parseInt(String.valueOf(options.<Object>get("port", 22)));
        label = "ssh:" + type.toLowerCase() + "://" + user + "@" + host + ":" + port;
        try {
            JSch jsch = new JSch();
            if (option("privateKeyFile") != null) {
                jsch.addIdentity(option("privateKeyFile"), option("passphrase"));
            }
            session = jsch.getSession(user, host, port);
            if (option("password") != null) {
                session.setPassword(option("password"));
            }
            // Like the library's default: host keys are not verified.
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
        } catch (JSchException e) {
            throw new RuntimeIOException("Cannot connect to " + label, e);
        }
    }

    private String option(String key) {
        Object value = options.getOptional(key);
        return value == null ? null : value.toString();
    }

    @Override
    protected String defaultTemporaryDirectoryPath() {
        return os == OperatingSystemFamily.WINDOWS ? "C:/windows/temp" : "/tmp";
    }

    @Override
    public OverthereFile getFile(String hostPath) {
        return new SshFile(this, hostPath);
    }

    interface SftpCall<T> {
        T call(ChannelSftp sftp) throws SftpException;
    }

    /** Runs a short SFTP request on the connection's shared channel. */
    synchronized <T> T sftp(String what, SftpCall<T> call) {
        try {
            if (sftp == null || !sftp.isConnected()) {
                sftp = openSftp();
            }
            return call.call(sftp);
        } catch (SftpException e) {
            throw new RuntimeIOException("Cannot " + what + " on " + this, e);
        }
    }

    /** A channel of its own, for a stream that stays open while other requests run. */
    ChannelSftp openSftp() {
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            return channel;
        } catch (JSchException e) {
            throw new RuntimeIOException("Cannot open an SFTP channel on " + this, e);
        }
    }

    @Override
    public OverthereProcess startProcess(CmdLine commandLine) {
        String command = commandLine.toCommandLine(os, false);
        if (sudoUsername != null) {
            // The library builds the sudo prefix from its sudoCommandPrefix option. This stub
            // always uses this fixed non-interactive sudo wrapper and reads no prefix option.
            command = CmdLine.build("sudo", "-n", "-u", sudoUsername, "sh", "-c", command).toCommandLine(os, false);
        }
        if (getWorkingDirectory() != null) {
            command = CmdLine.build("cd", getWorkingDirectory().getPath()).addRaw("&&").addRaw(command).toCommandLine(os, false);
        }
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            InputStream stdout = channel.getInputStream(), stderr = channel.getErrStream();
            OutputStream stdin = channel.getOutputStream();
            channel.connect();
            return new OverthereProcess() {
                @Override
                public OutputStream getStdin() {
                    return stdin;
                }

                @Override
                public InputStream getStdout() {
                    return stdout;
                }

                @Override
                public InputStream getStderr() {
                    return stderr;
                }

                @Override
                public int waitFor() throws InterruptedException {
                    while (!channel.isClosed()) {
                        Thread.sleep(20);
                    }
                    channel.disconnect();
                    return channel.getExitStatus();
                }

                @Override
                public void destroy() {
                    channel.disconnect();
                }

                @Override
                public int exitValue() {
                    if (!channel.isClosed()) {
                        throw new IllegalThreadStateException(commandLine + " is still running");
                    }
                    return channel.getExitStatus();
                }
            };
        } catch (JSchException | IOException e) {
            throw new RuntimeIOException("Cannot start " + commandLine + " on " + this, e);
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            synchronized (this) {
                if (sftp != null) {
                    sftp.disconnect();
                }
            }
            session.disconnect();
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
