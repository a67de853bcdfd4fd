/*
 * Resolves the number passed in the OLD_NUMBER extra into its RPM form before dialling, then
 * places the call and closes. onCreate starts up to two lookups in parallel: a web query when a
 * network is up, and an SMS query when the "rpm_sms" preference is on. It counts how many it
 * started in flags_numErrors_max. Each lookup ends either in onNumberFound, which stores the
 * mapping and dials the RPM number or the original one, or in onError, which dials the original
 * number only after every started lookup has failed. callNumber finishes the activity, so its
 * isFinishing check lets only the first outcome place a call.
 */
package com.torravo.rpm;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.model.NumeroConvertidoRPM;
import com.torravo.rpm.syncadapter.SyncAdapter;

import java.util.regex.Matcher;

public class RPMDialog extends Activity implements View.OnClickListener {

	/**
	 * Preference store that callNumber writes the dialled number into under "rpm_exclude".
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Number as received in the extra; both lookups, the saved mapping and every fallback call use
	 * it.
	 */
	private String oldNumber;
	static final String TAG = OutgoingCallInterceptor.class.toString();
	Tracker tracker;//Analytics
	/**
	 * Failures reported so far through onError; compared against flags_numErrors_max, which counts
	 * the lookups onCreate started (0, 1 or 2).
	 */
	int flags_numErrors=0;
	int flags_numErrors_max=0;
	AsyncTask<String, Integer, String> asyncTaskInternet;
	AsyncTask<String, Integer, String> asyncTaskSMS;
	private NumeroConvertidoRPMDAO numeroConvertidoRPMDAO;

		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG, ">>onCreate");
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rpm_dialog);
        
        tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        this.numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(this);  
    	
        sharedPreferences = UtilPreferences.getRPMTorravoPreferences(this);
        
		// The launching intent is expected to carry the number to convert in the OLD_NUMBER extra.
		Bundle bundle= getIntent().getExtras();
		oldNumber=bundle.getString("OLD_NUMBER");
    	        
        Button btnCancel = (Button) findViewById(R.id.btnCancelar);        
        btnCancel.setOnClickListener(this);
        flags_numErrors=0;
        flags_numErrors_max=0;
        
        
        //revisamos si la conexion es por wifi o gprs, y las preferencias del usuario
        boolean isOnline = isOnline(this);
        boolean flagSMS = UtilPreferences.findBooleanPreference(UtilPreferences.getRPMTorravoDefaultPreferences(this), "rpm_sms", false);
        
        if (isOnline){
        	//si existe cobertura de internet, identificamos el rpm por internet
        	asyncTaskInternet = new InternetAsyncTask();
        	asyncTaskInternet.execute(oldNumber);
			// Each started lookup raises the count onError must reach before it gives up; with
			// both started, one failure alone does not trigger the fallback.
			flags_numErrors_max++;
        }
        
        if (flagSMS){
        	//si tenemos activa la opcion de consultarlo por sms, lo tomamos como reemplazo cuando falle de internet
        	asyncTaskSMS = new SMSAsyncTask();
        	asyncTaskSMS.execute(oldNumber);
			flags_numErrors_max++;
        }
        
        // Zero means no lookup runs, so nothing would ever reach onNumberFound or onError; the
        // original number is dialled straight away.
        if (flags_numErrors_max==0){
        	//si no hay internet ni SMS disponibles para consultar
        	Toast.makeText(this, "No se pudo conectar a internet para consultar si es RPM, \n pruebe activando los el servicio de SMS, en las preferencias de RPM Movistar", Toast.LENGTH_LONG).show();
        	
    		tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("Conversion")
	    	.setAction("Dialog")
	    	.setLabel("Error")
	    	.build());            	
        	
        	callNumber(oldNumber);
        }
	
    }
    
    protected void onResume() {
		super.onResume();
    	Log.v(TAG, ">>onResume");
    	
		tracker.setScreenName("/RPMDialog");
		tracker.send(new HitBuilders.AppViewBuilder().build());

    }


	/**
	 * Dials the given number and closes the dialog, first storing the number under "rpm_exclude".
	 * The isFinishing guard turns every call after the first into a no-op, which matters because
	 * both lookups, onError and the cancel button can all reach this method.
	 */
	private void callNumber(String numeroConvertido) {
		if (! isFinishing()){
            UtilPreferences.storeStringPreference(sharedPreferences, "rpm_exclude", numeroConvertido);
            // Uri.encode percent-encodes a leading '#' as "%23", so an RPM number such as
            // "#123456" is not read as a URI fragment.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(numeroConvertido)));
            //Para no volver a probar con el interceptor
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            	callIntent.setPackage("com.android.phone");
            startActivity(callIntent);
            
            Log.v(TAG, callIntent.getDataString());
            
            // finish() is what makes isFinishing true, so it blocks later calls and also ends the
            // SMS task's wait loop.
            finish();
		}
	}
	
	/**
	 * Web lookup; it ignores its parameters and reads oldNumber from the activity. Any Throwable
	 * from the lookup is reported to onError and the task yields null.
	 */
	class InternetAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			String numero = null;
	     	try{
	     		// Gives the "Informacion" field of the web service reply, which may be an RPM
	     		// number, other text, or null.
	     		numero = RPMFacade.convertNumber(oldNumber);
	     	}catch (Throwable e){
	    		
	    		Log.e(RPMDialog.TAG, "Error al convertir el numero", e);
	    		
	    		//error al convertir el numero, o no hay señal de internet
	    		onError(oldNumber, "Error al obtener el número desde la página de Movistar.");

	     	}
			// null here, whether from a failure or an absent field, makes onNumberFound do
			// nothing.
			return numero;
		}    	
		
     	@Override
     	protected void onPostExecute(String result){
     		RPMDialog.this.onNumberFound(result);	         		
     	}		
	}
	
	/**
	 * Saves one original-to-result mapping with no expiry date; the callers here ignore the
	 * returned value.
	 */
	private long nuevoNumeroConvertido(String oldNumber, String numeroConvertido) {
	    NumeroConvertidoRPM numeroConvertidoFromBd = new NumeroConvertidoRPM();
	    numeroConvertidoFromBd.setNumeroOriginal(oldNumber);
	    numeroConvertidoFromBd.setNumeroResultado(numeroConvertido);
	    numeroConvertidoFromBd.setFechaVencimiento(null);

	    return this.numeroConvertidoRPMDAO.insertar(numeroConvertidoFromBd);
	  }

	/**
	 * Cancel skips the lookup and dials the original number; lookups still running then find the
	 * activity finishing and place no call.
	 */
	@Override
	public void onClick(View view) {
		//user press cancel button
		callNumber(oldNumber);
	}

	/**
	 * SMS lookup: texts the number to 4444, then waits up to 15 seconds for IncomingSms to fill
	 * numeroConvertido. The field is volatile because the receiver writes it on the main thread
	 * while doInBackground polls it on a worker thread.
	 */
	class SMSAsyncTask extends AsyncTask<String, Integer, String> {
	
			private BroadcastReceiver smsReceiver;
			/**
			 * null means no reply yet, "" means a reply arrived with no RPM number in it, and any
			 * other value is the matched RPM text.
			 */
			public volatile String numeroConvertido=null;
			
		@Override
		protected String doInBackground(String... params) {

			//el numero de telefono al cual enviamos el SMS
            SmsManager smsManager = SmsManager.getDefault();
            // The dialled number itself is the message body; no sent or delivery intents are
            // requested.
            smsManager.sendTextMessage("4444", null, oldNumber, null, null);
	        
	        //empezamos a registrar el smsReceiver para leer el sms de respuesta de movistar
	        smsReceiver = new IncomingSms(this);
	        IntentFilter filter = new IntentFilter();
		    filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		    // Highest priority, so this receiver sees the incoming SMS ahead of other
		    // ordered-broadcast receivers; abortBroadcast relies on that.
		    filter.setPriority(Integer.MAX_VALUE);
			try{
		    	// If registration throws, the loop below just runs out its 15 seconds and the task
		    	// reports an error.
		    	registerReceiver(smsReceiver, filter);
			} catch (Throwable e) {
				Log.e(TAG, "Error creando el sms receiver", e);
			}
            
			// esperar hasta que exista respuesta
			long endTime = System.currentTimeMillis() + 15*1000;
			// Polls every 500 ms and stops on a reply, after 15 s, or once the activity is
			// finishing because another path already dialled.
			while (numeroConvertido == null && System.currentTimeMillis() < endTime && !isFinishing()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					break;
				}
			}
			Log.d(RPMDialog.TAG, "Se convirtio el sms?: " + numeroConvertido);
			
			// Also reached when the activity finished first; onError then counts a failure, but
			// callNumber does nothing.
			if (numeroConvertido == null){
				//Si terminó sin Haber obtenido respuesta, es porque hubo problemas con rpm
	    		onError(oldNumber, "El servicio de sms de Movistar no responde.");
			}
            	            
			return numeroConvertido;
		}
		
     	@Override
     	protected void onPostExecute(String result){
     		// A result of "" reaches onNumberFound as a non-RPM answer, so the original number is
     		// dialled.
     		RPMDialog.this.onNumberFound(result);
        	// The receiver may already have unregistered itself after reading a reply, so a
        	// failure here is expected and ignored.
        	try{
        		unregisterReceiver(smsReceiver);
        	}catch (Exception e) {
        		//No registradrado todavia
        	}

     	}
     	
     	/**
     	 * Receives SMS_RECEIVED broadcasts while the task waits and writes the outcome into the
     	 * task's numeroConvertido.
     	 */
     	class IncomingSms extends BroadcastReceiver {
     	    final SmsManager sms = SmsManager.getDefault();
     	    private final SMSAsyncTask smsAsyncTask;
     	     
     	    public IncomingSms(SMSAsyncTask smsAsyncTask) {
	    			this.smsAsyncTask = smsAsyncTask;
		    }

			/**
			 * Each PDU is decoded separately, and only messages whose sender reads exactly "4444"
			 * are inspected.
			 */
			public void onReceive(Context context, Intent intent) {
	     	    final Bundle bundle = intent.getExtras();
		    	try{
		            if(bundle != null) {
		                final Object[] pdusObj = (Object[]) bundle.get("pdus");
		                for(int i = 0; i < pdusObj.length; i++) {
		                    
		                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
		                    String senderNum = currentMessage.getDisplayOriginatingAddress();
		                    String message = currentMessage.getDisplayMessageBody();
		                    
		                    if ("4444".equals(senderNum)){
				            	// find() takes the first RPM-shaped substring, e.g. a body
				            	// containing "#123456789" yields "#123456789"; with no match the
				            	// value becomes "" so the wait loop still ends.
				            	Matcher m = RPMFacade.RPM_PATTERN.matcher(message);
				            	if (m.find())
				            		smsAsyncTask.numeroConvertido = m.group();
				            	else
				            		smsAsyncTask.numeroConvertido = "";
				            	
				            	Log.d(RPMDialog.TAG, "Numero convertido por sms: " +smsAsyncTask.numeroConvertido);
		                    	try{
		                    		//evitamos que el sms entre el la bandeja
		                    		abortBroadcast();
					        	} catch (Exception e) {
					        		Log.e(RPMDialog.TAG, "Error abortando el sms", e);
					        	}
				            	
		                    }

		                }
		            }
	
		    	} catch (Exception e) {
		            // Any failure while decoding leaves the task waiting as if no reply had come.
		            smsAsyncTask.numeroConvertido = null;
	
		    	} finally {
		    		// Unregisters only once a value is set, so unrelated SMS keep the receiver
		    		// listening.
		    		if (smsAsyncTask.numeroConvertido != null)
	        			RPMDialog.this.unregisterReceiver(this);
		    	}
		    	
			}
			protected void onPostExecute(String result) {
				RPMDialog.this.onNumberFound(result);
			}
    	}

	}
	
	/**
	 * Decides what to dial from a lookup result. null is ignored, leaving the outcome to the other
	 * lookup or to onError. A value that isRPM accepts in full is saved against oldNumber,
	 * triggers the contact update and is dialled. Any other value, "" included, is saved as
	 * oldNumber mapping to itself, and the original number is dialled.
	 */
	protected void onNumberFound(String result) {
     	String numeroConvertido=result;

        if (numeroConvertido!=null){
         	//si existe un numeroConvertido, entonce es por ser éxito en la conversion
        	if (RPMFacade.isRPM(numeroConvertido)){
        		Log.v(TAG, "Guardamos el numero RPM");
        		
        		nuevoNumeroConvertido(oldNumber, numeroConvertido);
        		
        		tracker.send(new HitBuilders.EventBuilder()
    	    	.setCategory("Conversion")
    	    	.setAction("Dialog")
    	    	.setLabel("Tiene RPM")
    	    	.build());            	

        		//Actualizamos el numero de la agenda
        		EjecutarActualizacionDeContactoAgendaTask eatask
        	      = new EjecutarActualizacionDeContactoAgendaTask();
        		// Runs on its own task so the contact update does not hold up the call placed just
        		// below.
        		eatask.execute(oldNumber);

        	} else {
        		Log.v(TAG, "Guardamos que el numero ingresado no tiene numero RPM");

        		//numero no tiene rpm
                Toast.makeText(this, "Línea no tiene asignado número RPM", Toast.LENGTH_SHORT).show();
                
                // Storing the number as its own result records that it has no RPM.
                nuevoNumeroConvertido(oldNumber, oldNumber);
                
        		tracker.send(new HitBuilders.EventBuilder()
    	    	.setCategory("Conversion")
    	    	.setAction("Dialog")
    	    	.setLabel("No tiene RPM")
    	    	.build());            	
                
        		numeroConvertido=oldNumber;
        		
        	}
        	
        	callNumber(numeroConvertido);
        }
	}
	
	/**
	 * Called from the worker threads of both lookups, hence runOnUiThread for the Toast. With two
	 * lookups started, the first failure only counts; the second (flags_numErrors 2 >= max 2)
	 * shows the message and dials the original number.
	 */
	private void onError(String number, final String message){
		flags_numErrors++;
		if (flags_numErrors>=flags_numErrors_max){
			runOnUiThread(new Runnable() {
			     public void run() {
					Toast.makeText(RPMDialog.this, message, Toast.LENGTH_LONG).show();
			     }
			});
			
        	tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory("Conversion")
	    	.setAction("Dialog")
	    	.setLabel("Error")
	    	.build());            	
			
    		callNumber(number);
		}
	}
	/**
	 * Unlike onError, counts nothing and falls back to the given number at once.
	 */
	private void onServicioNoDisponible(String number, final String message){
		runOnUiThread(new Runnable() {
		     public void run() {
				Toast.makeText(RPMDialog.this, message, Toast.LENGTH_LONG).show();
		     }
		});

    	tracker.send(new HitBuilders.EventBuilder()
    	.setCategory("Conversion")
    	.setAction("Dialog")
    	.setLabel("Servicio No Disponible")
    	.build());         	

    	callNumber(number);
		
	}
	/**
	 * True when there is an active network that is connected or still connecting.
	 */
	private boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Pushes a mapping into the contacts through the sync adapter for the fixed account;
	 * numbers[0] is the original number. Errors are logged and dropped.
	 */
	class EjecutarActualizacionDeContactoAgendaTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... numbers) {
			
			try{
				NumeroConvertidoRPMDAO numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(RPMDialog.this);
				
				Account newAccount = new Account("RPM Movistar", getApplicationContext().getString(R.string.account_type));
				SyncAdapter.updateRPMAccountByNumber(getApplicationContext(), newAccount, numeroConvertidoRPMDAO, numbers[0]);

			}catch (Exception e) {
				Log.e(TAG, "Error al actualizar el contacto", e);
			}
			return null;
		}
		
	}
	
}
