/*
 * Supplies a DataSource on request and can be closed as a whole.
 */
package com.ibm.omnibus.auth.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

public interface DataSourceSelector extends Closeable {
	DataSource getDataSource() throws SQLException;
}
