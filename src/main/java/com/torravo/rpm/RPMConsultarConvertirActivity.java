/*
 * Asks the user whether to call the RPM form of a dialled number and then places the chosen call.
 * The interceptor starts this screen with the NUMERO_MARCADO and NUMERO_CONVERTIDO extras after
 * cancelling the original call. onClick dials the converted number for btnSi and the original for
 * btnNo. callNumber first stores the chosen number as rpm_exclude, so the interceptor lets the new
 * outgoing call through without converting it again.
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class RPMConsultarConvertirActivity extends Activity implements View.OnClickListener{

	static final String TAG = RPMConsultarConvertirActivity.class.toString();
	TextView txtMensaje;
	Button btnSi;
	Button btnNo;
	String numeroMarcado;
	String numeroConvertido;
	private SharedPreferences sharedPreferences ;
	
	Tracker tracker;

	@Override
  	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_rpmconsultar_convertir);  
	    
	    final Bundle extras = getIntent().getExtras();
	    // Both numbers come from the interceptor: the number after removeCodigoPais and the result
	    // of findNumber.
	    numeroMarcado = extras.getString("NUMERO_MARCADO");
	    numeroConvertido = extras.getString("NUMERO_CONVERTIDO");
	    
	    btnSi = (Button) findViewById(R.id.btnSi);
	    btnNo = (Button) findViewById(R.id.btnNo);
	    btnSi.setOnClickListener(this);
	    btnNo.setOnClickListener(this);
	    txtMensaje = (TextView)findViewById(R.id.txtMensaje);
	    txtMensaje.setText("¿Desea convertir el número "+numeroMarcado+" a RPM: "+numeroConvertido+"?");
	    sharedPreferences = UtilPreferences.getRPMTorravoPreferences(this);
		tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
  	}
	
	@Override
	  protected void onResume() {
	    super.onResume();
	    tracker.setScreenName("/RPMConsultarConvertirActivity");
	    tracker.send(new HitBuilders.AppViewBuilder().build());
	  }
	
	@Override
	public void onClick(View v) {
		// Each button is identified by comparing the view reference with the two stored buttons.
		if(v==btnSi){	
			tracker.send(new  HitBuilders.EventBuilder()
		     .setCategory("Conversion")
		     .setAction("ConsultaConvertir")
		     .setLabel("Si")
		     .build());
			callNumber(numeroConvertido);
			String msg = "Se ha convertido el número " + numeroMarcado + " a RPM: " + numeroConvertido;
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}else if(v==btnNo){
			tracker.send(new  HitBuilders.EventBuilder()
		     .setCategory("Conversion")
		     .setAction("ConsultaConvertir")
		     .setLabel("No")
		     .build());
			callNumber(numeroMarcado);
		} 
	}
	
	private void callNumber(String numeroLlamar){
		// Once finish() has run, isFinishing is true, so further clicks place no second call.
		if (!isFinishing()) {
			// The number is stored before startActivity so the key is already present when the
			// interceptor receives this call.
			UtilPreferences.storeStringPreference(sharedPreferences,
					"rpm_exclude", numeroLlamar);

			// Uri.encode turns "#" into "%23", so "#N" becomes "tel:%23N" and the landline prefix
			// is not read as a URI fragment.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ Uri.encode(numeroLlamar)));
			// Below Lollipop, the intent is pinned to the com.android.phone package.
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				callIntent.setPackage("com.android.phone");				
			}
			startActivity(callIntent);
			Log.v(TAG, callIntent.getDataString());
			finish();
		}
	}
}
