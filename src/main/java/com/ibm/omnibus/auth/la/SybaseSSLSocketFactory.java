package com.ibm.omnibus.auth.la;

import com.sybase.jdbcx.SybSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A SSLSocketFactory implementation. This wraps the default SSLSocketFactory
 * and enables the cipher suites passed in via the
 * {@link java.util.Properties Properties} object.
 */
public class SybaseSSLSocketFactory extends SSLSocketFactory implements
		SybSocketFactory {
	/**
	 * Creates a socket and connects it to the specified port on the specified
	 * host.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port.
	 * @return a socket connected to that host over the specified port.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		// Runs before getDefault(), so any system properties set by a subclass are in place when
		// the default factory is obtained.
		setSystemProperties();

		SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(
				host, port);
		setProtocol(s);
		// Forcing the handshake here makes TLS failures show up on connect rather than on the
		// first read or write.
		s.startHandshake();
		return s;
	}

	/**
	 * Creates a socket and connects it to the specified port on the specified
	 * host. Cipher suites may be specified using the Properties passed in.
	 * There should be a property called CIPHER_SUITES_* where * identifies a
	 * cipher suite string. You may have several such property elements. If
	 * there are no CIPHER_SUITES_* properties specified, the default socket
	 * factory's cipher suites are used.
	 * 
	 * @param host
	 *            the host name.
	 * @param port
	 *            the port.
	 * @param props
	 *            additional properties may be passed to this method
	 * @return a socket connected to that host over the specified port.
	 */
	@Override
	public Socket createSocket(String host, int port, Properties props)
			throws IOException, UnknownHostException {
		Vector<String> cipherSuites = new Vector<String>();

		String cipherSuiteVal = null;
		int cipherIndex = 1;

		// Reads CIPHER_SUITES_1, _2, ... and stops at the first missing index, so with _1 and _3
		// set only _1 is used.
		while ((cipherSuiteVal = props.getProperty("CIPHER_SUITES_"
				+ cipherIndex++)) != null) {
			cipherSuites.addElement(cipherSuiteVal);
		}

		// The index is incremented once more on the failed lookup: no suites leaves it at 2, one
		// suite at 3.
		if (cipherIndex <= 2) {
			// No cipher suites supplied by the caller; use the defaults
			return createSocket(host, port);
		}

		// Enable the user supplied cipher suites
		String[] enableThese = new String[cipherSuites.size()];
		cipherSuites.copyInto(enableThese);

		setSystemProperties();

		SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket(
				host, port);
		// Suites are set before the protocols and the handshake so both apply to the negotiation.
		s.setEnabledCipherSuites(enableThese);
		setProtocol(s);
		s.startHandshake();
		return s;
	}

	/**
	 * Hook for subclasses; sets no system properties by default.
	 */
	protected void setSystemProperties() {
	}

	protected void setProtocol(SSLSocket s) {
		String protocol = "SSL_TLSv2";
		// Split on commas so the string can list several protocols.
		String[] enableTheseProtocols = protocol.split(",");
		s.setEnabledProtocols(enableTheseProtocols);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return null;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return null;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress clientAddress,
			int clientPort) {
		return null;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) {
		return null;
	}

	@Override
	public Socket createSocket(InetAddress host, int port,
			InetAddress clientAddress, int clientPort) {
		return null;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) {
		return null;
	}

}
