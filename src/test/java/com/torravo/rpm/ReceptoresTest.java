/*
 * Exercises the app's handling of boot and phone-state broadcasts under Robolectric, reading the
 * effects from the shared preferences and the shown notification. One test expects the
 * notification for a stored inactive flag after boot; the other expects rpm_show_ads to stay
 * through a ringing state and to be gone after the idle state.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class ReceptoresTest extends PruebaRPM {

	private void enviar(Intent intent) {
		app.sendBroadcast(intent);
		// Draining the main looper runs the queued receivers before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alArrancarElTelefonoSeMuestraLaNotificacionGuardada() {
		UtilPreferences.storeBooleanPreference(UtilPreferences.getRPMTorravoPreferences(app), "rpm_torravo_activo", false);
		enviar(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("RPM Movistar Desactivado", notificacion());
	}

	@Test
	public void alColgarSeLeeYBorraMostrarPublicidad() {
		SharedPreferences preferencias = UtilPreferences.getRPMTorravoPreferences(app);
		UtilPreferences.storeBooleanPreference(preferencias, "rpm_show_ads", true);
		enviar(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertTrue(preferencias.contains("rpm_show_ads"));
		enviar(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertFalse(preferencias.contains("rpm_show_ads"));
	}
}
