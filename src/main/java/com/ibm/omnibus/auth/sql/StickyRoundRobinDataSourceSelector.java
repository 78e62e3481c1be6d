/*
 * Chooses one of several data sources built from URLs, staying on the current choice until a
 * connection probe on it fails and then moving to the next URL in order, wrapping at the end.
 * getDataSource probes candidates by opening and closing a connection. On failure it calls
 * failedDataSource, which closes that source when it is Closeable and clears the current choice so
 * that getDataSourceInfo advances. The chosen entry and the next index are shared state, read and
 * changed only inside synchronized methods.
 */
package com.ibm.omnibus.auth.sql;

import com.ibm.omnibus.auth.la.ObjectServerRepository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class StickyRoundRobinDataSourceSelector
        implements DataSourceSelector
{
	private final static Logger logger = Logger.getLogger(StickyRoundRobinDataSourceSelector.class.getName());
    private final List<DataSourceInfo> dataSourceInfos;
    /**
     * Position of the next entry to pick; it equals the list size after the last entry is picked
     * and is reset to 0 on the next pick.
     */
    private int dsInfoIndex;
    /**
     * The sticky current choice; null means the next getDataSourceInfo call advances to a new
     * entry.
     */
    private DataSourceInfo dsInfo;

    public StickyRoundRobinDataSourceSelector( String[] urls, DataSourceBuilder builder )
    {   	
        logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "entering StickyRoundRobinDataSourceSelector(String[], DataSourceBuilder)");

    	// An empty list would leave getDataSourceInfo nothing to pick.
    	if ( null == urls || urls.length == 0 )
        {
            throw new IllegalArgumentException( "Expected non-empty array of URLs" );
        }

        this.dataSourceInfos = new ArrayList<DataSourceInfo>();
        for ( String url : urls )
        {
            DataSource ds = builder.build( url );
            
            dataSourceInfos.add( new DataSourceInfo( ds, url ) );
        }
        logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting StickyRoundRobinDataSourceSelector(String[], DataSourceBuilder)");

    }

    public DataSource getDataSource()
            throws SQLException
    {
        logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "entering getDataSource()");

        // Makes as many attempts as there are URLs. With three URLs where the first two fail, it
        // picks index 0, fails, then picks 1, fails, then picks 2, which succeeds and stays
        // current until it fails.
        for ( int i = 0; i < getDataSourceList().size(); ++i )
        {
            DataSourceInfo dsInfo = getDataSourceInfo();

            Connection conn = null;
            try
            {
                // The connection only probes the source. The finally block closes it, and the
                // caller gets the DataSource.
                conn = dsInfo.ds.getConnection();
              
                logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting getDataSource()");

                return dsInfo.ds;
            }
            catch ( Exception e )
            {
            	logger.log(Level.FINER,ObjectServerRepository.getStackTrace(e));
            	
                // Clears the current choice so the next loop pass picks a different entry.
                failedDataSource( dsInfo );
            }
            finally
            {
                if ( null != conn )
                {
                    try
                    {
                        conn.close();
                    }
                    catch ( SQLException ignore )
                    {
                    }
                }
            }
        }
        throw new SQLException("Could not create connection using any of the URLs: " + getDataSourceList() );
    }

   protected synchronized DataSourceInfo getDataSourceInfo()
   {
	   logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "entering getDataSourceInfo()");

        if ( null == dsInfo )
        {
            // Wraps back to the first URL after the last one.
            if ( dsInfoIndex == dataSourceInfos.size() )
            {
                dsInfoIndex = 0;
            }
            dsInfo = dataSourceInfos.get( dsInfoIndex++ );
        }
           logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting getDataSourceInfo()");

        return dsInfo;
    }

    protected synchronized void failedDataSource( DataSourceInfo ds )
    {
	   logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "entering failedDataSource(DataSourceInfo)");

        // Only a failure of the entry that is still current clears it, so a report about an older
        // entry leaves a newer choice in place.
        if ( ds.equals( dsInfo ) )
        {
            try
            {
                if ( dsInfo.ds instanceof Closeable)
                {
                    ((Closeable)ds.ds).close();
                }
            }
            catch ( SQLException ignore )
            {
            }            
            dsInfo = null;
        }
        
		logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting failedDataSource(DataSourceInfo)");

	}

    public List<DataSourceInfo> getDataSourceList()
    {

		logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting getDataSourceList()");
		
		logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting getDataSourceList()");

    	// Returns the internal list itself, which getDataSource also uses for its attempt count
    	// and error message.
    	return dataSourceInfos;

    }

   
    public void close()
            throws SQLException
    {
		logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting close()");

    	
		// An SQLException from one source's close ends the loop, so later sources stay open and
		// the exception reaches the caller.
		for ( DataSourceInfo info : dataSourceInfos )
        {
        	if ( info.ds instanceof Closeable )
        	{
        		((Closeable)info.ds).close();
        	}
        }
		logger.log(Level.FINEST,"StickyRoundRobinDataSourceSelector: " + "exiting close()");

    }
}
