package com.torrotro.deployit.ci;

/**
 * The method by which XL Deploy can access a host.
 *
 */
public enum HostAccessMethod {
	/**
	 * XL Deploy cannot access the host at all.
	 */
	NONE,
	/**
	 * To access the host, XL Deploy will do local file operations on the XL Deploy server machine.
	 */
	LOCAL,
	/**
	 * To access the host, XL Deploy will SSH to the host and use SFTP to copy files.
	 */
	SSH_SFTP, 
	/** 
	 * To access the host, XL Deploy will SSH to the host and use SCP to copy files.
	 */
	SSH_SCP,
	/**
	 * To access the host, XL Deploy will SSH to the host and use sudo to execute commands.
	 */
	SSH_SUDO, 
	/**
	 * To access the host, XL Deploy will start an interactive SSH session and use sudo to execute commands.
	 */
	SSH_INTERACTIVE_SUDO,
	/**
	 * To access the host, XL Deploy will use telnet and SMB.
	 */
	CIFS_TELNET
}
