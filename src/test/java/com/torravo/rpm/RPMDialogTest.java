/*
 * Tests the lookup dialog opened when an unknown mobile is dialled. It covers online lookup
 * through the directory server, the fallbacks when the server fails or there is no network,
 * cancelling, and lookup by SMS. Each case dials through PruebaRPM.marcar and builds the dialog
 * from the intent the receiver started. It then waits for the call the dialog places and checks
 * the stored result, the contact and the toast.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class RPMDialogTest extends PruebaRPM {

	/** Dials a mobile that is not stored and opens the dialog the interceptor asked for. */
	private RPMDialog consultar(String numero) {
		// The dial must be cancelled, or the dialog is never requested.
		assertNull(marcar(numero));
		Intent dialogo = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(RPMDialog.class, dialogo).setup().get();
	}

	private void sinRed() {
		// A null active network is how the app sees being offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void soloSMS() {
		// rpm_sms is set in the default store, together with having no network.
		UtilPreferences.storeBooleanPreference(UtilPreferences.getRPMTorravoDefaultPreferences(app), "rpm_sms", true);
		sinRed();
	}

	@Test
	public void unRPMEncontradoEnLineaSeGuardaActualizaElContactoYSeLlama() throws Exception {
		agregarContacto("Ana", "+51 987654321");
		consultar("987654321");

		// On online success the call goes to the RPM number and the result is stored. The
		// contact's RPM phone lands after the call, hence the wait.
		assertEquals("#987654", esperarLlamada());
		assertEquals("#987654", guardado("987654321"));
		esperar(() -> telefonosPorContacto().get("Ana").size() == 2);
		assertEquals(Arrays.asList("#987654 com.torravo.rpm", "+51 987654321 com.google"), telefonosPorContacto().get("Ana"));
	}

	@Test
	public void sinRPMEnLineaSeGuardaAsiYSeLlamaAlMarcado() throws Exception {
		consultar("955555555");
		assertEquals("955555555", esperarLlamada());
		assertEquals("955555555", guardado("955555555"));
		assertEquals("Línea no tiene asignado número RPM", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void siLaConsultaFallaOSinRedNiSMSSeLlamaAlMarcadoConSuMensaje() throws Exception {
		// With the server stopped, the online lookup fails and the call goes to the dialled
		// number.
		directorio.detener();
		consultar("987654321");
		assertEquals("987654321", esperarLlamada());
		assertEquals("Error al obtener el número desde la página de Movistar.", ShadowToast.getTextOfLatestToast());

		// With no network and SMS off, no lookup is tried, and the toast asks the user to turn SMS
		// on.
		sinRed();
		consultar("912345678");
		assertEquals("912345678", esperarLlamada());
		assertEquals("No se pudo conectar a internet para consultar si es RPM, \n pruebe activando los el servicio de SMS, en las preferencias de RPM Movistar",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelarMientrasConsultaLlamaAlMarcado() throws Exception {
		soloSMS();
		RPMDialog dialogo = consultar("987654321");
		// Cancelling during a pending SMS lookup calls the dialled number without waiting for a
		// reply.
		dialogo.findViewById(R.id.btnCancelar).performClick();
		assertEquals("987654321", esperarLlamada());
	}

	/** An SMS-DELIVER PDU as the network hands it to Android. */
	private static byte[] pdu(String remitente, String texto) throws Exception {
		// Sender digits are packed two per byte, low nibble first, with 0xF filling an odd last
		// digit. For example, '4444' becomes 0x44 0x44, and '123' would become 0x21 0xF3. The
		// surrounding bytes are fixed, and the text is packed as GSM 7-bit.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, (byte) remitente.length(), (byte) 0x81 });
		for (int i = 0; i < remitente.length(); i += 2) {
			int alto = i + 1 < remitente.length() ? remitente.charAt(i + 1) - '0' : 0xF;
			pdu.write((alto << 4) | (remitente.charAt(i) - '0'));
		}
		pdu.write(new byte[] { 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 });
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(texto));
		return pdu.toByteArray();
	}

	/** Waits for the SMS to 4444, then the network's reply arrives as Android broadcasts it. */
	private void responderSMS(String numero, String remitente, String texto) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Waits until the app has both sent its SMS and registered an SMS_RECEIVED receiver, so
		// the reply is not broadcast before anyone listens.
		esperar(() -> sms.getLastSentTextMessageParams() != null && !shadowOf(app)
				.getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty());
		assertEquals("4444", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(numero, sms.getLastSentTextMessageParams().getText());
		// Cleared so that a later lookup's wait sees only its own message.
		sms.clearLastSentTextMessageParams();

		Intent recibido = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// pdus and format are the extras an SMS_RECEIVED broadcast carries; '3gpp' selects GSM PDU
		// parsing.
		recibido.putExtra("pdus", new Object[] { pdu(remitente, texto) });
		recibido.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(recibido, null);
	}

	@Test
	public void porSMSElRPMSeTomaDeLaRespuestaDel4444() throws Exception {
		soloSMS();
		consultar("987654321");
		// The '#987654' in the reply from 4444 becomes the RPM, which is both called and stored.
		responderSMS("987654321", "4444", "El RPM del 987654321 es #987654");
		assertEquals("#987654", esperarLlamada());
		assertEquals("#987654", guardado("987654321"));
	}

	@Test
	public void porSMSUnaRespuestaSinRPMEsSinRPMYSinRespuestaEsError() throws Exception {
		soloSMS();
		consultar("955555555");
		// A reply from 4444 with no '#' number counts as no RPM, and the number is stored with
		// itself as result.
		responderSMS("955555555", "4444", "El numero no tiene RPM");
		assertEquals("955555555", esperarLlamada());
		assertEquals("955555555", guardado("955555555"));

		consultar("912345678");
		// A reply from another sender gets the no-reply outcome: the dialled number is called, the
		// no-reply toast shows, and nothing is stored.
		responderSMS("912345678", "5555", "Su RPM es #123456");
		assertEquals("912345678", esperarLlamada());
		assertEquals("El servicio de sms de Movistar no responde.", ShadowToast.getTextOfLatestToast());
		assertNull(new NumeroConvertidoRPMDAO(app).findByNumeroOriginal("912345678"));
	}
}
