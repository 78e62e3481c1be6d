/* Stand-in for the application server's security API, which cannot be had here: only the members that the registry and the host example call. */
package com.ibm.websphere.security;

import java.util.List;

/**
 * A list of names, with a flag that tells whether more matched than the limit let through.
 */
public class Result {
	private List<String> list;
	private boolean hasMore;

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public boolean hasMore() {
		return hasMore;
	}

	public void setHasMore() {
		hasMore = true;
	}
}
