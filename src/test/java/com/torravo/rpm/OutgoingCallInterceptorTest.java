/*
 * Tests the outgoing-call receiver through PruebaRPM.marcar, which returns the number the ordered
 * broadcast ends with, or null when the call is cancelled. Each case first sets stored conversions
 * and preferences. It then checks the dialled number, the toast, the contacts, or the activity the
 * receiver starts.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class OutgoingCallInterceptorTest extends PruebaRPM {

	@Test
	public void unFijoSeMarcaConNumeral() {
		// Both inputs normalize to one landline: '+51 01-234-5678' loses its prefix and dashes,
		// and '051012345678' loses its leading '051'. Each then gets a '#' in front.
		assertEquals("#012345678", marcar("+51 01-234-5678"));
		assertEquals("#012345678", marcar("051012345678"));
	}

	@Test
	public void sinFijosConNumeralUnRPMOApagadoElNumeroPasaIgual() {
		// rpm_torravo_fijo is set in the default store, while rpm_torravo_activo, below, is set in
		// the private store.
		UtilPreferences.storeBooleanPreference(UtilPreferences.getRPMTorravoDefaultPreferences(app), "rpm_torravo_fijo", false);
		assertEquals("012345678", marcar("012345678"));
		// A number already starting with '#' passes unchanged.
		assertEquals("#987654", marcar("#987654"));

		guardar("987654321", "#987654");
		UtilPreferences.storeBooleanPreference(UtilPreferences.getRPMTorravoPreferences(app), "rpm_torravo_activo", false);
		// With the app switched off, even a stored conversion is ignored.
		assertEquals("987654321", marcar("987654321"));
	}

	@Test
	public void unCelularGuardadoSeMarcaComoSuRPMYActualizaSuContacto() throws Exception {
		// The spaced number in the contact must still match the stored '987654321'.
		agregarContacto("Ana", "987 654 321");
		guardar("987654321", "#987654");

		assertEquals("#987654", marcar("987654321"));
		assertEquals("Se ha convertido el número 987654321 a RPM: #987654", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("#987654 com.torravo.rpm", "987 654 321 com.google"), telefonosPorContacto().get("Ana"));
	}

	@Test
	public void unCelularGuardadoSinRPMPasaIgualConSuAviso() {
		// A stored result equal to the original marks a mobile without RPM.
		guardar("955555555", "955555555");
		assertEquals("955555555", marcar("955555555"));
		assertEquals("Línea no tiene asignado número RPM", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unCelularNuevoCancelaLaLlamadaYAbreLaConsulta() {
		// An unknown mobile ends the broadcast with null result data, which cancels the call. The
		// lookup dialog receives the number as OLD_NUMBER.
		assertNull(marcar("987654321"));
		Intent dialogo = shadowOf(app).getNextStartedActivity();
		assertEquals(RPMDialog.class.getName(), dialogo.getComponent().getClassName());
		assertEquals("987654321", dialogo.getStringExtra("OLD_NUMBER"));
	}

	@Test
	public void consultarAntesDeConvertirPreguntaYLaRespuestaPasaUnaVez() throws Exception {
		// With consulting on, even a stored conversion first asks. No calls the original number
		// and Si calls the RPM number.
		UtilPreferences.storeBooleanPreference(UtilPreferences.getRPMTorravoDefaultPreferences(app), "rpm_consultar_antes_de_convertir", true);
		guardar("987654321", "#987654");

		assertNull(marcar("987654321"));
		Intent pregunta = shadowOf(app).getNextStartedActivity();
		RPMConsultarConvertirActivity consulta = Robolectric.buildActivity(RPMConsultarConvertirActivity.class, pregunta).setup().get();
		consulta.findViewById(R.id.btnNo).performClick();
		assertEquals("987654321", esperarLlamada());

		// After No, only the very next dial passes through unchanged, and the one after that asks
		// again.
		assertEquals("987654321", marcar("987654321"));
		assertNull(marcar("987654321"));

		consulta = Robolectric.buildActivity(RPMConsultarConvertirActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		consulta.findViewById(R.id.btnSi).performClick();
		assertEquals("#987654", esperarLlamada());
	}
}
