/*
 * Implements the UserRegistry interface over a database security schema whose users, groups and
 * group_members tables sit in the security database, reached over JDBC. initialize(Properties)
 * reads and validates the configuration and builds the regular expressions that turn unique IDs of
 * the form filter=name,baseDN back into bare names. It then calls the typed initialize, which
 * builds a fail-back data source over a primary URL and an optional backup URL and opens one
 * shared connection. Every lookup goes through executeQuery, which reuses, replaces or retries
 * that connection. checkPassword instead opens a throwaway connection with the caller's own
 * credentials. initialize must run before any other method, because the filters, the data source
 * and the selector stay null until then.
 */
package com.ibm.omnibus.auth.la;

import com.ibm.omnibus.auth.sql.DataSourceBuilder;
import com.ibm.omnibus.auth.sql.FailBackDataSourceSelector;
import com.ibm.omnibus.auth.sql.FaultTolerantDataSource;
import com.ibm.omnibus.auth.sql.ObjectServerDataSource;
import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * Each instance keeps one Connection in conn that every query method reads and may replace, so
 * lookups share a single session.
 */
public class ObjectServerRepository implements UserRegistry {
	public static final String C = "Info.COPYRIGHT_2014";

	/**
	 * This base property string is never modified; initialize builds a local copy from it and
	 * appends to that copy.
	 */
	private String connectionProps = "CHARSET=utf8";

	private static final String NETCOOL_OBJECT_SERVER_DATABASE = "security";
	private static final String NETCOOL_OBJECT_SERVER_USERS_TABLE = "users";
	private static final String NETCOOL_OBJECT_SERVER_GROUPS_TABLE = "groups";
	private static final String NETCOOL_OBJECT_SERVER_MEMBERS_TABLE = "group_members";

	private static final String JDBC_DRIVER3 = "com.sybase.jdbc3.jdbc.SybDriver";

	private static final String JDBC_URL_PREFIX = "jdbc:sybase:Tds:";

	/**
	 * Handed to the data source builder as its validation query, so it must be runnable with the
	 * service account configured in initialize.
	 */
	private static final String VALIDATION_QUERY = "SELECT * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_USERS_TABLE;      
	
	private static final Logger logger = Logger.getLogger(ObjectServerRepository.class.getName());

	/**
	 * Null until initialize runs. Every lookup method tests it first and, when it is null, returns
	 * an empty result, false, or EntryNotFoundException.
	 */
	private DataSource dataSource;
	/**
	 * Opened lazily by executeQuery when null, and replaced after a failed statement or a
	 * fail-back switch.
	 */
	private Connection conn;
	/**
	 * The same selector backs dataSource. executeQuery polls its switch flag to decide when to
	 * drop the current connection.
	 */
	private FailBackDataSourceSelector fbdss;
	private String realm;
	/**
	 * Holds at most two entries, the primary URL first and the backup URL second; the typed
	 * initialize rebuilds it on each call.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	/**
	 * userFilter, groupFilter and baseDN come from the properties. The three fields ending in
	 * Match are regexes derived from them in initialize(Properties).
	 */
	private String userFilter;
	private String groupFilter;
	private String baseDN;
	/**
	 * The derived patterns are "^" + filter + "=" and "," + baseDN + "$". Characters in the
	 * configured values are therefore read as regular expression syntax when names are stripped.
	 */
	private String userFilterMatch;
	private String groupFilterMatch;
	private String baseDNMatch;
 
