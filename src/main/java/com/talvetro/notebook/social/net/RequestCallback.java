/*
 * Single callback for reporting a failure as a message string.
 */
package com.talvetro.notebook.social.net;

public interface RequestCallback {
	public void onFail(String msg);
}
