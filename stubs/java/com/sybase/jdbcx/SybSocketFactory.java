/* Stand-in for the repository server's JDBC driver, which no registry serves: the socket factory interface that the bundle implements. */
package com.sybase.jdbcx;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

public interface SybSocketFactory {
	Socket createSocket(String host, int port, Properties props) throws IOException, UnknownHostException;
}