	/**
	 * Builds the URL list and data source, then tries to open the shared connection. sslEnabled is
	 * unboxed, so a null Boolean throws NullPointerException; the Properties path always passes a
	 * non-null value.
	 */
	public void initialize(String name, String primaryHost, String primaryPort, String backupHost, String backupPort, String username,
			String password, String realm, Boolean sslEnabled) {
		logger.log(Level.FINEST, "ObjectServerRepository: entering initialize(String, String, String, String, String, String, String, Boolean)");
		this.realm = realm;

		// Clearing first lets initialize be called again without the URLs accumulating.
		urls.clear();
		// The backup is added only when the primary host and port are both non-empty. A missing
		// primary therefore leaves the list empty, even if a backup is configured.
		if ((primaryHost != null) && (primaryHost.length() > 0) && (primaryPort != null) && (primaryPort.length() > 0)) {
			// Each URL is the JDBC prefix followed by host:port. For example, host h1 and port
			// 4100 give the prefix plus "h1:4100".
			urls.add(JDBC_URL_PREFIX + primaryHost + ":" + primaryPort);
			if ((backupHost != null) && (backupHost.length() > 0) && (backupPort != null) && (backupPort.length() > 0)) {
				urls.add(JDBC_URL_PREFIX + backupHost + ":" + backupPort);
			}
		}


		// Each call starts again from the CHARSET base kept in the field and from no URLs, so a
		// second call to initialize keeps nothing of the first call's entries.
		String connectionProps = this.connectionProps + ";APPLICATIONNAME=" + name;
		
		// Unboxes the flag. Boolean.valueOf in initialize(Properties) yields true only for the
		// string "true" in any case, and false for null or anything else.
		if (sslEnabled) {
			logger.log(Level.FINEST, "Setting communication with ObjectServer to SSL.");
			// Makes the driver open its socket through the named factory class, which is appended
			// as another semicolon-separated property.
			connectionProps += ";SYBSOCKET_FACTORY=com.ibm.omnibus.auth.la.SybaseSSLSocketFactory";
		}
		logger.log(Level.FINEST, "ObjectServerRepository: Connection Properties: " + connectionProps);
		// The username and password set here are the service credentials used for the shared
		// connection and all lookups. checkPassword passes the end user's credentials separately.
		DataSourceBuilder dsb = new DataSourceBuilder(ObjectServerDataSource.class)
		.driverClassName(JDBC_DRIVER3)
		.username(username)
		.password(password)
		.connectionProperties(connectionProps)
		.validationQuery(VALIDATION_QUERY);

		// The selector receives the URLs in list order; with no primary it receives an empty
		// array.
		fbdss = new FailBackDataSourceSelector(urls.toArray(new String[0]), dsb);
		dataSource = new FaultTolerantDataSource(fbdss);

		// If no connection is obtained, conn stays null and the next lookup connects again, so the
		// registry answers once the server does. checkPassword does not depend on conn.
		try {
			conn = dataSource.getConnection();		
		}
		catch (SQLException e) {
			logger.log(Level.SEVERE, "Unable to obtain connection from data sources");
			e.printStackTrace();
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting initialize(String, String, String, String, String, String, String, Boolean)");
	}

	/**
	 * Reads the configuration, applies the validation rules and defaults, derives the
	 * name-stripping regexes, and then calls the typed initialize. Exceptions thrown while reading
	 * properties are rethrown as CustomRegistryException with the same message.
	 */
	public void initialize(Properties props) throws CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering initialize(Properties)" + props.stringPropertyNames() + "hashcode:"+ this.hashCode() );

		String name = null;
		String primaryHost = null;
		String primaryPort = null;
		String backupHost = null;
		String backupPort = null;
		String username = null;
		String password = null;
		String realm = null;
		String sslEnabled = null; 

		try {
			if (props != null) {
				name = props.getProperty("name");
				primaryHost = props.getProperty("primaryHost");
				primaryPort = props.getProperty("primaryPort");
				backupHost = props.getProperty("backupHost");
				backupPort = props.getProperty("backupPort");
				username = props.getProperty("username");
				password = props.getProperty("password");      
				realm = props.getProperty("realm");
				sslEnabled = props.getProperty("sslEnabled");        
				userFilter = props.getProperty("userFilter");
				groupFilter = props.getProperty("groupFilter");
				baseDN = props.getProperty("baseDN");      
			}
		} 
		catch (Exception e) {
			throw new CustomRegistryException(e.getMessage(), e);
		}

		// Let's do some validation
		if (primaryHost == null) {
			throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing primaryHost property");
		}

		if (primaryPort == null) {
			throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing primaryPort property");			
		}

		if (username == null) {
			throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing username property");
		}

		if (password == null) {
			throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing password property");			
		}

		// Without a realm, the realm becomes customRealm and all remaining checks are skipped.
		// With a realm, sslEnabled, the filters and baseDN become mandatory, and backupHost and
		// backupPort must be given together or not at all.
		if (realm == null) {
			realm = "customRealm";
		} else {
			
			if (sslEnabled == null) {
				throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing sslEnabled property");
			} 
			if (backupHost != null && backupPort == null) {
				throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing backupPort property");
			} 
			if (backupHost == null && backupPort != null) {
				throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing backupHost property");
			}
			if (userFilter == null) {
				throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing userFilter property");
			}
			if (groupFilter == null) {
				throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing groupFilter property");
			}
			if (baseDN == null) {
				throw new CustomRegistryException("Invalid Netcool/Omnibus Repository Configuration - missing baseDN property");
			}

		}

		// The name is appended as APPLICATIONNAME to the connection properties. When it is absent,
		// this default is used.
		if (name == null) {
			name = "AUTH:Impact";
		}


		// With userFilter "uid" and baseDN "o=ex", userFilterMatch is "^uid=" and baseDNMatch is
		// ",o=ex$". "uid=alice,o=ex" therefore strips to "alice".
		userFilterMatch = "^"+userFilter+"=";
		groupFilterMatch = "^"+groupFilter+"=";
		baseDNMatch = ","+baseDN+"$";


		
		// Initialize
		initialize(name, primaryHost, primaryPort, backupHost, backupPort, username, password, realm, Boolean.valueOf(sslEnabled));
		getRealm();
		logger.log(Level.FINEST, "ObjectServerRepository: exiting initialize(Properties)");
	}

