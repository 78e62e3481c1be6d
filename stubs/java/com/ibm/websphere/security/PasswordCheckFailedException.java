/* Stand-in for the application server's security API, which cannot be had here: only the members that the registry and the host example call. */
package com.ibm.websphere.security;

public class PasswordCheckFailedException extends Exception {
	public PasswordCheckFailedException(String message) {
		super(message);
	}
}
