// Stand-in for the overthere library, written for this build: SSH connection types. This build
// serves SFTP and SCP (files over SFTP) and SUDO (commands through sudo -n -u sudoUsername).
package com.torrotro.overthere.ssh;

public enum SshConnectionType {
    SFTP, SCP, SU, SUDO, INTERACTIVE_SUDO
}
