package com.ibm.omnibus.auth.sql;

import java.util.Properties;

public class SqlUtils {

	/**
	 * Parses connection properties written as "KEY=VALUE;KEY=VALUE". A value may itself hold '=',
	 * since each pair is split at its first '='; a piece without '=' is skipped.
	 */
	public static Properties parseConnectionProperties(String connectionProperties) {
		Properties props = new Properties();
		for (String pair : connectionProperties.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				props.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return props;
	}
}
