package com.torrotro.deployit.core.api.dto;

/**
 * In the login metadata: the identity the GUI shows the logged-in user as. The server sets no
 * fields on it yet.
 */
public class ViewAs {
}
