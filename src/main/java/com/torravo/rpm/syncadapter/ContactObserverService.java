package com.torravo.rpm.syncadapter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.ContactsContract;

public class ContactObserverService extends Service {

	static final String TAG = ContactObserverService.class.toString();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = this.getApplicationContext();

		// true also reports changes to URIs below the phone data URI.
		context.getContentResolver().registerContentObserver(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
				ContactObserver.getInstance(context));

		// Restarted after being killed, which registers the observer again.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only; binding is not supported.
		return null;
	}
}
