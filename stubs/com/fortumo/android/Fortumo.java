/*
 * Holds the permission for the stub's payment broadcasts.
 */
package com.fortumo.android;

import android.content.Context;

/** Stand-in for the Fortumo billing SDK, which no registry serves: only the members called. */
public class Fortumo {

	static String broadcastPermission;

	/** Payment status broadcasts are sent under this permission. */
	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}
}
