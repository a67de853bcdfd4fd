/*
 * Rewrites outgoing calls into their RPM form. onReceive checks the rpm_torravo_activo switch and
 * a one-shot rpm_exclude number, passes the number through RPMFacade.removeCodigoPais, and asks
 * findNumber for the target: landlines get a # prefix, known mobiles are looked up through
 * NumeroConvertidoRPMDAO, and unknown mobiles open RPMDialog. The result is written back with
 * setResultData, and a null result cancels the call. If confirmation is enabled,
 * RPMConsultarConvertirActivity opens and the call is cancelled instead. onReceive must set the
 * tracker and DAO fields before findNumber runs, because findNumber and showDialog read them.
 */
package com.torravo.rpm;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.model.NumeroConvertidoRPM;
import com.torravo.rpm.syncadapter.SyncAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Interceptor de llamadas salientes.
 * 
 */
public class OutgoingCallInterceptor extends BroadcastReceiver {
	static final String TAG = OutgoingCallInterceptor.class.toString();

	SharedPreferences sharedPreferences;
	
	Tracker tracker;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, ">>onReceive");

		sharedPreferences = UtilPreferences.getRPMTorravoPreferences(context);

		// The default is true, so conversion runs unless the switch has been explicitly stored as
		// false.
		if (!UtilPreferences.findBooleanPreference(sharedPreferences,
				"rpm_torravo_activo", true)) {
			Log.v(TAG, "RPMTorravo desactivado");
		} else {

			// This is the raw number as the system passes it, before any normalisation.
			String oldNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
			
			// A new tracker is built for each broadcast. showDialog sends through this field, so
			// it must be set before findNumber is called.
			tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
			Log.v(TAG, oldNumber);
			
			// The exclusion is cleared as it is read, so it matches only the first call after it
			// is set. RPMConsultarConvertirActivity stores it just before redialling, which lets
			// that redialled call pass through unconverted.
			String numberExclude = findNumberForExcluding(sharedPreferences);
			// The comparison uses the number as dialled, before removeCodigoPais is applied.
			if (numberExclude != null && numberExclude.equals(oldNumber)) {
				Log.v(TAG, "Saltarse el numero.. ");
			} else {
				try {
					oldNumber = RPMFacade.removeCodigoPais(oldNumber);

					// An RPM number gets no setResultData call, so the dialled number goes through
					// unchanged.
					if (RPMFacade.isRPM(oldNumber)) {
						Log.v(TAG, "No se obtiene el RPM, por que ya es un RPM.");
						tracker.send(new  HitBuilders.EventBuilder()
					     .setCategory("Intercepcion")
					     .setAction("Intercepcion")
					     .setLabel("Ya es RPM")
					     .build());
					} else {

						// This must be assigned before findNumber, which reads the field for
						// mobile lookups.
						numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(context);
						String number = findNumber(oldNumber, context);

						// The conversion path runs only when a different number comes back. Null
						// (the dialog was opened) or an identical number (a landline with
						// rpm_torravo_fijo off, or a mobile stored without an RPM) falls to the
						// else branch.
						if (number != null && !oldNumber.equals(number)) {
							
							SharedPreferences sharedPreferencesDefault= UtilPreferences.getRPMTorravoDefaultPreferences(context);
							final boolean consultarAntesDeConvertir = UtilPreferences.findBooleanPreference(
									sharedPreferencesDefault,
									"rpm_consultar_antes_de_convertir", 
									false);
							
							if(consultarAntesDeConvertir){
								Intent consultarConvertirIntent = new Intent(context, RPMConsultarConvertirActivity.class);
						    	consultarConvertirIntent.putExtra("NUMERO_MARCADO", oldNumber);
						    	consultarConvertirIntent.putExtra("NUMERO_CONVERTIDO", number);
						    	consultarConvertirIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								context.getApplicationContext().startActivity(consultarConvertirIntent);
								// Null result data cancels the outgoing call. The confirmation
								// screen then dials whichever number the user picks, and the
								// return skips the toast, the sync and the setResultData call
								// below.
								setResultData(null);
								return;
							}

							String msg = "Se ha convertido el número " + oldNumber
									+ " a RPM: " + number;

							Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
							
							try {
								// This local shadows the field of the same name.
								NumeroConvertidoRPMDAO numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(
										context);
								// Failures in the account sync are only logged, so the converted
								// number is still dialled.
								Account mAccount = new Account("RPM Movistar",
										context.getString(R.string.account_type));
								SyncAdapter.updateRPMAccountByNumber(context, mAccount,
										numeroConvertidoRPMDAO, oldNumber);
							} catch (Exception e) {
								Log.d(TAG, "error llamando al syncadapter");
							}
							
							tracker.send(new  HitBuilders.EventBuilder()
						     .setCategory("Intercepcion")
						     .setAction("Intercepcion")
						     .setLabel("RPM Convertido")
						     .build());
						} else {
							tracker.send(new  HitBuilders.EventBuilder()
						     .setCategory("Intercepcion")
						     .setAction("Intercepcion")
						     .setLabel("No tiene RPM")
						     .build());
						}
						// For example, a landline N with rpm_torravo_fijo on yields "#N", which is
						// dialled instead. An unknown mobile yields null, so the call is cancelled
						// while RPMDialog handles it. An unchanged number dials as is.
						setResultData(number);
					}
				} catch (Exception e) {
					// This also catches "Numero no convertible" from findNumber. Since
					// setResultData is not reached, the number as dialled goes through.
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * onReceive assigns this field and findNumber reads it. Calling findNumber before onReceive
	 * has set it leaves the field null on the mobile path.
	 */
	private NumeroConvertidoRPMDAO numeroConvertidoRPMDAO;

	/**
	 * For a landline N, returns "#N" when rpm_torravo_fijo is on (the default), or N itself when it
	 * is off. For a known mobile, returns the stored result. Otherwise it opens the online lookup
	 * dialog and returns null. Throws for numbers that are neither landline nor mobile.
	 */
	public String findNumber(String oldNumber, Context context) throws Exception {
		String number = null;
		if (RPMFacade.isFijo(oldNumber)) {
			boolean flagFijos = UtilPreferences.findBooleanPreference(
					UtilPreferences.getRPMTorravoDefaultPreferences(context),
					"rpm_torravo_fijo", true);

			if (flagFijos) {
				Log.v(TAG, "El numero es fijo, se retorna el numero mas numeral");
				number = "#" + oldNumber;
			} else {
				number = oldNumber;
			}
		} else if (RPMFacade.isCelular(oldNumber)) {
			Log.v(TAG, "El numero es celular... se busca su RPM en la bd");
			NumeroConvertidoRPM numeroConvertidoFromBd = numeroConvertidoRPMDAO
					.findByNumeroOriginal(oldNumber);
			if (numeroConvertidoFromBd != null) {
				Log.v(TAG, "Numero encontrado en bd");
				// A stored result equal to the original marks a mobile without an RPM. The toast
				// warns the user, and the original is still returned, so onReceive reports "No
				// tiene RPM" and dials the number unchanged.
				if (numeroConvertidoFromBd.getNumeroResultado().equals(
						numeroConvertidoFromBd.getNumeroOriginal())) {
					Toast.makeText(context, "Línea no tiene asignado número RPM",
							Toast.LENGTH_SHORT).show();
				}
				number = numeroConvertidoFromBd.getNumeroResultado();
			} else {
				Log.v(TAG, "Consultando número RPM");
				// showDialog returns as soon as RPMDialog is started. The null returned here makes
				// onReceive cancel the call.
				showDialog(context, oldNumber);
				number = null;
			}
		} else {
			throw new Exception("Numero no convertible");
		}

		return number;
	}

	/**
	 * Adds the converted number to the contact that owns the original number. This happens only
	 * when the original belongs to a contact and the converted number has no contact or belongs to
	 * a different one; "-1" is the not-found value of both lookup helpers.
	 */
	private void insertarNumeroRPM(String oldNumber, String number, Context context) {
		String contactoNroOriginal = getContactIdByNumber(context, oldNumber);

		if (!"-1".equals(contactoNroOriginal)) {
			Log.v(TAG, "Se encontro el contacto al que pertenece el número original");

			String contactoNroConvertido = getContactIdByNumber(context, number);

			Log.v(TAG, "Contacto Nro convertido: " + contactoNroConvertido);
			if ("-1".equals(contactoNroConvertido)
					|| !contactoNroOriginal.equals(contactoNroConvertido)) {
				Log.v(TAG, "Número convertido no esta registrado, o esta registrado para otro contacto");

				// getRawContactIdFromNumber matches Phone.NUMBER exactly, while
				// getContactIdByNumber uses PhoneLookup, so the two can disagree on a differently
				// formatted number. A "-1" here skips the insert.
				String rawId = getRawContactIdFromNumber(context, oldNumber);
				Log.d(TAG, "rawId : " + rawId);
				if (!"-1".equals(rawId)) {
					Log.v(TAG, "Se registra el número para el contacto actual");
					addNumberToContact(context, rawId, number);
				}
			}
		}
	}

	private boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network. Both that case and a disconnected
		// network show the toast and return false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			Toast.makeText(context,
					"No se pudo conectar a internet para consultar si es RPM",
					Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Reads the number with a default of null, then removes the key, so it is returned only once
	 * per store.
	 */
	private String findNumberForExcluding(SharedPreferences sharedPreferences) {
		String r = UtilPreferences.findStringPreference(sharedPreferences,
				"rpm_exclude", null);
		UtilPreferences.removePreference(sharedPreferences,
				"rpm_exclude");
		return r;
	}

	/**
	 * Looks the number up through the PhoneLookup filter URI and returns the _ID of the first row
	 * as a string. It returns "-1" when the cursor is null or empty, and the cursor is closed in
	 * finally either way.
	 */
	public String getContactIdByNumber(Context context, String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String contactId = "-1";
		String contactName;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] { BaseColumns._ID,
				ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				contactName = contactLookup.getString(contactLookup
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
				contactId = contactLookup.getString(contactLookup
						.getColumnIndex(BaseColumns._ID));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return contactId;
	}

	private String getRawContactIdFromNumber(Context context, String givenNumber) {
		List<String> rawIds = new ArrayList<String>();
		String rawId = "-1";
		ContentResolver contentResolver = context.getContentResolver();

		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID };

		String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
		String[] selectionArgs = new String[] { givenNumber };

		// data1 is the column behind Phone.NUMBER, and every row shares it through the selection.
		String sortOrder = "data1";

		Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				projection, selection, selectionArgs, sortOrder);

		// Collects every raw contact id whose phone row matches exactly. Only the first is
		// returned, or "-1" if there is none.
		while (phones.moveToNext()) {
			rawIds.add(phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
			Log.d(TAG, "Given Number: " + givenNumber + "Raw ID: "
					+ rawIds.get(rawIds.size() - 1));
		}

		phones.close();

		if (!rawIds.isEmpty()) {
			rawId = rawIds.get(0);
		}

		return rawId;
	}

	private boolean addNumberToContact(Context context, String rawId, final String number) {
		Log.d(TAG, ">>addNumberToContact");
		Log.d(TAG, "rawId: " + rawId);
		Log.d(TAG, "number: " + number);
		boolean saved = true;

		try {
			// A non-numeric rawId throws NumberFormatException, which is caught below and gives
			// false, as does any failure in applyBatch.
			int rawContactID = Integer.parseInt(rawId);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			Log.d(TAG, ">>newInsert");
			// A single insert adds a Data row of the phone item type, with type mobile, under the
			// given raw contact.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
							rawContactID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)

					.build());
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			Log.d(TAG, ">>fin applyBatch");

		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			saved = false;
		}

		return saved;

	}

	/**
	 * Sends the "Consultar Online" event and then starts RPMDialog with the original number in
	 * OLD_NUMBER. FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a receiver's
	 * context rather than an activity.
	 */
	private void showDialog(Context context, String oldNumber) {
		
		tracker.send(new  HitBuilders.EventBuilder()
	     .setCategory("Intercepcion")
	     .setAction("Intercepcion")
	     .setLabel("Consultar Online")
	     .build());
		
    	Intent dialogIntent = new Intent(context, RPMDialog.class);
    	dialogIntent.putExtra("OLD_NUMBER", oldNumber);
    	dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.getApplicationContext().startActivity(dialogIntent);
		Log.d(TAG, "Mostrando dialog. ");
    }
	
	private boolean tieneFacebookInstalado(Context context){
		try 
		{
			// Returns true when the package manager knows an application with this package name,
			// and false when it throws NameNotFoundException.
			context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			return true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    return false;
		}
	}
}
