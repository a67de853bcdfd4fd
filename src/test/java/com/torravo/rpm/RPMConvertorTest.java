/*
 * Tests the main screen: the account created at startup, and the on/off button with its label,
 * toast, stored flag and notification. It also covers the configure button, the options menu, the
 * about dialog, and the news dialog that shows until it is acknowledged.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RPMConvertorTest extends PruebaRPM {

	@Test
	public void laAplicacionArrancaConSuCuentaYLaPantallaPrincipal() {
		// The app's startup must have created exactly one account of its type before any activity
		// runs.
		Account[] cuentas = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
		assertEquals(1, cuentas.length);
		assertEquals("RPM Movistar", cuentas[0].name);

		RPMConvertor convertor = Robolectric.setupActivity(RPMConvertor.class);
		Button btnActivar = convertor.findViewById(R.id.btnActivar);
		// The app starts enabled, so the button offers to turn it off.
		assertEquals("Desactivar RPM Movistar", btnActivar.getText().toString());
		assertTrue(btnActivar.isShown());
	}

	@Test
	public void elBotonActivaYDesactivaConSuTextoAvisoYNotificacion() {
		RPMConvertor convertor = Robolectric.setupActivity(RPMConvertor.class);
		SharedPreferences preferencias = UtilPreferences.getRPMTorravoPreferences(app);
		Button btnActivar = convertor.findViewById(R.id.btnActivar);
		// Once the activity is up, notification 1 already reflects the enabled state.
		assertEquals("RPM Movistar Activo", notificacion());

		btnActivar.performClick();
		// Each click flips rpm_torravo_activo in the private store. The default passed to
		// getBoolean is the opposite of the expected value, so a missing key fails the check.
		assertFalse(preferencias.getBoolean("rpm_torravo_activo", true));
		assertEquals("Activar RPM Movistar", btnActivar.getText().toString());
		assertEquals("RPM Movistar desactivado", ShadowToast.getTextOfLatestToast());
		assertEquals("RPM Movistar Desactivado", notificacion());

		btnActivar.performClick();
		assertTrue(preferencias.getBoolean("rpm_torravo_activo", false));
		assertEquals("Desactivar RPM Movistar", btnActivar.getText().toString());
		assertEquals("RPM Movistar activado", ShadowToast.getTextOfLatestToast());
		assertEquals("RPM Movistar Activo", notificacion());
	}

	@Test
	public void configurarYElMenuAbrenOpcionesYAcercaDeMuestraSuDialogo() {
		RPMConvertor convertor = Robolectric.setupActivity(RPMConvertor.class);
		// Both the button and the menu item must start OpcionesActivity, and each
		// getNextStartedActivity call consumes one intent.
		convertor.findViewById(R.id.btnConfigurar).performClick();
		assertEquals(OpcionesActivity.class.getName(), shadowOf(convertor).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(convertor).clickMenuItem(R.id.opciones));
		assertEquals(OpcionesActivity.class.getName(), shadowOf(convertor).getNextStartedActivity().getComponent().getClassName());

		convertor.findViewById(R.id.btnAbout).performClick();
		AlertDialog acercaDe = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(acercaDe.isShowing());
		assertEquals("Acerca de", shadowOf(acercaDe).getTitle().toString());
	}

	@Test
	public void lasNovedadesSeMuestranHastaTocarSuBoton() {
		Robolectric.setupActivity(RPMConvertor.class);
		// The news dialog appears by itself on the first launch.
		AlertDialog novedades = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Novedades", shadowOf(novedades).getTitle().toString());
		// The positive button acknowledges the dialog, and idling lets its handler finish.
		novedades.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Robolectric.setupActivity(RPMConvertor.class);
		// A second launch must show no new dialog, so the latest dialog is still the same
		// instance.
		assertSame(novedades, ShadowAlertDialog.getLatestAlertDialog());
	}
}
