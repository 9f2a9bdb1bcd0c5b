/*
 * Reads a host file fully as UTF-8 text and resolves its placeholders leniently with a
 * TemplateResolver built from the properties and format. It returns the result as an in-memory
 * stream together with its byte length.
 */
package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.ci.artifact.mapping.PlaceholderFormat;
import com.torrotro.deployit.util.TemplateResolver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads a text file with its placeholders filled in; placeholders without a value stay as they are.
 */
public class LenientTemplateResolvingHostFileInputTransformer implements HostFileInputStreamTransformer {

	private final TemplateResolver resolver;

	public LenientTemplateResolvingHostFileInputTransformer(Map<String, String> properties, PlaceholderFormat placeholderFormat) {
		resolver = new TemplateResolver(properties, placeholderFormat);
	}

	public TransformedInputStream transform(HostFile hostFile) {
		// The length is counted after re-encoding to UTF-8, so HostFileUtils.copy writes the
		// resolved size, not the original file's.
		byte[] resolved = resolver.resolveLenient(HostFileUtils.getHostFileAsString(hostFile)).getBytes(StandardCharsets.UTF_8);
		return new TransformedInputStream(new ByteArrayInputStream(resolved), resolved.length);
	}
}
