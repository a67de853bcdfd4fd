/*
 * Singleton observer that reacts to contact changes. Bursts of changes are collapsed by a
 * 30-second quiet window. After that, it either creates the app account when none exists or runs
 * SyncAdapter.updateRPMAccounts for the first account found. It keeps its own DAO for the whole
 * process.
 */
package com.torravo.rpm.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.Log;

import com.torravo.rpm.R;
import com.torravo.rpm.Util;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;

public class ContactObserver extends ContentObserver {

	private static ContentObserver instance;

	private final NumeroConvertidoRPMDAO numeroConvertidoRPMDAO;

	static final String TAG = ContactObserver.class.toString();

	Context context;

	/**
	 * Quiet window in milliseconds.
	 */
	private static long MAX_TIME = 30000; // 30 segundos
	/**
	 * Starts at -1, so the first change always passes the check.
	 */
	private long lastCalled = -1;

	private ContactObserver(Context context) {
		// A null handler means onChange runs on whichever thread delivers the notification.
		super(null);

		this.context = context;
		this.numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(context);
	}

	public static ContentObserver getInstance(Context context) {
		Log.d(TAG, "Content resolver creado");
		if (instance == null)
			instance = new ContactObserver(context);

		return instance;
	}

	@Override
	public void onChange(boolean selfChange) {

		// Evita que se ejecute muchas veces por el mismo cambio en los
		// registros de contacto
		if (System.currentTimeMillis() < lastCalled + MAX_TIME) {
			// Skipped calls also move lastCalled, which extends the window. For example, changes
			// every 10 s keep being skipped until 30 s pass with no change at all.
			lastCalled = System.currentTimeMillis();
			return;
		}

		lastCalled = System.currentTimeMillis();
		Log.d(TAG, "Algo en los contactos cambió " + selfChange);

		AccountManager mAccountManager = AccountManager
				.get(this.context);
		Account[] accounts = mAccountManager
				.getAccountsByType(context.getString(R.string.account_type));

		if (accounts.length == 0) {
			// When the account is created here, no update runs for this change.
			Util.createAccount(this.context);
		} else {
			SyncAdapter.updateRPMAccounts(this.context, accounts[0],
					this.numeroConvertidoRPMDAO, true);
		}

	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		// Sends the URI form through the same debounced path.
		this.onChange(selfChange);
	}
}
