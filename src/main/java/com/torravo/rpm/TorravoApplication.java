package com.torravo.rpm;

import android.app.Application;

public class TorravoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		/* Why this? to just initialize creating the account */
		Util.createAccount(this);
	}
}