	/**
	 * Runs a parameterized query on the shared connection and returns its open ResultSet. The
	 * caller owns the result set and its statement and must close both. If conn is null, as when
	 * the server did not answer during initialize, a connection is obtained first; failing that,
	 * the SQLException propagates.
	 */
	private ResultSet executeQuery(String query, Object... params) throws SQLException {
		ResultSet rs = null;

		// This retries the connection that initialize could not open, so a server that was down at
		// startup is picked up on the first lookup.
		if (conn == null) {
			conn = dataSource.getConnection();
		}
		if (conn != null) {
			// When the selector sets its switch flag, the connection is closed and reopened
			// through the data source. The flag is reset only after the reopen succeeds, so a
			// failed reopen leaves it set for the next call.
			if (fbdss.getSwitch()) {
				logger.log(Level.FINEST, "Primary ObjectServer available, reseting connections for fail back.");
				try {
					close(conn);

					conn = dataSource.getConnection();

					fbdss.resetSwitch();
				}
				catch (Exception e) {
					throw new SQLException("Unable to obtain connection from data sources");
				}
			}


			// Runs at most two attempts. Attempt one fails, the connection is reopened and i
			// becomes 1. Attempt two fails, the connection is reopened again, i becomes 2, and the
			// loop breaks to the throw below. A getConnection failure inside the catch propagates
			// straight out.
			for (int i = 0;;) {
				try {
					PreparedStatement stmt = conn.prepareStatement(query);
					for (int p = 0; p < params.length; p++) {
						// JDBC parameters are 1-based, so params[0] binds to the first question
						// mark.
						stmt.setObject(p + 1, params[p]);
					}
					rs = stmt.executeQuery();
					return rs;
				}
				catch (Exception e) {
					logger.log(Level.FINEST, "Unable to connect on existing connection, recreating data source.");
					close(conn);

					conn = dataSource.getConnection();

					++i;
					if (i >= 2) {
						break;
					}
				}
			}
		}
		// Reached when the data source returned a null connection or when both attempts failed.
		throw new SQLException("Unable to obtain connection from data sources");
	}


