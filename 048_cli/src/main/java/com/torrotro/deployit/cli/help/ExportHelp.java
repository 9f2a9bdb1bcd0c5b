package com.torrotro.deployit.cli.help;

import com.torrotro.deployit.cli.Cli;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Encapsulates supportive logic on Export feature.
 * 
 */
public class ExportHelp {
	/**
	 * Static helpers only, so no instances.
	 */
	private ExportHelp() {}
	/**
	 * Returns date formatted from inputFormat to outputFormat.
	 * 
	 * @param inputDate
	 * @param inputFormat
	 * @param outputFormat
	 * @return
	 * @throws IllegalArgumentException
	 *             if inbound arguments cannot be successfully parsed.
	 */
	public static final String parseDateFormat(String inputDate, String inputFormat, String outputFormat) {
		try {
			// Both sides use UTC and English, so the conversion does not shift the time, and month
			// and day names parse the same on any machine locale.
			final DateFormat inputDf = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
			inputDf.setTimeZone(TimeZone.getTimeZone("UTC"));
			final DateFormat outputDf = new SimpleDateFormat(outputFormat, Locale.ENGLISH);
			outputDf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return outputDf.format(inputDf.parse(inputDate));
		} catch (ParseException e) {
			throw new IllegalArgumentException(String.format("Cannot parse date; should be in format %s", inputFormat));
		}
	}

	/**
	 * The encoder is a charset name, e.g. "UTF-8". A space becomes '+' and ':' becomes "%3A".
	 */
	public static final String encodeURIDateFormat(String date, String encoder) {
		try {
			return URLEncoder.encode(date, encoder);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(String.format(
					"Cannot parse date because of unsupported encoding; should be in %s encoding", encoder));
		}
	}

	/**
	 * Writes contents of resource to a file.
	 * 
	 * @param auth
	 *            authentication details for HTTP request to resource.
	 * @param filename
	 *            name of file the contents will be written to.
	 * @param url
	 *            URL to the resource to be transfered.
	 * @return the size of the written file in bytes
	 * @throws IOException
	 *             In case a problem occurs when interacting with the resource
	 *             and server, or with the file to which resource has been
	 *             saved.
	 */
	public static final long writeResourceToLocalFile(Cli.Authentication auth,
			String filename, String url) throws IOException {
		long filesize = 0;
		FileOutputStream fos = null;
		FileChannel fc = null;
		GetMethod get = null;
		try {
			final HttpClient client = auth.getHttpClient();
			get = new GetMethod(url);
			final int httpStatus = client.executeMethod(get);
			// Only a 200 response writes a file. Other statuses throw IllegalStateException, which
			// is not an IOException and passes the catch below unchanged.
			if (httpStatus == HttpStatus.SC_OK) {
				fos = new FileOutputStream(filename);
				fc = fos.getChannel();
				if (fc.isOpen()) {
					// Holds up to 50000 bytes per read. Each chunk is flipped to be read, written,
					// forced to disk, and then cleared for the next read.
					final ByteBuffer buff = ByteBuffer.allocate(50000);
					final ReadableByteChannel rbc = Channels.newChannel(get
							.getResponseBodyAsStream());
					// The loop ends when read returns -1 at end of stream, or 0.
					while (rbc.read(buff) > 0) {
						buff.flip();
						fc.write(buff);
						fc.force(false);
						buff.clear();
					}
					// FileOutputStream truncates an existing file, so the channel size equals the
					// bytes written here.
					filesize = fc.size();
					fc.close();
					rbc.close();
				}
			} else if (httpStatus == HttpStatus.SC_UNAUTHORIZED
					|| httpStatus == HttpStatus.SC_FORBIDDEN) {
				throw new IllegalStateException(
						"You were not authenticated correctly, did you use the correct credentials?");
			} else {
				throw new IllegalStateException(String.format("Could contact the server at %s "
						+ "but received an HTTP error code, %s", client
						.getHostConfiguration().getHost(), httpStatus));
			}
		} catch (IOException e) {
			// Every I/O failure, including one from the HTTP call, is reported with this file
			// message. The original exception is not attached.
			throw new IOException(String.format(
					"The file at %s could not be created.", filename));
		} finally {
			if (get != null) {
				get.releaseConnection();
			}
			// Closing the stream also closes its channel.
			if (fos != null) {
				fos.close();
			}
		}
		return filesize;
	}
}
