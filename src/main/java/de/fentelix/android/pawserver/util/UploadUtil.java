/*
 * Saves the file parts of a multipart request body into a target directory and returns the names
 * they were stored under. The boundary comes from the content-type header. Each part with a
 * filename is cut to its base name, given a lowercased suffix and checked against an optional
 * extension pattern. Matching parts are streamed to disk and the rest are skipped. Any exception
 * stops the loop and is logged, and the names gathered so far are returned.
 */
package de.fentelix.android.pawserver.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.MultipartStream;

import sunlabs.brazil.server.Request;

public class UploadUtil {
	
	/**
	 * Process file uploads
	 */
	public static List<String> processUpload(File targetDir, Request req,
			boolean overwrite) {
		// With no extension list, the pattern ".*" accepts every name.
		return processUpload(targetDir, req, overwrite, null);
	}

	public static List<String> processUpload(File targetDir, Request req,
			boolean overwrite, String[] allowedExtensions) {
		
		List<String> result = new ArrayList<String>();
		String ext = "";
		
		if (allowedExtensions != null) {
			// For example, {"jpg","PNG"} gives ".*\\.(jpg|png)$", which is matched against the
			// lowercased name.
			ext = ".*\\.(" + TextUtils.join("|", allowedExtensions).toLowerCase() + ")$";
		} else {
			ext = ".*";
		}
		
		String fileHeader = "";
		String boundary = "";

		String cType = req.headers.get("content-type");

		try {
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}

			int p = cType.indexOf("boundary=");
			// Takes everything after the 9 characters of "boundary=" to the end of the header.
			boundary = cType.substring(p + 9);

			MultipartStream mps = new MultipartStream(req.in, boundary.getBytes());
			boolean nextPart = mps.skipPreamble();
			while (nextPart) {
				fileHeader = mps.readHeaders();

				if (fileHeader.contains("filename=\"")) {
					// The offset 10 skips past `filename="`, and the name then runs up to the next
					// quote.
					String tempFileName = fileHeader.substring(fileHeader.indexOf("filename=") + 10);
					tempFileName = tempFileName.substring(0,	tempFileName.indexOf("\""));
					// Keep only the base name so uploads cannot leave the target directory
					tempFileName = new File(tempFileName.replace('\\', '/')).getName();
					
					// For example, "Photo.JPG" becomes "Photo.jpg", while a name whose only dot is
					// its first character stays as it is.
					if (tempFileName.lastIndexOf(".") > 0) {
						String suffix = tempFileName.substring(tempFileName.lastIndexOf(".") + 1);
						tempFileName = tempFileName.substring(0, tempFileName.lastIndexOf(".") + 1) + suffix.toLowerCase();
					}
					
					boolean matches = tempFileName.toLowerCase().matches(ext);
					
					// An empty name, as sent for an unfilled file field, has its body discarded.
					if (tempFileName.length() > 0 && matches) {
						int count = 1;
						// A name without a dot gets an empty extension, so counters go at its end.
						int dot = tempFileName.lastIndexOf(".") < 0 ? tempFileName.length() : tempFileName.lastIndexOf(".");
						String extension = tempFileName.substring(dot);
						String fileNameRaw = tempFileName.substring(0,dot);
						String fileName = tempFileName;
						// Without overwrite a counter is appended until the name is free: "a.txt"
						// becomes "a-1.txt", then "a-2.txt"; "a" becomes "a-1".
						while (!overwrite && new File(targetDir + "/" + fileName).exists()) {
							fileName = fileNameRaw + "-" + count + extension;
							count++;
						}
						result.add(fileName);
						FileOutputStream fos = new FileOutputStream(targetDir + "/" + fileName);

						try {
							mps.readBodyData(fos);
						} finally {
							fos.close();
						}
					} else {
						mps.discardBodyData();
					}

				} else {
					mps.discardBodyData();
				}
				// Returns false after the closing boundary, which ends the loop.
				nextPart = mps.readBoundary();
			}
		} catch (Exception e) {
			Log.e("PawServer", "Error during file upload: " + e.toString());
		}
		return result;
	}
}
