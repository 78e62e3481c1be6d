/*
 * Exposes a DataSourceSelector as a single DataSource. Every call asks the selector for its
 * current source and delegates to it, so successive calls may reach different servers after a
 * fail-over or fail-back. close() closes the selector.
 */
package com.ibm.omnibus.auth.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class FaultTolerantDataSource implements DataSource, Closeable {

    private DataSourceSelector selector;    
    public FaultTolerantDataSource(DataSourceSelector selector) {
        this.selector = selector;
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        // With FailBackDataSourceSelector, the selector has already opened and closed a probe
        // connection before this one is opened.
        return selector.getDataSource().getConnection();
    }

    @Override
    public Connection getConnection(String username, String password)
            throws SQLException {
        return selector.getDataSource().getConnection(username, password);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return selector.getDataSource().getLogWriter();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return selector.getDataSource().getLoginTimeout();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        // The writer reaches only the source selected at this moment; a source chosen after a
        // later switch does not get it.
        selector.getDataSource().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        selector.getDataSource().setLoginTimeout(seconds);
    }

    @Override
    public void close() throws SQLException {
        selector.close();
    }
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
}
