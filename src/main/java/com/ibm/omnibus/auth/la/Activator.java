/*
 * Runs the ObjectServer user registry as an OSGi bundle. start registers this same object both as
 * a ManagedService and as a UserRegistry under one service PID, and stop unregisters both.
 * Configuration arrives through updated, which copies each known key from the dictionary into
 * fields, fills defaults for the user filter, group filter, base DN and fine-log flag, and decodes
 * the stored password. It then passes the result to the inherited initialize. The registry is
 * initialized by this class only after a non-null configuration has been delivered, and each later
 * update re-runs initialize with the full new set.
 */
package com.ibm.omnibus.auth.la;

import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.UserRegistry;

import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Activator for the ObjectServer authentication module.
 * <p>
 * OSGi activator that registers {@link ObjectServerRepository}.
 * <p>
 * Implements ManagedService to allow property update from Admin Console.
 */
public class Activator extends ObjectServerRepository implements
		BundleActivator, ManagedService {

	/**
	 * Fallbacks written into the initialize properties when the configuration omits the user
	 * filter, group filter or base DN.
	 */
	private static String userFilterDefault = "uid";
	private static String groupFilterDefault = "gid";
	private static String baseDNDefault = "o=netcoolObjectServerRepository";

	/**
	 * Handles kept from start so that stop can unregister both services; null means not
	 * registered.
	 */
	private ServiceRegistration configRef = null;
	private ServiceRegistration curRef = null;
	
	/**
	 * Configuration keys. Each is read from the incoming dictionary and also used as the key under
	 * which the value is passed on to initialize, so renaming one changes both sides.
	 */
	private String nameAttr = "name";
	private String primaryHostAttr = "primaryHost";
	private String primaryPortAttr = "primaryPort";
	private String backupHostAttr = "backupHost";
	private String backupPortAttr = "backupPort";
	private String usernameAttr = "username";
	private String passwordAttr = "password";
	private String realmAttr = "realm";
	private String sslEnabledAttr = "sslEnabled";
	private String userFilterAttr = "userFilter";
	private String groupFilterAttr = "groupFilter";
	private String baseDNAttr = "baseDN";
	private String fineLogAttr = "fineLog";
	
	/**
	 * Last values received by updated; a key absent from the configuration leaves its field null.
	 */
	private String name = null;
	private String primaryHost = null;
	private String primaryPort = null;
	private String backupHost = null;
	private String backupPort = null;
	private String username = null;
	/**
	 * Holds the password as received, still encoded; only a local decoded copy goes into the
	 * initialize properties.
	 */
	private String epassword = null;
	private String realm = null;
	private String sslEnabled = null;
	private String userFilter = null;
	private String groupFilter = null;
	private String baseDN = null;
	private String fineLog = null;
	
	/**
	 * Service PID given to both registrations; configuration stored under this PID is what the
	 * framework delivers to updated.
	 */
	private String CFG_PID = "objectServerRegistry";

	private static final Logger logger = Logger.getLogger(Activator.class
	.getName());

	/**
	 * Create new instance of this {@link ObjectServerRepository} Activator.
	 *
	 * @throws RemoteException
	 */
	public Activator() throws RemoteException {
		super();
	}

	/**
	 * Builds a fresh table whose only entry is service.pid, used as the properties of each
	 * registration in start.
	 */
	@SuppressWarnings("rawtypes")
	Hashtable getDefaults() {
		Hashtable defaults = new Hashtable();
		defaults.put("service.pid", CFG_PID);
		return defaults;
	}

	/**
	 * Register {@link ObjectServerRepository} via configRef and curRef
	 */
	@SuppressWarnings("unchecked")
	public void start(BundleContext context) throws Exception {
		// Registering as ManagedService lets the configuration framework call updated with the
		// settings for CFG_PID. The UserRegistry registration exposes the same object, so registry
		// lookups reach the state that updated initializes.
		configRef = context.registerService(ManagedService.class,
				this, getDefaults());
		curRef = context.registerService(UserRegistry.class, this,
				getDefaults());
	}

	/**
	 * Un-register configRef and curRef
	 */
	public void stop(BundleContext context) throws Exception {
		// Each reference is cleared after unregistering, so a second stop call does nothing and a
		// later start can register again.
		if (configRef != null) {
			configRef.unregister();
			configRef = null;
		}
		if (curRef != null) {
			curRef.unregister();
			curRef = null;
		}
	}

	/**
	 * Update configuration properties received from Admin Console:
	 * <p>
	 *	<li>nameAttr (Registry Name)
	 *	<li>primaryHostAttr (Primary Host)
	 *	<li>primaryPortAttr (Primary Port)
	 *  <li>backupHostAttr (Backup Host)
	 *	<li>backupPortAttr (Backup Port)
	 *	<li>usernameAttr (Username)
	 *	<li>passwordAttr (Password)
	 *	<li>realmAttr (Realm)
	 *	<li>userFilterAttr  (User Filter)
	 *	<li>groupFilterAttr (Group Filter)
	 *	<li>baseDNAttr 	(baseDN)
	 *	<li>sslEnabledAttr (SSL Enabled)
	 *	<li>fineLogAttr (FineLog)
	 * </li>
	 *
	 * @param properties Configuration attributes received from Admin Console
	 */

	@SuppressWarnings("rawtypes")
	public void updated(Dictionary properties) throws ConfigurationException {

		logger.log(Level.INFO, "Using Netcool/Omnibus ObjectServer repository for user authentication");

		// A null dictionary, which the OSGi configuration admin passes when no configuration
		// exists for the PID, leaves the fields and the inherited state unchanged.
		if (properties != null) {

			logger.log(Level.FINE,"Netcool/Omnibus ObjectServer Repository - Updating configuration properties");

			// Each value is cast to String, so a key stored with another type throws
			// ClassCastException out of updated.
			name = (String) properties.get(nameAttr);
			logger.log(Level.FINE, "Setting name: " + name);

			primaryHost = (String) properties.get(primaryHostAttr);
			logger.log(Level.FINE, "Setting primaryHost: " + primaryHost);

			primaryPort = (String) properties.get(primaryPortAttr);
			logger.log(Level.FINE, "Setting primaryPortAttr: " + primaryPort);

			backupHost = (String) properties.get(backupHostAttr);
			logger.log(Level.FINE,"Setting backupHostAttr: " + backupHost);

			backupPort = (String) properties.get(backupPortAttr);
			logger.log(Level.FINE,"Setting backupPortAttr: " + backupPort);

			username = (String) properties.get(usernameAttr);
			logger.log(Level.FINE, "Setting usernameAttr: " + username);

			epassword = (String) properties.get(passwordAttr);
			// The password value itself is never written to the log.
			logger.log(Level.FINE,"Setting passwordAttr: ********");

			realm = (String) properties.get(realmAttr);
			logger.log(Level.FINE, "Setting realmAttr: " + realm);

			sslEnabled = (String) properties.get(sslEnabledAttr);
			logger.log(Level.FINE,"Setting sslEnabledAttr: " + sslEnabled);

			userFilter = (String) properties.get(userFilterAttr);
			logger.log(Level.FINE,"Setting userFilterAttr: " + userFilter);

			groupFilter = (String) properties.get(groupFilterAttr);
			logger.log(Level.FINE,"Setting groupFilterAttr: " + groupFilter);

			baseDN = (String) properties.get(baseDNAttr);
			logger.log(Level.FINE,"Setting baseDNAttr: " + baseDN);

			fineLog = (String) properties.get(fineLogAttr);
			logger.log(Level.FINE, "Setting fineLogAttr: " + fineLog);

			// Properties rejects null values, so absent ones are left out: initialize then reports a
			// missing required property, and gives name and realm their defaults.
			Properties initprops = new Properties();
			if (name != null) initprops.put(nameAttr, name);
			if (primaryHost != null) initprops.put(primaryHostAttr, primaryHost);
			if (primaryPort != null) initprops.put(primaryPortAttr, primaryPort);

			if (backupHost != null) {
				initprops.put(backupHostAttr, backupHost);
			}

			if (backupPort != null) {
				initprops.put(backupPortAttr, backupPort);
			}

			if (userFilter != null) {
				initprops.put(userFilterAttr, userFilter);
			} else {
				logger.log(Level.FINE, "Using default userFilter: " + userFilterDefault);
				initprops.put(userFilterAttr, userFilterDefault);
			}

			if (groupFilter != null) {
				initprops.put(groupFilterAttr, groupFilter);
			} else {
				logger.log(Level.FINE, "Using default groupFilter: " + groupFilterDefault);
				initprops.put(groupFilterAttr, groupFilterDefault);
			}

			if (baseDN != null) {
				initprops.put(baseDNAttr, baseDN);
			} else {
				logger.log(Level.FINE, "Using default baseDN: " + baseDNDefault);
				initprops.put(baseDNAttr, baseDNDefault);
			}

			if (username != null) initprops.put(usernameAttr, username);
			if (realm != null) initprops.put(realmAttr, realm);

			if (sslEnabled != null) {
				initprops.put(sslEnabledAttr, sslEnabled);
			}

			// Disable FINE logging by default
			if (fineLog == null) {
				fineLog = "false";
			}
			// Unlike the other optional keys, fineLog is always put, and the field itself keeps
			// the "false" default for later reads.
			initprops.put(fineLogAttr, fineLog);

			try {
				// Decoding happens here rather than when the field is set, so the field keeps the
				// encoded form; a null decode result leaves the password key out of initprops.
				String password = PasswordUtil.passwordDecode(epassword);
				if (password != null) initprops.put(passwordAttr, password);
				super.initialize(initprops);

			} catch (CustomRegistryException | RemoteException e) {
				logger.log(Level.SEVERE, e.getLocalizedMessage());
				e.printStackTrace();
			}

		}
	}
}
