/* Stand-in for the application server's security API, which cannot be had here: only the members that the registry and the host example call. */
package com.ibm.websphere.security;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The registry calls that the application server makes on a custom user registry.
 */
public interface UserRegistry {
	/**
	 * This stub declares no initialize(Properties) or createCredential(String), which the
	 * application server's UserRegistry declares, so a class implementing it here builds without
	 * them.
	 */
	String checkPassword(String userSecurityName, String password)
			throws PasswordCheckFailedException, CustomRegistryException, RemoteException;

	String mapCertificate(X509Certificate[] cert) throws CertificateMapNotSupportedException,
			CertificateMapFailedException, CustomRegistryException, RemoteException;

	String getRealm() throws CustomRegistryException, RemoteException;

	Result getUsers(String pattern, int limit) throws CustomRegistryException, RemoteException;

	String getUserDisplayName(String userSecurityName)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	String getUniqueUserId(String userSecurityName)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	String getUserSecurityName(String uniqueUserId)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	boolean isValidUser(String userSecurityName) throws CustomRegistryException, RemoteException;

	Result getGroups(String pattern, int limit) throws CustomRegistryException, RemoteException;

	String getGroupDisplayName(String groupSecurityName)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	String getUniqueGroupId(String groupSecurityName)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	List<String> getUniqueGroupIds(String uniqueUserId)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	String getGroupSecurityName(String uniqueGroupId)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	boolean isValidGroup(String groupSecurityName) throws CustomRegistryException, RemoteException;

	List<String> getGroupsForUser(String userSecurityName)
			throws EntryNotFoundException, CustomRegistryException, RemoteException;

	Result getUsersForGroup(String groupSecurityName, int limit)
			throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException;
}
