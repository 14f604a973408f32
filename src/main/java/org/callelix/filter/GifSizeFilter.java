/*
 * Replaces GIF responses whose logical screen size is in a configured list with one fixed image.
 * init loads the replacement bytes and reads the size file into sizesHash. filter then decodes
 * width and height from bytes 6 to 9 of each response. It returns replaceImage when the matching
 * "WIDTHxHEIGHT" key is present.
 */
package org.callelix.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Properties;

import sunlabs.brazil.filter.Filter;
import sunlabs.brazil.handler.ResourceHandler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.MimeHeaders;

/**
 * GifSizeFilter.java: Example image filter. checks Sizefile if uploaded image
 * is present. Replace Image with default if present
 * 
 */
public class GifSizeFilter implements Filter {

	/**
	 * Keys are size-file lines such as "320x240"; the values are empty strings, because only the
	 * presence of a key matters.
	 */
	Hashtable sizesHash = new Hashtable();
	String prefix;
	byte[] replaceImage;

	/**
	 * Check if the image size is listed and replace the image.
	 * 
	 * @param bytes
	 *            the original image
	 * @return the modified image
	 */
	private byte[] checkImage(byte[] bytes) {

		try {
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);

			// Skips the six-byte signature without checking it.
			byte[] tmp1 = new byte[6];
			is.read(tmp1);

			byte[] tmp2 = new byte[2];

			is.read(tmp2); // Placed Horizontal
			int width = convTwoBytesToInt(tmp2);

			is.read(tmp2); // Placed Vertical
			int height = convTwoBytesToInt(tmp2);

			// The key is width + "x" + height, for example "320x240", and must match a size-file
			// line exactly.
			Object o = sizesHash.get(width + "x" + height);

			if (o != null) {
				bytes = replaceImage;
			}

		} catch (Exception e) {
		}

		// If any read fails, the original bytes are returned unchanged.
		return bytes;
	}

	/**
	 * GIF stores sizes little-endian, so the two bytes are swapped and then combined as high and
	 * low: {0x40, 0x01} becomes 0x0140 = 320. The caller's array is modified in place.
	 */
	private static int convTwoBytesToInt(byte[] two_bytes) {

		byte temp = two_bytes[1];
		two_bytes[1] = two_bytes[0];
		two_bytes[0] = temp;

		// because java cannot represent unsigned shorts
		return (two_bytes[0] << 8) & 0x0000ff00 | (two_bytes[1] & 0x000000ff);

	}

	private boolean readSizeFile(String filename) {
		boolean ok = false;

		try {
			File sizeFile = new File(filename);
			BufferedReader read = new BufferedReader(new FileReader(sizeFile));

			String tmp;
			while ((tmp = read.readLine()) != null) {
				// Lines starting with # are treated as comments.
				if (!tmp.startsWith("#")) {
					sizesHash.put(tmp, "");
				}
			}
			read.close();
			ok = true;
		} catch (Exception e) {
		}

		// Returns false if the file cannot be opened or read; lines read before a failure stay in
		// the table.
		return ok;
	}

	public byte[] filter(Request request, MimeHeaders headers, byte[] content) {
		return checkImage(content);
	}

	public boolean init(Server server, String prefix) {
		this.prefix = prefix;
		boolean ok = false;
		Properties props = server.props;

		String filename = props.getProperty(prefix + "filename", "");
		String image = props.getProperty(prefix + "image", "");
		try {
			// If the image cannot be loaded, init returns false without reading the size file.
			replaceImage = ResourceHandler.getResourceBytes(props, prefix, image);
		} catch (Exception e) {
			server.log(Server.LOG_DIAGNOSTIC, prefix, "error reading image file");
			return ok;
		}
		ok = readSizeFile(filename);

		return ok;
	}

	public boolean respond(Request request) {
		return false;
	}

	public boolean shouldFilter(Request request, MimeHeaders headers) {
		String contentType = headers.get("Content-Type");
		if (contentType != null) {
			return contentType.startsWith("image/gif");
		} else {
			return false;
		}
	}
}
