package org.callelix.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import sunlabs.brazil.filter.Filter;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.MimeHeaders;

/**
 * AnimatedGifFilter.java: reduces GIF89a images to their first frame.
 */
public class AnimatedGifFilter implements Filter {

	String prefix;

	/**
	 * Copy the image up to the end of its first frame and close it with a
	 * trailer.
	 * 
	 * @param bytes
	 *            the original image
	 * @return the modified image
	 */
	private byte[] checkImage(byte[] bytes) {

		ByteArrayOutputStream newBytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(newBytes);

		try {
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);

			byte[] tmp1 = new byte[6];
			is.read(tmp1);
			os.write(tmp1);

			String type = new String(tmp1);
			if (!type.equals("GIF89a"))
				return bytes;

			byte[] tmp2 = new byte[1]; // single byte buffer
			byte[] tmp4 = new byte[2];

			is.read(tmp4); // Placed Horizontal
			os.write(tmp4);

			is.read(tmp4); // Placed Vertical
			os.write(tmp4);

			is.read(tmp2); // Packed Flags & GCT size
			os.write(tmp2);

			int packedFlags = tmp2[0] & 0xff;
			is.read(tmp4); // BGindex & RA
			os.write(tmp4);

			if ((packedFlags & 0x80) != 0x00) {

				int GCTsize = 3 * (1 << ((packedFlags & 0x07) + 1));
				byte[] b = new byte[GCTsize];

				is.read(b);
				os.write(b);
			}

			is.read(tmp2);
			os.write(tmp2);

			while (tmp2[0] != 0x2C) {
				// copy extension blocks
				if (tmp2[0] == 0x21) {

					is.read(tmp2);
					os.write(tmp2);

					while (true) {
						byte[] tmp3 = new byte[1];
						is.read(tmp3);

						os.write(tmp3);

						if (tmp3[0] == 0) {
							break;
						} else {
							// blockLength (byte dec value)
							byte[] b = new byte[tmp3[0] & 0xFF];
							is.read(b);
							os.write(b);

						}
					}
				}

				if (is.read(tmp2) < 0)
					return bytes; // no image before the end
				os.write(tmp2);
			}

			while (!(new String(tmp2)).equals(",")) {
				// search for next sub image beginning
				is.read(tmp2);
				os.write(tmp2);
			}

			// write header block for next image
			byte[] tmpImageLeft = new byte[2];
			byte[] tmpImageTop = new byte[2];
			byte[] tmpImageWidth = new byte[2];
			byte[] tmpImageHeight = new byte[2];

			is.read(tmpImageLeft);
			is.read(tmpImageTop);
			is.read(tmpImageWidth);
			is.read(tmpImageHeight);

			os.write(tmpImageLeft);
			os.write(tmpImageTop);
			os.write(tmpImageWidth);
			os.write(tmpImageHeight);

			// local packed fields
			byte[] tmpSubFields = new byte[1];
			is.read(tmpSubFields);
			os.write(tmpSubFields);

			int packedSubFields = tmpSubFields[0] & 0xff;

			if ((packedSubFields & 0x80) != 0x00) {
				// local color table available
				int LCTsize = 3 * (1 << ((packedSubFields & 0x0007) + 1));

				byte[] b = new byte[LCTsize];

				is.read(b);
				os.write(b);
			}

			is.read(tmp2); // LZW min code size
			os.write(tmp2);

			while (true) {

				byte[] tmp3 = new byte[1];
				is.read(tmp3);

				os.write(tmp3);

				if (tmp3[0] == 0) {
					break;
				} else {
					byte[] b = new byte[tmp3[0] & 0xFF];
					is.read(b);

					os.write(b);

				}
			}

			os.write(0x3B); // write last byte

		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		bytes = newBytes.toByteArray();

		try {
			newBytes.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return bytes;
	}

	public byte[] filter(Request request, MimeHeaders headers, byte[] content) {
		return checkImage(content);
	}

	public boolean init(Server server, String prefix) {
		this.prefix = prefix;
		return true;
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
