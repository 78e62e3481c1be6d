/*
 * Holds JDBC pool settings as plain fields filled through setters, and forwards connection and
 * login-timeout calls to whatever data source the subclass's getDataSource() returns, asking for
 * it again on every such call. The log writer is the exception: it lives in this object, starts as
 * an autoflushing writer on standard output, and setLogWriter replaces it here without reaching a
 * built source. Getters and setters only store and return the fields and do no checking.
 */
package com.ibm.omnibus.auth.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Holds the connection settings that DataSourceBuilder sets, and answers the DataSource calls
 * through the data source that a subclass builds in getDataSource().
 */
public abstract class GenericDataSource implements Closeable {

    protected boolean defaultAutoCommit;
    protected boolean defaultReadOnly;
    protected String driverClassName;
    protected int maxActive;
    protected int maxIdle;
    protected long maxWait;
    protected String username;
    protected String password;
    protected String url;
    protected String validationQuery;
    /**
     * Starts empty and is filled through addConnectionProperty.
     */
    protected Properties connectionProperties = new Properties();
    /**
     * Kept here, not asked of the built data source: ExtendedDataSource writes to it while it builds.
     */
    protected PrintWriter logWriter = new PrintWriter(System.out, true);
    /**
     * Left for subclasses that keep the data source they build.
     */
    protected DataSource dataSource;

    /**
     * Called by each forwarding method on every call, so whether callers share one pool or get a
     * fresh source is up to the subclass; a failure to build surfaces as the SQLException of that
     * call.
     */
    protected abstract DataSource getDataSource() throws SQLException;

    public Connection getConnection() throws SQLException {
        return getDataSource().getConnection();
    }

    /**
     * The given credentials go to the built source for this one connection; the stored username
     * and password fields are not read here.
     */
    public Connection getConnection(String username, String password) throws SQLException {
        return getDataSource().getConnection(username, password);
    }

    /**
     * Answered from the field and never from the built data source, so it needs no getDataSource()
     * call.
     */
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    /**
     * Replaces only the writer kept here; a data source already built is not told. Null is stored
     * as given.
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    public int getLoginTimeout() throws SQLException {
        return getDataSource().getLoginTimeout();
    }

    /**
     * Unlike the log writer, the timeout is kept only in the built source, so it does not carry
     * over if getDataSource() later returns another instance.
     */
    public void setLoginTimeout(int seconds) throws SQLException {
        getDataSource().setLoginTimeout(seconds);
    }

    /**
     * Uses Hashtable.put, so a name given twice keeps the later value, and a null name or value
     * throws NullPointerException.
     */
    public void addConnectionProperty(String name, String value) {
        connectionProperties.put(name, value);
    }

    public boolean getDefaultAutoCommit() {
        return defaultAutoCommit;
    }
    public void setDefaultAutoCommit(boolean defaultAutoCommit) {
        this.defaultAutoCommit = defaultAutoCommit;
    }

    public boolean getDefaultReadOnly() {
        return defaultReadOnly;
    }
    public void setDefaultReadOnly(boolean defaultReadOnly) {
        this.defaultReadOnly = defaultReadOnly;
    }

    public String getDriverClassName() {
        return driverClassName;
    }
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public int getMaxActive() {
        return maxActive;
    }
    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getMaxIdle() {
        return maxIdle;
    }
    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public long getMaxWait() {
        return maxWait;
    }
    public void setMaxWait(long maxWait) {
        this.maxWait = maxWait;
    }

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getValidationQuery() {
        return validationQuery;
    }
    public void setValidationQuery(String validationQuery) {
        this.validationQuery = validationQuery;
    }
}