	/**
	 * Resolves a UserName to its UserID with a bound parameter. If several rows match, the last
	 * row read wins. Query failures become CustomRegistryException, and an unknown name or an
	 * uninitialized registry becomes EntryNotFoundException.
	 */
	private String getUserId(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUserId(String)" + userSecurityName);

		String uniqueUsrId = null;

		if (dataSource != null) {
			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_USERS_TABLE 
						+ " where " + "UserName=?" + ";";
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, userSecurityName);  

				while (rs.next()) {
					uniqueUsrId = getString(rs, "UserID");
				}
				// The statement is obtained from the result set before either is closed, because
				// executeQuery hands both over to the caller.
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}

		if (uniqueUsrId == null) {
			throw new EntryNotFoundException("Unable to obtain UserID for username: " + userSecurityName);
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUserId(String)");
		return uniqueUsrId;
	}

	/**
	 * Resolves a GroupName to its GroupID, with the same last-row-wins rule and the same exception
	 * mapping as getUserId.
	 */
	private String getGroupId(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getGroupId(String)");
		String groupId = null;

		if (dataSource != null) {
			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_GROUPS_TABLE 
						+ " where " + "GroupName=?" + ";";
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, groupSecurityName);  

				while (rs.next()) {
					groupId = getString(rs, "GroupID");
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}

		if (groupId == null) {
			throw new EntryNotFoundException("Unable to obtain GroupID for GroupName: " + groupSecurityName);
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getGroupId(String)");		
		return groupId;
	}

	/**
	 * Resolves a UserID to a UserName. The ID is trimmed and parsed as an int, so a non-numeric
	 * value raises NumberFormatException, which is rethrown as CustomRegistryException.
	 */
	private String getUserName(String userId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUserName(String)");
		String userName = null;

		if (dataSource != null) {
			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_USERS_TABLE
						+ " where UserID=?" + ";"; 
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, Integer.valueOf(userId.trim()));      

				while (rs.next()) {
					userName = getString(rs, "UserName");
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}

		if (userName == null) {
			throw new EntryNotFoundException("Unable to obtain UserName for UserID: " + userId);
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUserName(String)");
		return userName;
	}

	/**
	 * Resolves a GroupID to a GroupName, with the same parsing and exception mapping as
	 * getUserName.
	 */
	private String getGroupName(String groupId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getGroupName(String)");
		String groupName = null;

		if (dataSource != null) {
			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_GROUPS_TABLE 
						+ " where GroupID=?" + ";"; 
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, Integer.valueOf(groupId.trim()));      

				while (rs.next()) {
					groupName = getString(rs, "GroupName");
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}

		if (groupName == null) {
			throw new EntryNotFoundException("Unable to obtain groupName for GroupID: " + groupId);
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getGroupName(String)");
		return groupName;	
	}

	/**
	 * Authenticates by opening a new connection with the user's own name and password; success
	 * means a connection was obtained. The connection is closed at once in finally. Any exception,
	 * including a connection failure or a null dataSource before initialize, is reported as
	 * PasswordCheckFailedException, with its stack trace logged only at FINEST. On success the
	 * input name is returned unchanged.
	 */
	public String checkPassword(String userSecurityName, String password) throws PasswordCheckFailedException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering checkPassword(String, String)");
		Connection loginConnection = null;
		String userName = userSecurityName;

		try {
			loginConnection = dataSource.getConnection(userName, password);

		}
		catch (Exception e) {
			// Clearing userName marks the failure for the check after finally, since the catch
			// itself does not throw.
			userName = null;
			logger.log(Level.FINEST, getStackTrace(e));

		} finally { 
			close(loginConnection);
		}
		if (userName == null) {
			logger.log(Level.WARNING, "ObjectServerRepository: Password check failed for user: " + userSecurityName);
			throw new PasswordCheckFailedException("Password check failed for user:" + userSecurityName);
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting checkPassword(String, String) return!!" + userName);
		return userName;

	}

	/**
	 * Certificates and credentials are not created by this registry; every call throws.
	 */
	public WSCredential createCredential(String userSecurityName) throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering createCredential(String)");
		logger.log(Level.FINEST, "ObjectServerRepository: exiting createCredential(String)");
		throw new NotImplementedException();
	}

	/**
	 * Group display names are the security names themselves; no lookup is made.
	 */
	public String getGroupDisplayName(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getGroupDisplayName(String)");
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getGroupDisplayName(String) groupSecurityName::" + groupSecurityName);
		return groupSecurityName;
	}

	/**
	 * Strips the "filter=" prefix and the ",baseDN" suffix by regex. With groupFilter "cn" and
	 * baseDN "o=ex", "cn=ops,o=ex" becomes "ops", and a bare "ops" passes through unchanged.
	 */
	public String getGroupSecurityName(String uniqueGroupId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getGroupSecurityName(String)");
		String ret = uniqueGroupId.replaceFirst(groupFilterMatch, "").replaceFirst(baseDNMatch, "");
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getGroupSecurityName(String) ret::" + ret);
		return ret;
	}

	/**
	 * Reads the whole groups table and filters rows in Java, matching each GroupName against the
	 * pattern stripped to a bare name. Reading one match past the limit tells whether more matches
	 * exist.
	 */
	@SuppressWarnings("deprecation")
	public Result getGroups(String pattern, int limit) throws CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getGroups(String, int) pattern:" +  pattern + " limit:" + limit);
		List<String> allGroups = new ArrayList<String>();
		Result result = new Result();

		if (dataSource != null) {
			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_GROUPS_TABLE + ";";        			
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query);  

				int count = 0;
				// With limit 2, the third match makes count 3, which equals newLimit, so it is
				// removed, hasMore is set and the loop stops. A limit of 0 or below never reaches
				// newLimit, so nothing is capped.
				int newLimit = limit + 1;
				String groupname; 

				while (rs.next()) {
					groupname = getString(rs, "GroupName");

					if (match(groupname, getGroupSecurityName(pattern))) { 
						allGroups.add(groupname);
						if (limit != 0) {
							++count;

							if (count == newLimit) {
								allGroups.remove(groupname);
								result.setHasMore();
								break;
							}
						}
					}
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}

		result.setList(allGroups);
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getGroups(String, int) result::" + Arrays.toString(allGroups.toArray()));
		return result;
	}

	/**
	 * Accepts either a unique ID or a bare name, because getUserSecurityName strips the decoration
	 * first. getUserId runs outside the try, so an unknown user's EntryNotFoundException
	 * propagates directly.
	 */
	public List<String> getGroupsForUser(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getGroupsForUser(String)");
		List<String> grpsForUser = new ArrayList<String>();

		if (dataSource != null) {

			String userId = getUserId(getUserSecurityName(userSecurityName));
			if (userId != null) {

				try {
					ResultSet rs;  

					String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_MEMBERS_TABLE 
							+ " where UserID=?" + ";";
					logger.log(Level.FINEST, "ObjectServerRepository: " + query);

					rs = executeQuery(query, Integer.valueOf(userId.trim()));  

					// The result set and its statement are closed even when a row fails to resolve.
					try {
						while(rs.next()) {
							String groupId = getString(rs, "GroupID");
							// Each membership row costs one more query through getGroupName, run
							// on the same shared connection while this result set is still open.
							grpsForUser.add(getGroupName(groupId).trim());
						}
					} finally {
						close(rs.getStatement());
						close(rs);
					}
				}
				catch (Exception e) {
					// A failure during the membership read is classified afterwards: it stays
					// CustomRegistryException if the user exists, and otherwise becomes
					// EntryNotFoundException.
					if (isValidUser(getUserSecurityName(userSecurityName))) {
						throw new CustomRegistryException(e.getMessage(), e);						
					} else {
						throw new EntryNotFoundException("Invalid username: " + userSecurityName);
					}
				}
			}
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getGroupsForUser(String) grpsForUser::" + Arrays.toString(grpsForUser.toArray()));
		return grpsForUser;
	}

	/**
	 * The default here applies only when realm is null, which happens before initialize or when
	 * the typed initialize was given null. initialize(Properties) always sets a realm.
	 */
	public String getRealm() throws CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getRealm()+ hashcode:"+ this.hashCode() + "relam" + realm);
		if (realm == null) {
			return "defaultWIMFileBasedRealm";
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getRealm() realm::" + realm);
		return realm;
	}

	/**
	 * Builds "filter=name,baseDN" unless the input already has both ends. With groupFilter "cn"
	 * and baseDN "o=ex", "ops" becomes "cn=ops,o=ex". The check uses literal string tests, while
	 * getGroupSecurityName strips with regexes.
	 */
	public String getUniqueGroupId(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUniqueGroupId(String) groupSecurityName:" + groupSecurityName);
		String ret = null;
		if (groupSecurityName.startsWith(groupFilter+"=") && groupSecurityName.endsWith(","+baseDN)) {
			ret = groupSecurityName;
		} else {
			ret = groupFilter+"="+groupSecurityName+","+baseDN;
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUniqueGroupId(String) ret::" + ret);
		return ret;		

	}

	/**
	 * Resolves the user first, outside the try, so an unknown user raises EntryNotFoundException.
	 * Each membership row is then mapped GroupID to GroupName to unique group ID. Any later
	 * failure becomes CustomRegistryException, without the user check that getGroupsForUser makes.
	 */
	public List<String> getUniqueGroupIds(String uniqueUsrId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUniqueGroupIds(String) uniqueUsrId" + uniqueUsrId);
		String userId = getUserId(getUserSecurityName(uniqueUsrId));

		List<String> uniqueGrpIds = new ArrayList<String>();

		if ((dataSource != null) && (uniqueUsrId != null)) {
			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_MEMBERS_TABLE 
						+ " where UserID=?" + ";";
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, Integer.valueOf(userId.trim()));      

				// The result set and its statement are closed even when a row fails to resolve.
				try {
					while(rs.next()) {
						String groupId = getString(rs, "GroupID");
						String uniqueGrpId = getUniqueGroupId(getGroupName(groupId));
						uniqueGrpIds.add(uniqueGrpId);
					}
				} finally {
					close(rs.getStatement());
					close(rs);
				}
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUniqueGroupIds(String) uniqueGrpIds::" + uniqueGrpIds.toString());
		return uniqueGrpIds;
	}

	/**
	 * Builds "filter=name,baseDN" unless the input already has both ends. With userFilter "uid"
	 * and baseDN "o=ex", "alice" becomes "uid=alice,o=ex", and getUserSecurityName reverses this.
	 */
	public String getUniqueUserId(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUniqueUserId(String) userSecurityName" + userSecurityName);
		String ret = null;
		if (userSecurityName.startsWith(userFilter+"=") && userSecurityName.endsWith(","+baseDN)) {
			ret = userSecurityName;
		} else {
			ret = userFilter+"="+userSecurityName+","+baseDN;
		}

		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUniqueUserId(String) ret::" + ret);
		return ret;
	}

	/**
	 * The display name is the stripped security name; no database lookup is made.
	 */
	public String getUserDisplayName(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUserDisplayName(String)" + userSecurityName);
		String ret = getUserSecurityName(userSecurityName);
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUserDisplayName(String) userSecurityName::" + ret);
		return ret;
	}

	/**
	 * Strips userFilterMatch and then baseDNMatch, the first occurrence of each. Input without the
	 * decoration is returned as is.
	 */
	public String getUserSecurityName(String uniqueUserId) throws EntryNotFoundException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUserSecurityName(String)");
		String ret = uniqueUserId.replaceFirst(userFilterMatch, "").replaceFirst(baseDNMatch, "");
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUserSecurityName(String) ret::" + ret);
		return ret;
	}

	/**
	 * Same scan-and-filter scheme as getGroups, applied to UserName values in the users table and
	 * matched against the pattern stripped by getUserSecurityName.
	 */
	@SuppressWarnings("deprecation")
	public Result getUsers(String pattern, int limit) throws CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering getUsers(String, int) pattern:" + pattern  +"limit:" + limit);
		List<String> allUsers = new ArrayList<String>();
		Result result = new Result();

		if (dataSource != null) {

			try {
				ResultSet rs; 

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_USERS_TABLE + ";";
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query);      

				int count = 0;
				int newLimit = limit + 1;
				String name; 

				while (rs.next()) {
					name = getString(rs, "UserName");

					if (match(name, getUserSecurityName(pattern))) { 
						allUsers.add(name);
						if (limit != 0) {
							++count;

							if (count == newLimit) {
								allUsers.remove(name);
								result.setHasMore();
								break;
							}
						}
					}
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}

		logger.log(Level.FINEST, "ObjectServerRepository: ret list:" + allUsers);
		result.setList(allUsers);
		logger.log(Level.FINEST, "ObjectServerRepository: exiting getUsers(String, int) result::" + Arrays.toString(allUsers.toArray()));
		return result;
	}

	/**
	 * Trims every column value. A NULL column makes trim throw NullPointerException, which the
	 * calling method's catch turns into CustomRegistryException.
	 */
	private String getString(ResultSet rs, String columnName) throws SQLException {
		return rs.getString(columnName).trim();
	}

	/**
	 * The pattern configures the matcher and the name is the string tested against it.
	 */
	private boolean match(String name, String pattern) {
		return new RegExpMatch(pattern).match(name);
	}

	/**
	 * Returns the security names of the users that are members of the specified group.
	 * <p>If the limit parameter is not 0 and more members exist than the limit allows,
	 * only the first limit users are returned and the hasMore flag of the Result is set.</p>
	 *
	 * @param groupSecurityName
	 *            is the specific group for which the users are retrieved.
	 * @param limit
	 *            the maximum number of users to return; 0 means no limit.
	 * @return a Result object that contains a list of user security names
	 *         that belong to the specified group.
	 * @throws NotImplementedException
	 *             - If the repository does not implement this interface.
	 * @throws EntryNotFoundException
	 *             is thrown if this groupSecurityName does not represent a valid group in a repository.
	 * @throws CustomRegistryException
	 *             is thrown if there are any problems in accessing the user repository.
	 * @throws RemoteException
	 *             RemoteException may be thrown by an EJB implementation of the
	 *             UserRegistry server.
	 */
	public Result getUsersForGroup(String groupSecurityName, int limit)
			throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException {
		// Unlike getUsers, the group name is not stripped, so the caller must pass the bare
		// GroupName. getGroupId runs before the try, so an unknown group propagates as
		// EntryNotFoundException.
		logger.log(Level.FINEST, "ObjectServerRepository: entering groupSecurityName(String)");
		Result result = new Result();
		List<String> usrsForGroup = new ArrayList<String>();
		if (dataSource != null) {	
			String groupId = getGroupId(groupSecurityName);
			if (groupId != null) {

				try {
					ResultSet rs; 

					String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_MEMBERS_TABLE
							+ " where GroupID=?" + ";";
					logger.log(Level.FINEST, "ObjectServerRepository: " + query);

					rs = executeQuery(query, Integer.valueOf(groupId.trim()));      
					int count = 0;
					// The limit works as in getGroups: with limit 1, the second member is added,
					// then removed, and hasMore is set.
					int newLimit = limit + 1;

					// The result set and its statement are closed even when a row fails to resolve.
					try {
						while(rs.next()) {					
							String userId = getString(rs, "UserID");
							// Each membership row triggers one getUserName query on the shared
							// connection while this result set is still open.
							String userName = getUserName(userId).trim();
							usrsForGroup.add(userName);
							if (limit != 0) {
								++count;

								if (count == newLimit) {
									usrsForGroup.remove(userName);
									result.setHasMore();
									break;
								}
							}
						}
					} finally {
						close(rs.getStatement());
						close(rs);
					}
				}
				catch (Exception e) {
					// The same classification as getGroupsForUser: an existing group keeps the
					// original failure, and a missing one becomes EntryNotFoundException.
					if (isValidGroup(groupSecurityName)) {
						throw new CustomRegistryException(e.getMessage(), e);
					} else {
						throw new EntryNotFoundException("Invalid group name: " + groupSecurityName);
					}
				}
			}
		}
		result.setList(usrsForGroup);
		logger.log(Level.FINEST, "ObjectServerRepository: exiting groupSecurityName(String) result::" + Arrays.toString(usrsForGroup.toArray()));
		return result;
	}

	/**
	 * Returns true when at least one groups row has this exact GroupName. A null dataSource yields
	 * false, and a query failure yields CustomRegistryException.
	 */
	public boolean isValidGroup(String groupSecurityName)
			throws CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering isValidGroup(String)");
		boolean isValid = false;
		if (dataSource != null) {
			try {
				ResultSet rs;

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_GROUPS_TABLE 
						+ " where GroupName=?" + ";";
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, groupSecurityName);   

				while (rs.next()) {
					isValid = true;						
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting isValidGroup(String) isValid::" + isValid);
		return isValid;
	}

	/**
	 * Returns true when at least one users row has this exact UserName. A null dataSource yields
	 * false, and a query failure yields CustomRegistryException.
	 */
	public boolean isValidUser(String userSecurityName)
			throws CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering isValidUser(String)");
		boolean isValid = false;
		if (dataSource != null) {
			try {
				ResultSet rs;

				String query = "select * from " + NETCOOL_OBJECT_SERVER_DATABASE + "." + NETCOOL_OBJECT_SERVER_USERS_TABLE 
						+ " where UserName=?" + ";";
				logger.log(Level.FINEST, "ObjectServerRepository: " + query);

				rs = executeQuery(query, userSecurityName);   

				while (rs.next()) {
					isValid = true;						
				}
				close(rs.getStatement());
				close(rs);
			}
			catch (Exception e) {
				throw new CustomRegistryException(e.getMessage(), e);
			}
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting isValidUser(String) isValid::" + isValid);
		return isValid;
	}

	/**
	 * Maps a certificate chain to a user by taking the subject DN string of the first certificate,
	 * which must equal a UserName exactly. An empty array throws ArrayIndexOutOfBoundsException
	 * before the try.
	 */
	public String mapCertificate(X509Certificate[] cert)
			throws CertificateMapNotSupportedException, CertificateMapFailedException, CustomRegistryException, RemoteException {
		logger.log(Level.FINEST, "ObjectServerRepository: entering mapCertificate(X509Certificate[])");
		String name = null; 
		X509Certificate certificate = cert[0];

		try {
			name = certificate.getSubjectDN().getName();
		}
		catch(Exception ex) {
			throw new CertificateMapNotSupportedException(ex.getMessage(), ex);
		}

		if (!isValidUser(name)) {
			throw new CertificateMapFailedException("Invalid user in certificate: " + name);
		}
		logger.log(Level.FINEST, "ObjectServerRepository: exiting mapCertificate(X509Certificate[]) ret::" + name);
		return name; 
	}

	/**
	 * The close helpers accept null and swallow SQLException, so they can run in finally blocks
	 * and in cleanup paths without masking the original outcome.
	 */
	protected void close(Connection conn) {
		if (null != conn) {
			try {
				conn.close();
			} catch (SQLException sqle) {
				// Failures while closing are ignored.
			}
		}
	}

	protected void close(ResultSet rslt) {
		if (null != rslt) {
			try {
				rslt.close();
			} catch (SQLException sqle) {
			}
		}
	}

	protected void close(Statement stmt) {
		if (null != stmt) {
			try {
				stmt.close();
			} catch (SQLException sqle) {
			}
		}
	}

	/**
	 * Renders the full stack trace into a String so that checkPassword can send it to the logger
	 * instead of standard error.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		e.printStackTrace(printWriter);
		return stringWriter.toString();
	}
}
