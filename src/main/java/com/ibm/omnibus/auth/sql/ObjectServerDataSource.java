/*
 * Supplies, on each getDataSource call, a new BasicDataSource subclass whose pool is built from
 * the enclosing data source's settings rather than its own. getConnection with a user and password
 * bypasses the pool and opens a direct DriverManager connection. createDataSource builds the pool
 * once: it loads and looks up the driver and configures a GenericObjectPool. It wraps the driver
 * in a PoolableConnectionFactory that also calls DelegatingConnection's protected activate and
 * passivate through reflection, checks that factory with one throwaway connection, and then
 * preloads initialSize connections.
 */
package com.ibm.omnibus.auth.sql;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.DriverConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.dbcp.SQLNestedException;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Keeps the pool settings of ExtendedDataSource and replaces only getDataSource.
 */
public class ObjectServerDataSource extends ExtendedDataSource {
	// Declare a logger object
    private static final Logger logger = Logger.getLogger(ObjectServerDataSource.class.getName());
	
    @Override
    protected DataSource getDataSource() throws SQLException {
        // A new instance, with its own empty pool, is returned on each call: a caller that keeps
        // it uses one pool, and a caller that asks again gets another.
        return new BasicDataSource() {
            // Opens an unpooled connection for the given credentials, so this overload never
            // borrows from or returns to the pool. Properties rejects null values, so a null
            // username or password makes put throw NullPointerException.
            @Override
            public Connection getConnection(String username, String password) throws SQLException {
            	logger.log(Level.FINEST, "ObjectServerDataSource: entering getConection(String, String)");
                // Load the JDBC driver class first so that a missing driver is
                // reported as a driver loading failure.
                if (ObjectServerDataSource.this.driverClassName != null){
                    try { 
                        Class.forName(ObjectServerDataSource.this.driverClassName); 
                    } catch (Throwable t) {
                        // The driver is loaded here as well because this path does not go through
                        // createDataSource.
                        String message = "Cannot load JDBC driver class '" + ObjectServerDataSource.this.driverClassName + "'";
                        logger.log(Level.WARNING, message);
                        throw new SQLNestedException(message, t);
                    }
                }
                // Cloned so that the per-call user and password do not overwrite the shared
                // properties that createDataSource gives to the pool's factory.
                Properties props = (Properties) ObjectServerDataSource.this.connectionProperties.clone();
                props.put("user", username);
                props.put("password", password); 
                logger.log(Level.FINEST, "ObjectServerDataSource: exiting getConection(String, String)");
                return(DriverManager.getConnection(ObjectServerDataSource.this.getUrl(), props));
            } 
     
            // Builds the pool from the enclosing data source's settings.
            @SuppressWarnings("unchecked")
            @Override
            protected synchronized DataSource createDataSource() throws SQLException {
            	// Synchronized on the BasicDataSource, so concurrent first calls build one pool.
            	// In this method, dataSource and connectionPool are the BasicDataSource's
            	// inherited fields, not the enclosing instance's.
            	logger.log(Level.FINEST, "ObjectServerDataSource: entering createDataSource()");
            	
                // Return the pool if we have already created it
                if (dataSource != null) {
                	logger.log(Level.FINEST, "ObjectServerDataSource: exiting createDataSource()");
                    return (dataSource);
                }
         
                // Load the JDBC driver class
                if (ObjectServerDataSource.this.driverClassName != null) {
                    try { 
                        // Loading the class lets a driver that registers itself with DriverManager
                        // on load be found by getDriver below.
                        Class.forName(ObjectServerDataSource.this.driverClassName); 
                    } catch (Throwable t) {
                        String message = "Cannot load JDBC driver class \\'" + ObjectServerDataSource.this.driverClassName + "\\'";
                        logger.log(Level.WARNING, message);
                        throw new SQLNestedException(message, t);
                    } 
                }
        
                // Create a JDBC driver instance
                Driver driver = null;
                try {
                    // getDriver throws when no registered driver accepts the URL; that and any
                    // other failure become an SQLNestedException.
                    driver = DriverManager.getDriver(ObjectServerDataSource.this.url);
                } catch (Throwable t) {
                    String message = "Cannot create JDBC driver of class \\'"
                        + (ObjectServerDataSource.this.driverClassName != null ? ObjectServerDataSource.this.driverClassName : "")
                        + "\\' for connect URL \\'" + ObjectServerDataSource.this.url + "\\'";
                    logger.log(Level.WARNING, message);
                    throw new SQLNestedException(message, t);
                } 
         
                // Can't test without a validationQuery
                if (ObjectServerDataSource.this.validationQuery == null) {
                    // This changes the enclosing instance's flags, so they also stay false for any
                    // later pool.
                    ObjectServerDataSource.this.testOnBorrow = false;
                    ObjectServerDataSource.this.testOnReturn = false;
                    ObjectServerDataSource.this.testWhileIdle = false;
                }
         
                // Create an object pool to contain our active connections 
                connectionPool = new GenericObjectPool();
                // Settings come from the enclosing ObjectServerDataSource; values set on this
                // BasicDataSource itself are not used for the pool.
                connectionPool.setMaxActive(ObjectServerDataSource.this.maxActive);
                connectionPool.setMaxIdle(ObjectServerDataSource.this.maxIdle);
                connectionPool.setMaxWait(ObjectServerDataSource.this.maxWait);
                connectionPool.setTestOnBorrow(ObjectServerDataSource.this.testOnBorrow);
                connectionPool.setTestOnReturn(ObjectServerDataSource.this.testOnReturn);
                connectionPool.setTimeBetweenEvictionRunsMillis(ObjectServerDataSource.this.timeBetweenEvictionRunsMillis);
                connectionPool.setNumTestsPerEvictionRun(ObjectServerDataSource.this.numTestsPerEvictionRun);
                connectionPool.setMinEvictableIdleTimeMillis(ObjectServerDataSource.this.minEvictableIdleTimeMillis);
                connectionPool.setTestWhileIdle(ObjectServerDataSource.this.testWhileIdle);
         
                if (ObjectServerDataSource.this.username != null) {
                    // The credentials go into the enclosing connectionProperties, which the
                    // DriverConnectionFactory below uses for every pooled connection.
                    ObjectServerDataSource.this.connectionProperties.put("user", ObjectServerDataSource.this.username);
                } else {
                    logger.log(Level.WARNING, "DataSource configured without a \\'username\\'"); 
                }
         
                if (ObjectServerDataSource.this.password != null) {
                    ObjectServerDataSource.this.connectionProperties.put("password", ObjectServerDataSource.this.password);
                } else {
                    logger.log(Level.WARNING, "DataSource configured without a \\'password\\'"); 
                }
         
                // Create a connection factory from the driver
                
                DriverConnectionFactory driverConnectionFactory = new DriverConnectionFactory(driver, ObjectServerDataSource.this.url, ObjectServerDataSource.this.connectionProperties);
                
                // Constructed with no statement pool, read-only off and auto-commit on. The
                // constructor registers the factory with connectionPool, so the pool creates and
                // recycles connections through it.
                PoolableConnectionFactory connectionFactory = null;
                try {
                    // Override activateObject and passivateObject so that
                    // DelegatingConnection's activate and passivate are called
                    // through reflection
                    connectionFactory = new PoolableConnectionFactory(
                            driverConnectionFactory, 
                            connectionPool,  
                            null, ObjectServerDataSource.this.validationQuery, 
                            false, true)
                    {
                        // The lookup result is cached after first use. compareAndSet keeps the
                        // first Method stored if two threads race. super.activateObject restores
                        // the default auto-commit and read-only state first.
                        private final AtomicReference<Method> activateRef = new AtomicReference<Method>();
                    	// Runs the base activation first, then makes the reflective call only for
                    	// DelegatingConnection instances; other objects get only the base
                    	// activation.
                    	@Override
                        public void activateObject(Object obj) throws Exception {
                    		logger.log(Level.FINEST, "ObjectServerDataSource: PoolableConnectionFactory: entering activateObject(Object)");
                    		super.activateObject(obj);
                	    	if(obj instanceof DelegatingConnection) {
                    	    	// Example: the first activation finds no cached Method, scans
                    	    	// DelegatingConnection's declared methods for the name activate,
                    	    	// caches it and calls it; later activations skip the scan.
                    	    	Method method = activateRef.get();
                	    		if(null == method) {
                    	    		// DelegatingConnection has a protected method
                	    			// Named activate, for which we need an accessible method.
                    	    		Method[] methods = DelegatingConnection.class.getDeclaredMethods();
                	    			for(Method m : methods) {
                    	    			if("activate".equals(m.getName())) {
                    	    				// If we don't have a method set yet, then set it.
                    	    				activateRef.compareAndSet(null, m);
                    	    				method = m;
                	    					break;
                    	    			}
                    	    		}
                	    			// We didn't find the method, don't know how to continue
                    	    		if(null == method) return;
                	    		}
                	    		// Needed because activate is protected in another class; without
                	    		// it, invoke throws IllegalAccessException.
                	    		method.setAccessible(true);
                	    		// Any exception from activate reaches the caller of activateObject
                	    		// wrapped in InvocationTargetException.
                	    		method.invoke(obj, (Object[])null);
                	    	}
                	    	logger.log(Level.FINEST, "ObjectServerDataSource: PoolableConnectionFactory: exiting activateObject(Object)");
                	    }
                    	
                    	// Same pattern as activateRef. super.passivateObject first rolls back
                    	// uncommitted work and clears warnings, while the connection is still open.
                    	private final AtomicReference<Method> passivateRef = new AtomicReference<Method>();
                    	// Base passivation runs first; the reflective passivate call is made only
                    	// for DelegatingConnection instances.
                    	@Override
                        public void passivateObject(Object obj) throws Exception {
                    		logger.log(Level.FINEST, "ObjectServerDataSource: PoolableConnectionFactory: entering passivateObject(Object)");
                    		super.passivateObject(obj);
                	    	if(obj instanceof DelegatingConnection) {
                    	    	// Uses its own cache, so the activate and passivate lookups never
                    	    	// share a Method.
                    	    	Method method = passivateRef.get();
                	    		if(null == method) {
                    	    		// DelegatingConnection has a protected method
                	    			// Named passivate, for which we need an accessible method.
                    	    		Method[] methods = DelegatingConnection.class.getDeclaredMethods();
                	    			for(Method m : methods) {
                    	    			if("passivate".equals(m.getName())) {
                    	    				// If we don't have a method set yet, then set it.
                    	    				passivateRef.compareAndSet(null, m);
                    	    				method = m;
                	    					break;
                    	    			}
                    	    		}
                	    			// We didn't find the method, don't know how to continue
                    	    		if(null == method) return;
                	    		}
                	    		method.setAccessible(true);
                	    		method.invoke(obj, (Object[])null);
                	    	}
                	    	logger.log(Level.FINEST, "ObjectServerDataSource: PoolableConnectionFactory: exiting passivateObject(Object)");
                	    }
                    };
                    
                    // Check that a connection can be created with the factory
                    validateConnectionFactory(connectionFactory);
                    
                } catch (RuntimeException e) { 
                    // Runtime failures pass through unchanged; any checked exception, including
                    // one from validateConnectionFactory, is wrapped with its message.
                    throw e; 
                } catch (Exception e) {
                    throw new SQLNestedException("Cannot create PoolableConnectionFactory (" + e.getMessage() + ")", e);
                }
                
                // Create the pooling data source to manage connections
                dataSource = new PoolingDataSource(connectionPool);
                ((PoolingDataSource)dataSource).setAccessToUnderlyingConnectionAllowed(isAccessToUnderlyingConnectionAllowed());
                // Here dataSource is the PoolingDataSource just built, which gets this
                // BasicDataSource's log writer.
                dataSource.setLogWriter(logWriter);
         
                // Pre-load the connection pool to the requested initial size
                try {
                    // With initialSize 3, the pool gets three connections created through the
                    // factory before the first borrow; with 0 it preloads none.
                    for (int i = 0; i < initialSize; i++) {
                        connectionPool.addObject();
                    }
                } catch (Exception e) {
                    // A failed preload ends the call, but dataSource and connectionPool are
                    // already set, so a later call returns the existing pool without preloading
                    // again.
                    throw new SQLNestedException("Error preloading the connection pool", e);
                }
                logger.log(Level.FINEST, "ObjectServerDataSource: exiting createDataSource()");
                return dataSource;
            }
            
            // Opens one connection through the factory and runs it through activate, validation
            // and passivate as the pool would. It destroys the connection in finally so it never
            // enters the pool; any failure on the way propagates to createDataSource.
            private void validateConnectionFactory(PoolableConnectionFactory connectionFactory) throws Exception {
            	logger.log(Level.FINEST, "ObjectServerDataSource: entering validateConnectionFactory(PoolableConnectionFactory)");
                Connection conn = null;
                try {
                    conn = (Connection) connectionFactory.makeObject();
                    connectionFactory.activateObject(conn);
                    // Throws when the connection is closed or the validation query fails.
                    connectionFactory.validateConnection(conn);
                    connectionFactory.passivateObject(conn);
                } finally {
                    connectionFactory.destroyObject(conn);
                }
                logger.log(Level.FINEST, "ObjectServerDataSource: exiting validateConnectionFactory(PoolableConnectionFactory)");
            }
        };
    }
}
