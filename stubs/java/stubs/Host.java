/*
 * Example host, standing in for the application server that loads the bundle, which cannot be
 * had here. It starts Apache Felix, installs and starts the bundle, plays Configuration Admin by
 * calling updated() on the ManagedService registered under the PID objectServerRegistry with the
 * properties of a file, then runs UserRegistry calls typed one a line on standard input and prints
 * each result. At the end of input it stops the bundle and the framework.
 *
 * Usage: Host BUNDLE_JAR CONFIG_FILE, with lines such as "checkPassword alice alice-secret",
 * "getUsers * 10", "getUsersForGroup staff 0" or "mapCertificate stubs/dave.pem".
 */
package stubs;

import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;

public class Host {
	public static final String PID_FILTER = "(service.pid=objectServerRegistry)";

	public static void main(String[] args) throws Exception {
		Framework framework = startFramework();
		try {
			BundleContext context = framework.getBundleContext();
			Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
			bundle.start();
			Properties config = new Properties();
			try (Reader file = new FileReader(args[1])) {
				config.load(file);
			}
			Hashtable<String, Object> properties = new Hashtable<>();
			config.stringPropertyNames().forEach(key -> properties.put(key, config.getProperty(key)));
			service(context, ManagedService.class).updated(properties);
			UserRegistry registry = service(context, UserRegistry.class);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				if (!line.isBlank()) {
					System.out.println(call(registry, line.trim().split("\\s+")));
				}
			}
			bundle.stop();
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}

	/**
	 * Starts Felix with its system bundle exporting Configuration Admin's API and the stand-in
	 * packages that the bundle imports.
	 */
	public static Framework startFramework() throws Exception {
		Framework framework = new FrameworkFactory().newFramework(Map.of(
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.1,"
						+ "com.ibm.websphere.crypto,com.ibm.websphere.security,com.ibm.websphere.security.cred,"
						+ "com.sybase.jdbc3.jdbc,com.sybase.jdbcx",
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
		framework.start();
		return framework;
	}

	/** The service of the type registered under the registry's PID. */
	public static <S> S service(BundleContext context, Class<S> type) throws Exception {
		return context.getService(context.getServiceReferences(type, PID_FILTER).iterator().next());
	}

	private static String call(UserRegistry registry, String[] words) {
		for (Method method : UserRegistry.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				try {
					Object[] arguments = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						arguments[i] = argument(types[i], words[i + 1]);
					}
					Object result = method.invoke(registry, arguments);
					if (result instanceof Result) {
						return ((Result) result).getList() + " hasMore=" + ((Result) result).hasMore();
					}
					return String.valueOf(result);
				} catch (InvocationTargetException e) {
					return e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
				} catch (Exception e) {
					return e.getClass().getSimpleName() + ": " + e.getMessage();
				}
			}
		}
		return "Unknown call: " + String.join(" ", words);
	}

	/** An int, a certificate chain read from a PEM file, or the word itself. */
	private static Object argument(Class<?> type, String word) throws Exception {
		if (type == int.class) {
			return Integer.valueOf(word);
		}
		if (type == X509Certificate[].class) {
			try (InputStream pem = new FileInputStream(word)) {
				return new X509Certificate[] {
						(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem) };
			}
		}
		return word;
	}
}
