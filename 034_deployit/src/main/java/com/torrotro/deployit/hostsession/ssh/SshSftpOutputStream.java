package com.torrotro.deployit.hostsession.ssh;

import com.jcraft.jsch.ChannelSftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} to the {@link ChannelSftp} which will close the
 * channel when closing the stream
 */
class SshSftpOutputStream extends FilterOutputStream {

    private SshSftpHostSession session;
    private ChannelSftp sftpChannel;


    public SshSftpOutputStream(SshSftpHostSession session, ChannelSftp sftpChannel, OutputStream out) {
        super(out);
        this.session = session;
        this.sftpChannel = sftpChannel;
    }


    @Override
    public void close() throws IOException {
        // FilterOutputStream.close flushes before closing. Even if that throws, the SFTP channel is
        // handed back.
        try {
            super.close();
        } finally {
            session.closeSftpChannel(sftpChannel);
        }
    }
}
