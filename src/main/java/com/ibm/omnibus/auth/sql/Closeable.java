/*
 * Close operation for SQL resources, reporting failures as SQLException.
 */
package com.ibm.omnibus.auth.sql;

import java.sql.SQLException;

/**
 * @see java.io.Closeable
 */
public interface Closeable {
	void close() throws SQLException;
}
