/*
 * Routes requests by exact URL to handler classes named in property files and invokes them
 * reflectively. init merges every plain file in the configured directory into one
 * URL-to-class-name map. respond looks up the URL, gathers query and url-encoded form parameters
 * into a table, loads the named class through the service's dex class loader and calls its
 * respond(Request, Server, Hashtable), replying with a plain-text stack trace if that fails.
 */
package org.callelix.handler;

import de.fentelix.android.pawserver.PawServerService;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

import sunlabs.brazil.server.Handler;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;

public class AndroidNativeMapperHandler implements Handler {

	private static String MAP = "mapdir";
	private Map<String,String> map;
	private String prefix;
	private Server server;

	/** Parse the query string, putting query keys and values into a dictionary */
	public void extractQuery (String query, Dictionary<String,Object> form_data){
		String k, v;
		int i;

		if (query != null) {
			// Plus signs become spaces before splitting and decoding, so an encoded %2B still
			// decodes to a literal plus.
			StringTokenizer args = new StringTokenizer (query.replace('+',' '), "&");
			while (args.hasMoreTokens()) {
				String arg = args.nextToken();
				if ((i = arg.indexOf('=')) < 0) {
					k = URLDecoder.decode(arg);
					v = "";
				} else {
					k = URLDecoder.decode(arg.substring(0, i));
					v = URLDecoder.decode(arg.substring(i+1));
				}

				// A token without '=' gets an empty value, and a repeated key turns into a List in
				// arrival order: 'a=1&a=2&a=3' stores '1', then [1,2], then [1,2,3].
				if (form_data.get(k) == null)
					form_data.put(k, v);
				else if (form_data.get(k) instanceof String) {
					String firstValue = (String) form_data.get(k);
	            	form_data.remove(k);
	            	List<String> array = new ArrayList<String>();
	            	array.add(firstValue);
	            	array.add(v);
	            	form_data.put(k, array);
				}
				else
					((List<String>) form_data.get(k)).add(v);
			}
		}
     }

	/**
	 * Reads exactly length bytes in chunks of at most 8192, e.g. 10000 asks for 8192 and then up
	 * to the remaining 1808; a negative length or a stream that ends early throws.
	 */
	private static byte[] readPostData(InputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid Content-Length: " + length);
		byte[] buffer = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public boolean init(Server server, String prefix) {
		boolean result = true;
		String mapdir;
		this.server = server;
		this.prefix = prefix;

		mapdir = server.props.getProperty(prefix + MAP, null);
		// When the mapdir property is absent or does not name a directory, init fails before map
		// is created.
		if (mapdir == null || !(new File(mapdir)).isDirectory())
			return false;

		map = new HashMap<String,String>();

		try {
			// All keys go into one map, so a URL defined in two files keeps the value from
			// whichever file listFiles returned last.
			for (File map_file : (new File(mapdir)).listFiles())
				if (!map_file.isDirectory()) {
					FileInputStream in = new FileInputStream(map_file);
					PropertyResourceBundle property_file;
					try {
						property_file = new PropertyResourceBundle(in);
					} finally {
						in.close();
					}
					for (Enumeration<String> e = property_file.getKeys(); e.hasMoreElements();) {
						String key = e.nextElement();
						map.put(key, property_file.getString(key));
					}
				}
		}
		catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, e.getMessage());
			result = false;
		}

		return result;
	}
	
	public boolean respond(Request request) throws IOException {

		// Returning false leaves the request for other handlers; the URL has to match a key
		// exactly.
		if (map.get(request.url) == null) {
			server.log(Server.LOG_DIAGNOSTIC, prefix, "No mapping found for URL: " + request.url);
			return false;
		}

		try {
			String contentType = request.headers.get("Content-Type");
			Hashtable<String,Object> requestParameters = new Hashtable<String,Object>();

			extractQuery(request.query, requestParameters);
			// Non-multipart bodies are read in full using Content-Length, and only url-encoded
			// ones are parsed; their values go after the query's, so a key in both becomes a List.
			if (contentType == null || !(contentType.contains("multipart/mixed") || contentType.contains("multipart/form-data"))) {
			      if (request.getRequestHeader("Content-Length") != null) {
			    	  request.postData = readPostData(request.in, Integer.parseInt(request.getRequestHeader("Content-Length")));
			    		  
			    	  if (request.postData != null && contentType != null && contentType.contains("application/x-www-form-urlencoded"))
			    		  extractQuery(new String(request.postData) , requestParameters);
			      }
			}

			String mapping = map.get(request.url);
			
			server.log(Server.LOG_DIAGNOSTIC, prefix, "Mapping: " + request.url + " -> " + mapping);

            // The mapped class needs a no-argument constructor and must itself declare
            // respond(Request, Server, Hashtable), because getDeclaredMethod does not search
            // superclasses.
            Class handlerClass = PawServerService.getService().getDexClassLoader().loadClass(mapping);
            Object instance = handlerClass.newInstance();             
            Method respond = handlerClass.getDeclaredMethod("respond", Request.class, Server.class, Hashtable.class);
            respond.invoke(instance, request, server, requestParameters);
        }
        catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, "Exception: " + e.getMessage());
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			request.sendResponse(stackTrace.toString(), "text/plain");
        }
        catch (Error e) {
			server.log(Server.LOG_ERROR, prefix, "Error: " + e.getMessage());
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			request.sendResponse(stackTrace.toString(), "text/plain");
        }

		// Once a mapping exists the request counts as handled, whether or not the call succeeded.
		return true;
	}
}
