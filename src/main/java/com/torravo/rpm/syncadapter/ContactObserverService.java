/*
 * Started service that registers the singleton ContactObserver on phone contact data and removes
 * it on destroy. START_STICKY asks the system to restart it, which re-registers the observer.
 * Binding is not supported.
 */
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

		// A second start or a sticky restart replaces the earlier registration.
		context.getContentResolver().unregisterContentObserver(ContactObserver.getInstance(context));
		// With true, changes under any descendant URI of the phone content URI are also reported.
		context.getContentResolver().registerContentObserver(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
				ContactObserver.getInstance(context));

		// After being killed, the service is restarted with a null intent, and this method runs
		// again.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		Context context = this.getApplicationContext();
		context.getContentResolver().unregisterContentObserver(ContactObserver.getInstance(context));
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses every bind request.
		return null;
	}
}
