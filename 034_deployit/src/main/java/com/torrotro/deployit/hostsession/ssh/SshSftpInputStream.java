package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} coming from a {@link ChannelSftp} which will close the
 * channel when closing the stream
 */
class SshSftpInputStream extends FilterInputStream {

    private SshSftpHostSession session;
    private ChannelSftp sftpChannel;


    public SshSftpInputStream(SshSftpHostSession session, ChannelSftp sftpChannel, InputStream in) {
        super(in);
        this.session = session;
        this.sftpChannel = sftpChannel;
    }


    @Override
    public void close() throws IOException {
        // Closes the wrapped stream first. The SFTP channel is handed back to the session even if
        // that throws.
        try {
            super.close();
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }
}
