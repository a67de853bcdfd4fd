package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3.x settings, which no reachable registry serves: there is no SDK
 * to initialise.
 */
public class Settings {

	public static void sdkInitialize(Context context) {
	}
}
