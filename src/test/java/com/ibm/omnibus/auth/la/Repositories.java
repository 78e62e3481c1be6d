package com.ibm.omnibus.auth.la;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;

/**
 * Free ports for the stand-in repository servers, and the registry's configuration for them.
 */
final class Repositories {
	static final String PRIMARY = "stubs/security.sql";
	static final String BACKUP = "stubs/backup.sql";

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Everything that the registry can be given, for a primary on localhost at the port; the
	 * service account's password in the host's {xor} form.
	 */
	static Hashtable<String, Object> config(int port) {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("name", "registry-test");
		config.put("primaryHost", "localhost");
		config.put("primaryPort", String.valueOf(port));
		config.put("username", "registry");
		config.put("password", "{xor}LTo4NiwrLSZyLDo8LTor");
		config.put("realm", "testRealm");
		config.put("sslEnabled", "false");
		config.put("userFilter", "uid");
		config.put("groupFilter", "gid");
		config.put("baseDN", "o=example");
		return config;
	}

	static Activator configured(Hashtable<String, Object> config) throws Exception {
		Activator registry = new Activator();
		registry.updated(config);
		return registry;
	}
}
