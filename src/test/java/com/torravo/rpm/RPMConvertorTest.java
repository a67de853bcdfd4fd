package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RPMConvertorTest extends PruebaRPM {

	@Test
	public void laAplicacionArrancaConSuCuentaYLaPantallaPrincipal() {
		Account[] cuentas = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
		assertEquals(1, cuentas.length);
		assertEquals("RPM Movistar", cuentas[0].name);

		RPMConvertor convertor = Robolectric.setupActivity(RPMConvertor.class);
		Button btnActivar = convertor.findViewById(R.id.btnActivar);
		assertEquals("Desactivar RPM Movistar", btnActivar.getText().toString());
		assertTrue(btnActivar.isShown());
	}
}
