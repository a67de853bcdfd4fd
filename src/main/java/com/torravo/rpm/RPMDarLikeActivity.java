/*
 * Activity that receives a phone number in the "NUMBER" extra and shows a Facebook like button
 * next to a button that dials that number. When the Facebook app package is missing, the dial
 * button is relabelled "Llamar". A finished like comes back through onActivityResult, which thanks
 * the user, opens a view intent, stores "rpm_ya_dio_like_2" and finishes. The dial button goes
 * through callNumber, which stores the number under "rpm_exclude" before it places the call.
 */
package com.torravo.rpm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Settings;
import com.facebook.widget.LikeView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RPMDarLikeActivity extends Activity implements View.OnClickListener {

    Button btnAhoraNo;
    LikeView btnDarLike;
    TextView txtMensaje;
    View layoutBotones;
    View layoutLike;

    /**
     * Number to dial, taken from the launching intent's extras in onCreate.
     */
    String number;
    boolean facebookInstalado = false;
    boolean mostrarAgradecimiento = false;

    private SharedPreferences sharedPreferences;

    final static String TAG = RPMDarLikeActivity.class.toString();

    Tracker tracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rpm_dale_like);

        Log.d(TAG, "creating like activity");

        // The Facebook SDK is initialised before the LikeView is configured.
        Settings.sdkInitialize(this);

        btnDarLike = (LikeView) findViewById(R.id.btnDarLike);
        btnDarLike.setObjectId("https://www.facebook.com/");
        btnDarLike.setLikeViewStyle(LikeView.Style.BUTTON);

        // getApplicationInfo throws NameNotFoundException when the package is absent, and that
        // exception is what sets the flag to false.
        try {
            getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            facebookInstalado= true;
        } catch (PackageManager.NameNotFoundException e) {
            facebookInstalado = false;
        }

        Log.d(TAG, "facebookInstalado: " + facebookInstalado);

        layoutBotones = findViewById(R.id.layoutBotones);
        txtMensaje = (TextView) findViewById(R.id.txtMensaje);

        btnAhoraNo = (Button) findViewById(R.id.btnAhoraNo);
        btnAhoraNo.setOnClickListener(this);

        if(!facebookInstalado) {
            btnAhoraNo.setText("Llamar");
        }

        // getExtras() returns null when the intent has no extras, so the launcher must supply
        // "NUMBER".
        number = this.getIntent().getExtras().getString("NUMBER");

        sharedPreferences = UtilPreferences.getRPMTorravoPreferences(this);

        mostrarAgradecimiento = false;

        // Obtain the shared Tracker instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("UA-00000000-0");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, ">>RPMDarLikeActivity onResume");

        // Set a screen name.
        tracker.setScreenName("/RPMDarLikeActivity");

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onClick(View view) {
        if(view == btnAhoraNo){

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("FB")
                    .setAction("Dialog")
                    .setLabel("AhoraNo")
                    .build());

            callNumber(number);
        }
    }

    /**
     * Runs for any returned result. requestCode and resultCode are not checked here and are only
     * passed on to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        Log.d(TAG, "activity result");

        layoutBotones.setVisibility(View.GONE);
        txtMensaje.setText("Gracias por tu like! Seguiremos mejorando RPM Movistar!");

        Intent intent;
        try
        {
            this.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
        }
        catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
        }
        startActivity(intent);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("FB")
                .setAction("Dialog")
                .setLabel("Like")
                .build());

        UtilPreferences.storeBooleanPreference(sharedPreferences, "rpm_ya_dio_like_2", true);

        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Does nothing once the activity is finishing, so a second tap after finish() places no second
     * call. Uri.encode escapes characters such as '#', which would otherwise end the tel: URI
     * early. Placing the call needs the CALL_PHONE permission.
     */
    private void callNumber(String numeroConvertido){
        if(!isFinishing()) {
            UtilPreferences.storeStringPreference(sharedPreferences, "rpm_exclude", numeroConvertido);
            Intent callIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + Uri.encode(numeroConvertido)));
            // Below Lollipop the intent is tied to the com.android.phone package, so the system
            // phone app handles it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                callIntent.setPackage("com.android.phone");

            }
            startActivity(callIntent);
            Log.v(TAG, callIntent.getDataString());
            finish();
        }
    }

}
