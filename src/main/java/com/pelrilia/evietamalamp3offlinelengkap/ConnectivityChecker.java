/*
 * Answers a yes-or-no connectivity question using a static context that is set from outside.
 */
package com.pelrilia.evietamalamp3offlinelengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, as Android's ConnectivityManager sees it.
 * AudioCacheService hands in the application context when it is created.
 */
public final class ConnectivityChecker {

	/**
	 * Must be set before isConnected is called, or that call throws NullPointerException.
	 */
	static Context context;

	public static boolean isConnected() {

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();

		// getActiveNetworkInfo gives null when no network is active, and that counts as not
		// connected.
		return network != null && network.isConnected();

	}

}
