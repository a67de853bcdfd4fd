package com.torravo.rpm;

import android.app.Application;
import android.content.Intent;

import com.torravo.rpm.syncadapter.ContactObserverService;

public class TorravoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		/* Why this? to just initialize creating the account */
		Util.createAccount(this);
		startService(new Intent(this, ContactObserverService.class));
	}
}
