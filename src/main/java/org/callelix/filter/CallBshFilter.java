package org.callelix.filter;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import sunlabs.brazil.filter.Filter;
import sunlabs.brazil.server.Request;
import sunlabs.brazil.server.Server;
import sunlabs.brazil.util.http.MimeHeaders;

/**
 * This is implementation uses Bean Shell script for filter operations.
 */
public class CallBshFilter implements Filter {

	private static String SCRIPT = "script";
	private String prefix;
	private Map<String, Object> storeMap;
	private Server server;
	private String script;

	/**
	 * Run the "filter" method of the Bean Script.
	 * 
	 * @param request
	 *            the client request.
	 * @param headers
	 *            the MIME headers.
	 * @param content
	 *            the body content.
	 * @return the modified response as byte array.
	 */
	public byte[] filter(Request request, MimeHeaders headers, byte[] content) {

		byte[] result = null;

		try {
			Interpreter bsh = new Interpreter();
			bsh.set("server", server);
			bsh.set("prefix", prefix);
			bsh.set("filter", this);
			bsh.set("request", request);
			bsh.set("headers", headers);
			bsh.set("content", content);

			bsh.source(script);
			result = (byte[]) bsh.eval("filter()");

		} catch (EvalError e) {
			server.log(Server.LOG_ERROR, prefix, "BeanShell error: " + e.getMessage());
		} catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, "BeanShell exception: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Init the filter. Sets "server", "filter" and "prefix" variables in
	 * context and run the "init" method of the Bean Script.
	 */
	public boolean init(Server server, String prefix) {

		boolean result = false;

		this.server = server;
		this.prefix = prefix;

		storeMap = new HashMap<String, Object>();

		try {

			// script file name from the configuration
			script = server.props.getProperty(prefix + SCRIPT, null);

			Interpreter bsh = new Interpreter();
			bsh.set("server", server);
			bsh.set("prefix", prefix);
			bsh.set("filter", this);

			bsh.source(script);

			Object o = bsh.eval("init()");
			result = (Boolean) o;

		} catch (EvalError e) {
			server.log(Server.LOG_ERROR, prefix, "Init BeanShell error: " + e.getMessage());
		} catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, "Init error: " + e.getMessage());
		}

		return result;

	}

	/**
	 * Helper method to load values stored by an earlier call
	 * 
	 * @param key
	 *            the hash key
	 * @return value the stored object
	 */
	public Object load(String key) {

		return storeMap.get(key);

	}

	public boolean respond(Request request) throws IOException {
		boolean result = false;

		try {
			Interpreter bsh = new Interpreter();
			bsh.set("server", server);
			bsh.set("prefix", prefix);
			bsh.set("filter", this);
			bsh.set("request", request);

			bsh.source(script);

			Object o = bsh.eval("respond()");
			result = (Boolean) o;

		} catch (EvalError e) {
			server.log(Server.LOG_ERROR, prefix, "BeanShell error: " + e.getMessage());
		} catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, "BeanShell exception: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Helper method to store values for later use in another call
	 * 
	 * @param key
	 *            the hash key
	 * @param value
	 *            the value object
	 */
	public void save(String key, Object value) {

		storeMap.put(key, value);

	}

	/**
	 * Run the "shouldFilter" method of the Bean Script.
	 * 
	 * @param request
	 *            the client request.
	 * @param headers
	 *            the MIME headers.
	 * @return boolean value, true if we should filter, else false.
	 */
	public boolean shouldFilter(Request request, MimeHeaders headers) {
		boolean result = false;

		try {
			Interpreter bsh = new Interpreter();
			bsh.set("server", server);
			bsh.set("prefix", prefix);
			bsh.set("filter", this);
			bsh.set("request", request);
			bsh.set("headers", headers);

			bsh.source(script);

			Object o = bsh.eval("shouldFilter()");
			result = (Boolean) o;

		} catch (EvalError e) {
			server.log(Server.LOG_ERROR, prefix, "BeanShell error: " + e.getMessage());
		} catch (Exception e) {
			server.log(Server.LOG_ERROR, prefix, "BeanShell exception: " + e.getMessage());
		}

		return result;
	}
}
