/*
 * Stand-in for the repository server's JDBC driver, which no registry serves. It accepts
 * jdbc:sybase:Tds:HOST:PORT and hands on to H2's driver at jdbc:h2:tcp://HOST:PORT/security, the
 * database that stubs.RepositoryServer serves, with the given properties, so H2 checks the user and
 * password. SYBSOCKET_FACTORY is not used.
 */
package com.sybase.jdbc3.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SybDriver implements Driver {
	private static final String URL_PREFIX = "jdbc:sybase:Tds:";

	static {
		try {
			DriverManager.registerDriver(new SybDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String h2Url = "jdbc:h2:tcp://" + url.substring(URL_PREFIX.length()) + "/security";
		return org.h2.Driver.load().connect(h2Url, info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
