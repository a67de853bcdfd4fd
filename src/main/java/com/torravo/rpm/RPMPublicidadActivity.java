/*
 * Shows an advertising screen without a title bar. onCreate loads a banner into the layout's
 * AdView and sets up an analytics tracker, and each onResume sends a screen-view hit. The click
 * handler has no body. callNumber repeats RPMDialog's dial-and-finish logic, including the
 * "rpm_exclude" preference write.
 */
package com.torravo.rpm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RPMPublicidadActivity extends Activity implements View.OnClickListener {

	private SharedPreferences sharedPreferences;
	static final String TAG = RPMPublicidadActivity.class.toString();
	View layoutLike;
	Tracker tracker;//Analytics


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rpm_publicidad);

		sharedPreferences = UtilPreferences.getRPMTorravoPreferences(this);	
		
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		

		// Look up the AdView as a resource and load a request.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// A default request with no targeting extras.
		adView.loadAd(adRequest);
	
	}


	protected void onResume() {
		super.onResume();

		Log.d (RPMPublicidadActivity.TAG, ">>RPMPublicidadActivity onResume");
		
		tracker.setScreenName("/RPMPublicidadActivity");
		// Sent on every resume, so returning to the screen counts as another view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
        
	}

	@Override
	public void onClick(View view) {
	}

	private void callNumber(String numeroConvertido) {
		// isFinishing keeps a second call from dialling after finish() has run.
		if (! isFinishing()){
			UtilPreferences.storeStringPreference(sharedPreferences, "rpm_exclude", numeroConvertido);
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(numeroConvertido)));
			//Para no volver a probar con el interceptor
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            	callIntent.setPackage("com.android.phone");

			startActivity(callIntent);
			
			Log.v(TAG, callIntent.getDataString());
			
			finish();
		}
	}

}
