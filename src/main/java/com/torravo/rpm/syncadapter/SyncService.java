package com.torravo.rpm.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Entrega al framework el binder de SyncAdapter para la cuenta de la aplicacion (xml/syncadapter).
 */
public class SyncService extends Service {

	private SyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		syncAdapter = new SyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
