/*
 * Installs the packaged bundle, whose jar path comes from the bundle.jar system property, into a
 * Felix framework started as the example host does, with a repository server on a free port loaded
 * with the primary script. It checks that starting registers a ManagedService and a UserRegistry
 * under the registry's PID, that configuring through the ManagedService lets alice sign in, and
 * that stopping removes both.
 */
package com.ibm.omnibus.auth.la;

import static com.ibm.omnibus.auth.la.Repositories.PRIMARY;
import static com.ibm.omnibus.auth.la.Repositories.config;
import static com.ibm.omnibus.auth.la.Repositories.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.websphere.security.UserRegistry;

import java.io.File;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;

import stubs.Host;
import stubs.RepositoryServer;

/**
 * The packaged bundle, started and stopped in Felix as the example host runs it.
 */
class BundleIT {

	@Test
	void startRegistersBothServicesUnderThePidAndStopUnregistersThem() throws Exception {
		int port = freePort();
		Server server = RepositoryServer.start(port, PRIMARY);
		Framework framework = Host.startFramework();
		try {
			BundleContext context = framework.getBundleContext();
			Bundle bundle = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
			bundle.start();
			// getServiceReferences gives null, not an empty array, when nothing matches, so the
			// assertNull checks below mean the service is gone.
			assertNotNull(context.getServiceReferences(ManagedService.class.getName(), Host.PID_FILTER));
			assertNotNull(context.getServiceReferences(UserRegistry.class.getName(), Host.PID_FILTER));

			Host.service(context, ManagedService.class).updated(config(port));
			assertEquals("alice", Host.service(context, UserRegistry.class).checkPassword("alice", "alice-secret"));

			bundle.stop();
			assertNull(context.getServiceReferences(ManagedService.class.getName(), Host.PID_FILTER));
			assertNull(context.getServiceReferences(UserRegistry.class.getName(), Host.PID_FILTER));

			// A second stop of the same activator does nothing.
			Activator activator = new Activator();
			// A fresh Activator started directly on the framework's context, outside any bundle's
			// own lifecycle.
			activator.start(context);
			activator.stop(context);
			activator.stop(context);
			assertNull(context.getServiceReferences(UserRegistry.class.getName(), Host.PID_FILTER));
		} finally {
			framework.stop();
			// Waits at most 10 000 ms for the framework to finish stopping before the repository
			// server is shut.
			framework.waitForStop(10_000);
			server.stop();
		}
	}
}
