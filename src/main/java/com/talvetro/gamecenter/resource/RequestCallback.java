/*
 * Only the failure method lives here; success methods and their result types belong to the
 * interfaces that extend it.
 */
package com.talvetro.gamecenter.resource;

/**
 * Base of the callbacks of the resource calls: every request can fail with a reason.
 */
public interface RequestCallback {
	public void onFail(final String reason);
}
