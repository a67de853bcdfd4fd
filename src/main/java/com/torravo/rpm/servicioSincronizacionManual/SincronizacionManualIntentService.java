/*
 * Each non-null intent clears every stored conversion, then calls SyncAdapter.updateRPMAccounts2
 * with a fixed-name account of the app's account type and the same DAO. IntentService runs this on
 * its worker thread, one intent at a time.
 */
package com.torravo.rpm.servicioSincronizacionManual;

import android.accounts.Account;
import android.app.IntentService;
import android.content.Intent;

import com.torravo.rpm.R;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.syncadapter.SyncAdapter;

public class SincronizacionManualIntentService extends IntentService {

	public static String name = "com.torravo.rpm.servicioSincronizacionManual.SincronizacionManualIntentService";

	public SincronizacionManualIntentService() {
		super(SincronizacionManualIntentService.name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			NumeroConvertidoRPMDAO numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(
					this);
			// Clearing first means the DAO finds none of the earlier conversions during the update
			// call that follows.
			numeroConvertidoRPMDAO.eliminarTodos();

			Account newAccount = new Account("RPM Movistar",
					getApplicationContext().getString(R.string.account_type));
			SyncAdapter.updateRPMAccounts2(getApplicationContext(), newAccount,
					numeroConvertidoRPMDAO);
		}
	}
}
