/*
 * Gives access to two SharedPreferences stores: a private store opened by a fixed name, and the
 * default store. Callers fetch a store with one of the two getters and pass it to the typed find,
 * store and remove helpers. Each write helper uses commit, so the value is persisted before the
 * helper returns.
 */
package com.torravo.rpm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Acceso a las preferencias: las propias de la aplicacion (estado, exclusiones, banderas) y las
 * por defecto, que edita OpcionesActivity.
 */
public class UtilPreferences {

	private static final String RPM_TORRAVO_PREFERENCES = "RPMTorravoPreferences";

	public static SharedPreferences getRPMTorravoPreferences(Context context) {
		// MODE_PRIVATE limits the named store to this app's own uid.
		return context.getSharedPreferences(RPM_TORRAVO_PREFERENCES, Context.MODE_PRIVATE);
	}

	@SuppressWarnings("deprecation")
	public static SharedPreferences getRPMTorravoDefaultPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String findStringPreference(SharedPreferences sharedPreferences, String key,
			String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}

	public static boolean findBooleanPreference(SharedPreferences sharedPreferences, String key,
			boolean defaultValue) {
		return sharedPreferences.getBoolean(key, defaultValue);
	}

	public static void storeStringPreference(SharedPreferences sharedPreferences, String key,
			String value) {
		// commit blocks until the write is persisted and returns whether it succeeded. The helpers
		// discard that result, so a failed write goes unreported.
		sharedPreferences.edit().putString(key, value).commit();
	}

	public static void storeBooleanPreference(SharedPreferences sharedPreferences, String key,
			boolean value) {
		sharedPreferences.edit().putBoolean(key, value).commit();
	}

	public static void removePreference(SharedPreferences sharedPreferences, String key) {
		sharedPreferences.edit().remove(key).commit();
	}
}
