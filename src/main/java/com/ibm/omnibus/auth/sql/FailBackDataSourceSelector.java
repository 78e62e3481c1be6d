/*
 * Picks which of one or two pooled data sources serves connections, with the first URL as primary
 * and the optional second as backup. getDataSource probes the current choice by opening and
 * closing a connection. On failure, failedDataSource closes that source and clears the choice, so
 * getDataSourceInfo advances to the next one. When the primary fails and a backup exists, a daemon
 * FailBackRunnable polls the primary every 15 seconds; once the primary answers, it switches the
 * selection back and sets the switch flag. dsInfo and dsInfoIndex are guarded by the selector's
 * monitor, which both callers and the fail-back thread take.
 */
package com.ibm.omnibus.auth.sql;

import com.ibm.omnibus.auth.la.ObjectServerRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class FailBackDataSourceSelector implements DataSourceSelector {

    private enum PrimaryStatus {
        DOWN,
        UP
    }
    
    // Number of milliseconds to sleep between attempting to see if primary
    // ObjectServer is back up.
    private static int THREAD_SLEEP_TIME = 15 * 1000; // 15 seconds
    
    /**
     * Set to DOWN when the primary fails and back to UP by the fail-back thread, which loops only
     * while this is not UP.
     */
    private AtomicReference<PrimaryStatus> primaryStatus;
    /**
     * Non-null while a fail-back thread is pending. compareAndSet from null lets only one thread
     * start per primary outage, and the thread clears it on success so a later outage can start
     * another.
     */
    private AtomicReference<FailBackRunnable> failBackRunnable;
    // The last fail-back thread started, interrupted by close()
    private Thread failBackThread;
    private final List<DataSourceInfo> dataSourceInfos;
    /**
     * Index of the next entry to select; it wraps to 0 once it reaches the list size.
     */
    private int dsInfoIndex;
    /**
     * The current selection, or null after a failure so that the next getDataSourceInfo call moves
     * on.
     */
    private DataSourceInfo dsInfo;
    private final boolean hasBackup;
    
    // Set when the primary ObjectServer has been restored; volatile, as callers read it without the lock
    private volatile boolean hasSwitched = false;
    /**
     * Lets the caller clear the flag after reacting to a fail-back; nothing else here sets it back
     * to false.
     */
    public void resetSwitch() {
    	hasSwitched = false;
    }
    public boolean getSwitch() {
    	return hasSwitched;
    }
    private static final Logger logger = Logger.getLogger(FailBackDataSourceSelector.class.getName());
    
    /**
     * Builds one data source per URL in array order, so index 0 is the primary; a null, empty or
     * three-element array throws IllegalArgumentException.
     */
    public FailBackDataSourceSelector(String[] urls, DataSourceBuilder builder) {
    	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering FailBackDataSourceSelector(String[], DataSourceBuilder)");
        if (null == urls || urls.length == 0) {
            throw new IllegalArgumentException("Expected non-empty array of URLs");
        }
        
        if (urls.length > 2) {
            throw new IllegalArgumentException("Fail back expects no more than 2 URLs");
        }
        
        dataSourceInfos = new ArrayList<DataSourceInfo>();
        for (String url : urls) {
            DataSource ds = builder.build(url);
            dataSourceInfos.add(new DataSourceInfo(ds, url));
        }
        
        hasBackup = dataSourceInfos.size() == 2;
        primaryStatus = new AtomicReference<PrimaryStatus>();
        primaryStatus.set(PrimaryStatus.UP);
        failBackRunnable = new AtomicReference<FailBackRunnable>();
        logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting FailBackDataSourceSelector(String[], DataSourceBuilder)");
    }
    
    
    @Override
    public DataSource getDataSource() throws SQLException {
    	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering getDataSource()");
        // Each entry gets at most one attempt per call. With two URLs and a failing primary, the
        // first pass picks index 0 and advances the index to 1, and the failure clears dsInfo. The
        // second pass then picks the backup; if that fails too, the loop ends and the exception
        // below is thrown.
        for (int i = 0; i < dataSourceInfos.size(); i++) {
            DataSourceInfo dsInfo = getDataSourceInfo();
            Connection conn = null;
            try {
                // The connection is only a probe and is closed in finally; the caller gets the
                // DataSource, not this connection.
                conn = dsInfo.ds.getConnection();
                logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting getDataSource()");
                return dsInfo.ds;
            } catch (Exception e) {
            	logger.log(Level.FINER, ObjectServerRepository.getStackTrace(e));
                failedDataSource(dsInfo);
            } finally {
                if (null != conn) {
                    try {
                        conn.close();
                    } catch (SQLException se) {
                        // ignore
                    }
                }
            }
        }
        
        // Every data source has been tried already
        logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting getDataSource()");
        throw new SQLException("Could not create connection using any of the URLs: " + dataSourceInfos);
    }
    
    /**
     * Keeps returning the same entry until a failure clears it. Example: after both sources
     * failed, dsInfoIndex is 2, so the next call wraps it to 0 and retries the primary.
     */
    protected synchronized DataSourceInfo getDataSourceInfo() {
    	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering getDataSourceInfo()");
        if (null == dsInfo) {
            if (dsInfoIndex == dataSourceInfos.size()) {
                dsInfoIndex = 0;
            }
            dsInfo = dataSourceInfos.get(dsInfoIndex++);
        }
        logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting getDataSourceInfo()");
        return dsInfo;
    }
    
    protected synchronized void failedDataSource(DataSourceInfo ds) {
    	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering failedDataSource(DataSourceInfo)");
        // Acts only when the failed entry matches the current selection, so a failure reported
        // after the selection has moved on leaves it alone.
        if (ds.equals(dsInfo)) {
            try {
                close(dsInfo.ds);
            } catch (SQLException e) {
                // not much we can do here?
            }
                        
            // An identity comparison with element 0 identifies a primary failure; a backup failure
            // starts no thread.
            if (dsInfo == dataSourceInfos.get(0)) {
                primaryStatus.set(PrimaryStatus.DOWN);
                
                // We just failed on the primary data source, if there
                // was a backup, then start a thread trying to connect to the
                // primary source.
                if (hasBackup && failBackRunnable.compareAndSet(null, new FailBackRunnable())) {
                    Thread t = new Thread(failBackRunnable.get(), "Object Server Fail Back Thread");
                    t.setDaemon(true);
                    t.start();
                    failBackThread = t;
                }
            }
                        
            // Clearing the selection makes the next getDataSourceInfo call take the entry at
            // dsInfoIndex.
            dsInfo = null;
        }
        logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting failedDataSource(DataSourceInfo)");
    }
    
    private void close(DataSource ds) throws SQLException {
    	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering close(DataSource)");
        // Data sources that are not Closeable are left open.
        if (ds instanceof Closeable) {
            ((Closeable) ds).close();
        }
        logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting close(DataSource)");
    }
    
    @Override
    public synchronized void close() throws SQLException {
    	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering close()");
        // Stops the fail-back thread, so that it no longer polls the primary of a closed selector.
        if (null != failBackThread) {
            // Interrupting ends the fail-back loop during its sleep or at its next condition
            // check.
            failBackThread.interrupt();
        }
        for (DataSourceInfo info : dataSourceInfos) {
            close(info.ds);
        }
        logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting close()");
    }
    
    @Override
    protected void finalize() throws Throwable {
        // cleanup
        close();
    }
    
    private final class FailBackRunnable implements Runnable {
        
        @Override
        public void run() {
        	logger.log(Level.FINEST, "FailBackDataSourceSelector: entering FailBackRunnable.run()");
            // Ends when the primary is marked UP or the thread is interrupted, for example by
            // close().
            while (primaryStatus.get() != PrimaryStatus.UP && !Thread.currentThread().isInterrupted()) {
                Connection conn = null;
                try {
                    // Because the sleep comes first, the first probe of the primary happens 15
                    // seconds after the failure.
                    Thread.sleep(THREAD_SLEEP_TIME);
                    
                    conn = dataSourceInfos.get(0).ds.getConnection();
                    
                    // If we got here then the primary connection is up again.
                    synchronized(FailBackDataSourceSelector.this) {
                    	logger.log(Level.INFO, "Located primary authentication ObjectServer.");
                    	
                    	// Indicate that the primary server is back up and set the switch
                    	hasSwitched = true;
                    	
                        // The backup pool is closed before switching. dsInfo is then set directly
                        // to the primary, and the index past it, so a later failure moves on to the backup.
                        if (dsInfo != null) {
                            close(dsInfo.ds);
                        }
                        
                        dsInfo = dataSourceInfos.get(0);
                        dsInfoIndex = 1;
                        primaryStatus.set(PrimaryStatus.UP);
                        failBackRunnable.set(null);
                    }
                    
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupt flag; setting it again
                    // makes the while condition end the loop.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {

                	// Any other failure, such as the primary still refusing connections, is logged
                	// and retried after the next sleep.
                	logger.log(Level.WARNING, "Unable to connect to primary authentication ObjectServer, retry in " + (THREAD_SLEEP_TIME / 1000) + " seconds...");
                	logger.log(Level.FINER, ObjectServerRepository.getStackTrace(e));
                	
                } finally {
                    if (null != conn) {
                        try {
                            conn.close();
                        } catch (SQLException se) {
                            // ignore
                        }
                    }
                }
            }
            logger.log(Level.FINEST, "FailBackDataSourceSelector: exiting FailBackRunnable.run()");
        }
    }
}
