/*
 * Shows the options screen built from R.xml.opciones_preferences and refreshes the app
 * notification when the notification-type option changes. The activity registers itself as a
 * listener on the default shared preferences in onCreate and unregisters in onDestroy, so change
 * callbacks arrive only while it exists.
 */
package com.torravo.rpm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Pantalla de opciones de la aplicacion.
 */
@SuppressWarnings("deprecation")
public class OpcionesActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.opciones_preferences);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// This undoes the registration made in onCreate, so the preference store stops calling a
		// destroyed activity.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Back opens RPMConvertor instead of calling super.onBackPressed, so the default back handling
	 * does not run.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, RPMConvertor.class);
		startActivity(intent);
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only this key triggers a refresh. The type comes from the default preferences that this
		// screen edits (default "1"), while the on/off flag comes from the separate app
		// preferences (default true).
		if(key.equals("rpm_torravo_notificacion")){
			String tipoNotificacion = UtilPreferences.findStringPreference(
					UtilPreferences.getRPMTorravoDefaultPreferences(this),
					"rpm_torravo_notificacion","1");
			boolean activado = UtilPreferences.findBooleanPreference(
					UtilPreferences.getRPMTorravoPreferences(this),
					"rpm_torravo_activo",true);
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			UtilNotification.actualizarNotificacion(this, notificationManager, tipoNotificacion, activado);
		}		
    }
}
