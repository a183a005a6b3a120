/*
 * Stand-in for the outside ad SDK's AdManager (net.youmi.android), which no registry serves.
 * Home only initialises it; this stand-in records nothing and shows no ads.
 */
package net.youmi.android;

import android.content.Context;

public class AdManager {

	public static void init(Context context, String appId, String appSecret, int requestInterval, boolean testMode) {
	}
}
