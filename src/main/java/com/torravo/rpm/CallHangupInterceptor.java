/*
 * Listens for phone-state broadcasts and acts only when the state becomes idle, which the code
 * treats as the end of a call; ringing and off-hook states are ignored. On idle it reads and
 * clears the rpm_show_ads flag from the app preferences through findMostrarPublicidad, so each
 * time the flag is stored it is used up by a single hang-up.
 */
package com.torravo.rpm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Interceptor del fin de las llamadas.
 * 
 * 
 */
public class CallHangupInterceptor extends BroadcastReceiver {
	/**
	 * Class.toString() includes the "class " prefix, so the log tag reads "class
	 * com.torravo.rpm.CallHangupInterceptor".
	 */
	static final String TAG = CallHangupInterceptor.class.toString();

	SharedPreferences sharedPreferences;

	@Override
	public void onReceive(Context context, Intent intent) {

		sharedPreferences = UtilPreferences.getRPMTorravoPreferences(context);

		// The EXTRA_STATE string is read again for each comparison; the branch taken depends only
		// on that value.
		if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
				TelephonyManager.EXTRA_STATE_RINGING)) {
			// do nothing
		} else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
				TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			// do nothing
		} else if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
				TelephonyManager.EXTRA_STATE_IDLE)) {

			Log.d(TAG,
					"TelephonyManager.EXTRA_STATE: "
							+ intent.getStringExtra(TelephonyManager.EXTRA_STATE));
			// This code will execute when the call is disconnected
			Log.d(TAG, "This code will execute when the call is disconnected PROPERTY_SHOW_ADS");

			sharedPreferences = UtilPreferences.getRPMTorravoPreferences(context);

			Log.d(TAG, "llamar a findMostrarPublicidad");
			// The flag is consumed whether or not the branch below runs, so the next hang-up sees
			// false unless the flag is stored again.
			if (findMostrarPublicidad(sharedPreferences)) {
				int aleatorio = 1;
				if (aleatorio == 0) {
					Log.d(TAG, "mostrar publicidad...");
					Intent publicidadIntent = new Intent(context, RPMPublicidadActivity.class);
					publicidadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.getApplicationContext().startActivity(publicidadIntent);
				} else {
					Log.d(TAG, "NO mostrar publicidad...");
				}
			}
		}
	}

	/**
	 * Reads rpm_show_ads with a default of false and then removes the key. For example, if true is
	 * stored, this call returns true and the following call returns false.
	 */
	private boolean findMostrarPublicidad(SharedPreferences sharedPreferences) {
		boolean r = UtilPreferences.findBooleanPreference(sharedPreferences,
				"rpm_show_ads", false);
		Log.d(TAG, "findMostrarPublicidad valor de PROPERTY_SHOW_ADS: " + r);
		UtilPreferences.removePreference(sharedPreferences, "rpm_show_ads");
		Log.d(TAG, "findMostrarPublicidad remove PROPERTY_SHOW_ADS...");
		return r;
	}
}
