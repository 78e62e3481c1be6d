/* Stand-in for the application server's security API, which cannot be had here: only the members that the registry and the host example call. */
package com.ibm.websphere.security;

public class CertificateMapNotSupportedException extends Exception {
	public CertificateMapNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
