package com.torrotro.deployit.plugin.api.udm;

/** A dictionary whose entries are all stored encrypted. */
@Metadata(root = Metadata.ConfigurationItemRoot.ENVIRONMENTS, description = "A dictionary of secret values.")
public class EncryptedDictionary extends Dictionary {
}
