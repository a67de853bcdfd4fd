package com.torravo.rpm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class Util {

	/**
	 * Crea la cuenta "RPM Movistar" del tipo de la aplicacion, en la que SyncAdapter guarda los
	 * numeros RPM de los contactos, cuando todavia no existe.
	 */
	public static void createAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		String accountType = context.getString(R.string.account_type);
		if (accountManager.getAccountsByType(accountType).length == 0) {
			accountManager.addAccountExplicitly(new Account("RPM Movistar", accountType), null,
					null);
		}
	}
}
