package com.ibm.omnibus.auth.la;

import java.util.regex.Pattern;

/**
 * Matches names against a search pattern in which '*' stands for any run of characters and every
 * other character stands for itself. The whole name must match.
 */
public class RegExpMatch {
	private final Pattern regexp;

	public RegExpMatch(String pattern) {
		regexp = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
	}

	public boolean match(String name) {
		return regexp.matcher(name).matches();
	}
}
