package com.ibm.omnibus.auth.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Adds pool eviction and validation settings to GenericDataSource and builds one commons-dbcp pool
 * from them on first use. The setters only take effect if called before that pool is built.
 */
public class ExtendedDataSource extends GenericDataSource{

    protected long minEvictableIdleTimeMillis = GenericObjectPool.DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS; // Keep connections unused for a given time (30 minutes) before evicting
    public long getMinEvictableIdleTimeMillis() {
        return minEvictableIdleTimeMillis;
    }
    public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
        this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
    }
        
    protected int numTestsPerEvictionRun = GenericObjectPool.DEFAULT_NUM_TESTS_PER_EVICTION_RUN; // number of connections to test per clean up cycle
    public int getNumTestsPerEvictionRun() {
        return numTestsPerEvictionRun;
    }
    public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
        this.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }
    
    protected boolean testOnBorrow = false; // Execute the validation query when borrowing a connection
    public boolean isTestOnBorrow() {
        return testOnBorrow;
    }
    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }
    
    protected boolean testOnReturn = false; // Execute the validation query when returning a connection
    public boolean isTestOnReturn() {
        return testOnReturn;
    }
    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }
    
    protected boolean testWhileIdle = false; // Execute the validation query while unused in a pool
    public boolean isTestWhileIdle() {
        return testWhileIdle;
    }
    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }
    
    /**
     * A non-positive value runs no evictor thread in GenericObjectPool. The idle time, tests per
     * run and testWhileIdle settings then have no effect.
     */
    protected long timeBetweenEvictionRunsMillis = GenericObjectPool.DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS; // Do not use a cleaning up daemon
    public long getTimeBetweenEvictionRunsMillis() {
        return timeBetweenEvictionRunsMillis;
    }
    public void setTimeBetweenEvictionRunsMillis(
            long timeBetweenEvictionRunsMillis) {
        this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }
    
    /**
     * Passed straight to GenericObjectPool as its exhausted action: a borrow waits up to maxWait
     * once maxActive connections are out.
     */
    protected byte whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
    public byte getWhenExhaustedAction() {
        return whenExhaustedAction;
    }
    public void setWhenExhaustedAction(byte whenExhaustedAction) {
        this.whenExhaustedAction = whenExhaustedAction;
    }
    
    
    
    /**
     * The pool behind dataSource, kept so that close() can close it.
     */
    private ObjectPool connectionPool;

    @Override
    protected DataSource getDataSource() throws SQLException {
        PoolingDataSource pds;
        synchronized (this) {
            if (null != dataSource) {
                return dataSource;
            }
            
            try {
                // Loading the class lets the driver register with DriverManager before
                // DriverManagerConnectionFactory looks it up.
                if (getDriverClassName() != null) {
                    Class.forName(getDriverClassName());
                }
            } catch (ClassNotFoundException cnfe) {
                throw new SQLException("Registering JDBC driver" + cnfe.getMessage());
            }

            // Create an object pool.
            connectionPool = new GenericObjectPool(null, 
                    this.getMaxActive(),
                    this.getWhenExhaustedAction(),
                    this.getMaxWait(),
                    this.getMaxIdle(),
                    this.isTestOnBorrow(),
                    this.isTestOnReturn(),
                    this.getTimeBetweenEvictionRunsMillis(),
                    this.getNumTestsPerEvictionRun(),
                    this.getMinEvictableIdleTimeMillis(),
                    this.isTestWhileIdle()); 
                
      // Create a connection factory object that the pool can use to create connections.            
      if (this.getUsername() != null)
          connectionProperties.put("user", this.getUsername());
      else
          getLogWriter().println("DataSource configured without a 'username'");

      if (this.getPassword() != null)
          connectionProperties.put("password", this.getPassword());
      else
          getLogWriter().println("DataSource configured without a 'password'");
 
      // connectionProperties is changed in place. A null username or password leaves whatever
      // value an earlier build put there.
      ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(this.getUrl(), connectionProperties);

      // Create the PoolableConnectionFactory. It registers itself as a factory.
      try
        {
        // The result is discarded on purpose: the constructor sets itself as connectionPool's
        // factory. Without this call the pool has no factory.
        new PoolableConnectionFactory(connectionFactory, connectionPool, null, 
                this.getValidationQuery(), 
                this.getDefaultReadOnly(), 
                this.getDefaultAutoCommit()); 
        }
        catch (Exception e) 
          {
            throw new SQLException("Error creating PoolableConnectionFactory "+e.getMessage());
          }
        pds = new PoolingDataSource(connectionPool);
        this.dataSource = pds;
        return dataSource;
     }
    } 
    
    @Override
    public synchronized void close() throws SQLException {
        // The pool is closed, and with it its idle connections, before the cached reference is
        // dropped, so the next getDataSource builds a new pool.
        if (null != connectionPool) {
            try {
                connectionPool.close();
            } catch (Exception e) {
                throw new SQLException("Error closing the connection pool " + e.getMessage());
            }
            connectionPool = null;
        }
        dataSource = null;
    }

}
