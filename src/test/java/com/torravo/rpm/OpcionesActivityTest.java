/*
 * Tests the options screen: its four preferences in order, how the notification type changes the
 * on/off notification, and that back returns to the main screen.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OpcionesActivityTest extends PruebaRPM {

	@Test
	@SuppressWarnings("deprecation")
	public void muestraLasCuatroOpcionesYElTipoDeNotificacionLaActualiza() {
		OpcionesActivity opciones = Robolectric.setupActivity(OpcionesActivity.class);
		PreferenceScreen pantalla = opciones.getPreferenceScreen();
		assertEquals(4, pantalla.getPreferenceCount());
		String[] claves = { "rpm_torravo_notificacion", "rpm_consultar_antes_de_convertir", "rpm_torravo_fijo", "rpm_sms" };
		for (int i = 0; i < claves.length; i++) {
			assertEquals(claves[i], pantalla.getPreference(i).getKey());
		}

		// With the app switched off, only type 1 shows a notification, titled as off, while types
		// 2 and 3 leave none. Each check reads the notification right after setValue, so the
		// change must take effect synchronously.
		UtilPreferences.storeBooleanPreference(UtilPreferences.getRPMTorravoPreferences(app), "rpm_torravo_activo", false);
		ListPreference tipo = (ListPreference) opciones.findPreference("rpm_torravo_notificacion");
		tipo.setValue("2");
		assertNull(notificacion());
		tipo.setValue("1");
		assertEquals("RPM Movistar Desactivado", notificacion());
		tipo.setValue("3");
		assertNull(notificacion());
	}

	@Test
	public void atrasAbreLaPantallaPrincipal() {
		OpcionesActivity opciones = Robolectric.setupActivity(OpcionesActivity.class);
		opciones.onBackPressed();
		// Back must start RPMConvertor explicitly, not just finish.
		assertEquals(RPMConvertor.class.getName(), shadowOf(opciones).getNextStartedActivity().getComponent().getClassName());
	}
}
