/*
 * Pairs a DataSource with its URL; equality and hashCode use only the URL, so hashed collections
 * key entries by URL.
 */
package com.ibm.omnibus.auth.sql;

import javax.sql.DataSource;

class DataSourceInfo {
	public final DataSource ds;
	public final String url;

	public DataSourceInfo(DataSource ds, String url) {
		this.ds = ds;
		this.url = url;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (null == o) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}

		final DataSourceInfo that = (DataSourceInfo) o;
		// Same URL, or both null, means equal even when the data sources differ.
		return this.url == null ? that.url == null : this.url.equals(that.url);
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = 31 * hash + (null == url ? 0 : url.hashCode());
		return hash;
	}

	@Override
	public String toString() {
		return "[DataSource URL=" + url + "]";
	}
}
