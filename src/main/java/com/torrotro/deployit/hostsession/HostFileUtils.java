package com.torrotro.deployit.hostsession;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies files and directories between host files, possibly on different hosts.
 */
public class HostFileUtils {

	public static void copy(HostFile src, HostFile dst) {
		copy(src, dst, null);
	}

	/**
	 * A directory is copied into {@code dst} (made when missing); a file is written to {@code dst}, or
	 * into it under its own name when {@code dst} is a directory. The transformer, if any, rewrites each file.
	 */
	public static void copy(HostFile src, HostFile dst, HostFileInputStreamTransformer transformer) {
		if (src.isDirectory()) {
			if (!dst.exists())
				dst.mkdirs();
			for (HostFile each : src.listFiles())
				copy(each, dst.getFile(each.getName()), transformer);
			return;
		}
		if (dst.exists() && dst.isDirectory())
			dst = dst.getFile(src.getName());
		InputStream in = transformer == null ? src.get() : transformer.transform(src);
		long length = transformer == null ? src.length() : ((HostFileInputStreamTransformer.TransformedInputStream) in).length();
		try {
			dst.put(in, length);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static void copyDirectory(HostFile src, HostFile dst) {
		copy(src, dst, null);
	}

	public static String getHostFileAsString(HostFile file) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		file.get(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void putStringToHostFile(String content, HostFile file) {
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		file.put(new ByteArrayInputStream(bytes), bytes.length);
	}
}
