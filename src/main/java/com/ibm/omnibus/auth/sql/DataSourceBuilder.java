/*
 * Collects connection and pool settings through chainable setters, each returning the builder, and
 * turns them into a DataSource for a given URL. build creates a new instance of the
 * ExtendedDataSource class passed to the constructor, copies the stored settings into it through
 * its setters, and adds any parsed connection properties. It then wraps the instance in a local
 * class that exposes only the DataSource and Closeable operations. Each build call yields a
 * separate data source, so one builder can produce several for different URLs, and setter calls
 * made after a build do not affect data sources already built.
 */
package com.ibm.omnibus.auth.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public class DataSourceBuilder {

	/**
	 * Class instantiated reflectively by build; it needs a no-argument constructor that
	 * newInstance can call.
	 */
	private Class<? extends ExtendedDataSource> clazz;
	private boolean defaultAutoCommit;
	/**
	 * Boxed so that "never set" can be told apart from false; getDefaultReadOnly turns null into
	 * false.
	 */
	private Boolean defaultReadOnly;
	private int defaultTransactionIsolation;
	private String defaultCatalog;
	private String driverClassName;
	private int maxActive;
	private int maxIdle;
	private int minIdle;
	private int initialSize;
	private long maxWait;
	private boolean poolPreparedStatements;
	private int maxOpenPreparedStatements;
	private boolean testOnBorrow;
	private boolean testOnReturn;
	private long timeBetweenEvictionRunsMillis;
	private int numTestsPerEvictionRun;
	private long minEvictableIdleTimeMillis;
	private boolean testWhileIdle;
	private String password;
	private String username;
	private String validationQuery;
	private boolean accessToUnderlyingConnectionAllowed;
	/**
	 * Raw text, parsed only at build time by SqlUtils.parseConnectionProperties; null means no
	 * extra properties.
	 */
	private String connectionProperties;

	/**
	 * Defaults: auto-commit on, test on borrow, -1 for isolation, and commons-pool's defaults for
	 * the pool: 8 active and 8 idle connections, no limit on max wait and open statements, no
	 * eviction runs, 3 tests per run and 30 minutes of idle time before eviction.
	 */
	public DataSourceBuilder(Class<? extends ExtendedDataSource> clazz) {
		this.clazz = clazz;
		defaultAutoCommit = true;
		defaultTransactionIsolation = -1;
		maxActive = GenericObjectPool.DEFAULT_MAX_ACTIVE;
		maxIdle = GenericObjectPool.DEFAULT_MAX_IDLE;
		maxWait = GenericObjectPool.DEFAULT_MAX_WAIT;
		maxOpenPreparedStatements = GenericKeyedObjectPool.DEFAULT_MAX_TOTAL;
		testOnBorrow = true;
		timeBetweenEvictionRunsMillis = GenericObjectPool.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS;
		numTestsPerEvictionRun = GenericObjectPool.DEFAULT_NUM_TESTS_PER_EVICTION_RUN;
		minEvictableIdleTimeMillis = GenericObjectPool.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS;
	}

	protected String getConnectionProperties() {
		return connectionProperties;
	}

	protected boolean getDefaultAutoCommit() {
		return defaultAutoCommit;
	}

	public DataSourceBuilder defaultAutoCommit(boolean defaultAutoCommit) {
		this.defaultAutoCommit = defaultAutoCommit;
		return this;
	}

	/**
	 * Returns false both when defaultReadOnly was never called and when it was called with false.
	 */
	protected boolean getDefaultReadOnly() {
		if (defaultReadOnly != null) {
			return defaultReadOnly.booleanValue();
		} else {
			return false;
		}
	}

	public DataSourceBuilder defaultReadOnly(boolean defaultReadOnly) {
		this.defaultReadOnly = Boolean.valueOf(defaultReadOnly);
		return this;
	}

	protected int getDefaultTransactionIsolation() {
		return defaultTransactionIsolation;
	}

	public DataSourceBuilder defaultTransactionIsolation(
			int defaultTransactionIsolation) {
		this.defaultTransactionIsolation = defaultTransactionIsolation;
		return this;
	}

	protected String getDefaultCatalog() {
		return defaultCatalog;
	}

	/**
	 * Null, empty and whitespace-only names are stored as null; a non-blank value such as " main "
	 * is kept untrimmed, spaces included.
	 */
	public DataSourceBuilder defaultCatalog(String defaultCatalog) {
		if (defaultCatalog != null && defaultCatalog.trim().length() > 0) {
			this.defaultCatalog = defaultCatalog;
		} else {
			this.defaultCatalog = null;
		}
		return this;
	}

	protected String getDriverClassName() {
		return driverClassName;
	}

	/**
	 * Same blank-to-null rule as defaultCatalog, so setDriverClassName in build receives either
	 * null or the value exactly as given.
	 */
	public DataSourceBuilder driverClassName(String driverClassName) {
		if (driverClassName != null && driverClassName.trim().length() > 0) {
			this.driverClassName = driverClassName;
		} else {
			this.driverClassName = null;
		}
		return this;
	}

	protected int getMaxActive() {
		return maxActive;
	}

	public DataSourceBuilder maxActive(int maxActive) {
		this.maxActive = maxActive;
		return this;
	}

	protected int getMaxIdle() {
		return maxIdle;
	}

	public DataSourceBuilder maxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
		return this;
	}

	protected int getMinIdle() {
		return minIdle;
	}

	public DataSourceBuilder minIdle(int minIdle) {
		this.minIdle = minIdle;
		return this;
	}

	protected int getInitialSize() {
		return initialSize;
	}

	public DataSourceBuilder initialSize(int initialSize) {
		this.initialSize = initialSize;
		return this;
	}

	protected long getMaxWait() {
		return maxWait;
	}

	public DataSourceBuilder maxWait(long maxWait) {
		this.maxWait = maxWait;
		return this;
	}

	protected boolean isPoolPreparedStatements() {
		return poolPreparedStatements;
	}

	public DataSourceBuilder poolPreparedStatements(boolean poolingStatements) {
		this.poolPreparedStatements = poolingStatements;
		return this;
	}

	protected int getMaxOpenPreparedStatements() {
		return maxOpenPreparedStatements;
	}

	public DataSourceBuilder maxOpenPreparedStatements(int maxOpenStatements) {
		this.maxOpenPreparedStatements = maxOpenStatements;
		return this;
	}

	protected boolean getTestOnBorrow() {
		return testOnBorrow;
	}

	public DataSourceBuilder testOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
		return this;
	}

	protected boolean getTestOnReturn() {
		return testOnReturn;
	}

	public DataSourceBuilder testOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
		return this;
	}

	protected long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public DataSourceBuilder timeBetweenEvictionRunsMillis(
			long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
		return this;
	}

	protected int getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public DataSourceBuilder numTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
		return this;
	}

	protected long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public DataSourceBuilder minEvictableIdleTimeMillis(
			long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
		return this;
	}

	protected boolean getTestWhileIdle() {
		return testWhileIdle;
	}

	public DataSourceBuilder testWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
		return this;
	}

	protected String getPassword() {
		return password;
	}

	public DataSourceBuilder password(String password) {
		this.password = password;
		return this;
	}

	protected String getUsername() {
		return username;
	}

	public DataSourceBuilder username(String username) {
		this.username = username;
		return this;
	}

	protected String getValidationQuery() {
		return validationQuery;
	}

	/**
	 * Blank queries become null; for example "   " is stored and later passed to
	 * setValidationQuery as null, not as a string of spaces.
	 */
	public DataSourceBuilder validationQuery(String validationQuery) {
		if (validationQuery != null && validationQuery.trim().length() > 0) {
			this.validationQuery = validationQuery;
		} else {
			this.validationQuery = null;
		}
		return this;
	}

	protected boolean isAccessToUnderlyingConnectionAllowed() {
		return accessToUnderlyingConnectionAllowed;
	}

	public DataSourceBuilder accessToUnderlyingConnectionAllowed(boolean allow) {
		this.accessToUnderlyingConnectionAllowed = allow;
		return this;
	}

	/**
	 * Unlike the catalog, driver and validation setters, this stores the value untouched, so an
	 * empty string is non-null and build still hands it to the parser.
	 */
	public DataSourceBuilder connectionProperties(String connectionProperties) {
		this.connectionProperties = connectionProperties;
		return this;
	}

	/**
	 * The url is not checked here; it goes straight to setUrl along with the stored settings.
	 */
	public DataSource build(String url) {
		ExtendedDataSource dataSource = null;
		try {
			// Any failure to instantiate, such as a missing no-argument constructor, is rethrown
			// unchecked with the original exception as cause.
			dataSource = clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		dataSource.setDefaultAutoCommit(getDefaultAutoCommit());
		dataSource.setDefaultReadOnly(getDefaultReadOnly());
		dataSource.setDriverClassName(getDriverClassName());
		dataSource.setMaxActive(getMaxActive());
		dataSource.setMaxIdle(getMaxIdle());
		dataSource.setMaxWait(getMaxWait());
		dataSource.setMinEvictableIdleTimeMillis(getMinEvictableIdleTimeMillis());
		dataSource.setNumTestsPerEvictionRun(getNumTestsPerEvictionRun());
		dataSource.setPassword(getPassword());
		dataSource.setTestOnBorrow(getTestOnBorrow());
		dataSource.setTestOnReturn(getTestOnReturn());
		dataSource.setTestWhileIdle(getTestWhileIdle());
		dataSource.setTimeBetweenEvictionRunsMillis(getTimeBetweenEvictionRunsMillis());
		dataSource.setUrl(url);
		dataSource.setUsername(getUsername());
		dataSource.setValidationQuery(getValidationQuery());

		// Each parsed entry is added with key and value converted by String.valueOf, so a null key
		// or value would arrive as the text "null".
		if (getConnectionProperties() != null) {
			for (Map.Entry<Object, Object> entry : SqlUtils.parseConnectionProperties(getConnectionProperties()).entrySet()) {
				dataSource.addConnectionProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		}

		// Delegating wrapper: callers see only DataSource and Closeable, so the pool setters of
		// ExtendedDataSource stay out of reach, and close forwards to the wrapped data source's
		// close.
		class LocalCloseableDataSource implements DataSource, Closeable {

			private ExtendedDataSource dataSource;

			LocalCloseableDataSource(ExtendedDataSource dataSource) {
				this.dataSource = dataSource;
			}

			public Connection getConnection() throws SQLException {
				return dataSource.getConnection();
			}

			public Connection getConnection(String username, String password) throws SQLException {
				return dataSource.getConnection(username, password);
			}

			public PrintWriter getLogWriter() throws SQLException {
				return dataSource.getLogWriter();
			}

			public int getLoginTimeout() throws SQLException {
				return dataSource.getLoginTimeout();
			}

			public void setLogWriter(PrintWriter out) throws SQLException {
				dataSource.setLogWriter(out);
			}

			public void setLoginTimeout(int seconds) throws SQLException {
				dataSource.setLoginTimeout(seconds);
			}

			public void close() throws SQLException {
				dataSource.close();
			}

			public Logger getParentLogger() throws SQLFeatureNotSupportedException {
				return null;
			}

			/**
			 * isWrapperFor always answers false and unwrap returns null, so callers cannot reach
			 * the wrapped ExtendedDataSource through the JDBC wrapper methods.
			 */
			public boolean isWrapperFor(Class<?> arg0) throws SQLException {
				return false;
			}

			public <T> T unwrap(Class<T> arg0) throws SQLException {
				return null;
			}
		}

		return new LocalCloseableDataSource(dataSource);
	}

}
