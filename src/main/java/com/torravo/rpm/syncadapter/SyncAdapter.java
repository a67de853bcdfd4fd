package com.torravo.rpm.syncadapter;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torravo.rpm.Constantes;
import com.torravo.rpm.R;
import com.torravo.rpm.RPMFacade;
import com.torravo.rpm.UtilPreferences;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.model.NumeroConvertidoRPM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementación de la lógica de negocio para sincronizar la lista de contactos
 * de RPM en Movistar para una cuenta de usuario del teléfono.
 *
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    static final String TAG = SyncAdapter.class.toString();
    
    /**
     * A single notification ID is shared by the progress, finished and error notifications, so
     * each notify call replaces the previous one and the finished or error one stays.
     */
    private static final int RPM_PROGRESS_ID = 12; 

    // Almacenamiento de datos, access a la bd de NumeroConvertidoRPM.
    NumeroConvertidoRPMDAO numeroConvertidoRPMDAO;

    /**
     * Constructor
     * @param context The Context this adapter is attached to
     * @param autoInitialize Whether the Sync Adapter should initialize itself
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(context);
    }

    /**
     * A sync started by the framework does nothing. All contact work is done only by the static
     * update methods below.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // No realiza ninguna acción.
    }
    /**
     * Método que trae la informaciòn de los contactos para el número.
     */
    public static ArrayList<String[]> getContactosByNumber(final Context context, String numero) {

        ContentResolver cr = context.getContentResolver();
    	ArrayList<String[]> ids = new ArrayList<String[]>();
    	Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numero));
        Cursor cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null, null);
        if (cursor != null){
        	while (cursor.moveToNext()){
		        String _id = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));
		        String nombre = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
		        Log.d(TAG, "nombre: " + nombre);
		        
		        String[] ar = { _id, nombre };
		        ids.add(ar);
		        
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    	
        return ids;
   	
    }
    
    /**
     * Shared guard for updateRPMAccounts and updateRPMAccounts2. A second call made while either
     * is running returns at once. The flag is cleared in their finally blocks, so a failed pass
     * does not block later ones. updateRPMAccountByNumber never reads it, and updateRPMAccounts2
     * calls it while the flag is set.
     */
    public static boolean ejecutando = false;
    
    /**
     * Actualizar los rpm de un contacto con número que llegó como parámetro.
     * @param account Cuenta Torravo de contactos del teléfono.
     * @param numeroConvertidoRPMDAO Acceso a la base de datos.
     */
    public static void updateRPMAccountByNumber(final Context context, final Account account, final NumeroConvertidoRPMDAO numeroConvertidoRPMDAO, String numeroContacto) {
    	
        Log.d(TAG, ">> updateRPMAccountByNumber START");

        Log.d(TAG, ">> numero a actualizar: "+numeroContacto);
        // traer el contacto a modificar
        ArrayList<String []> contactos = getContactosByNumber(context, numeroContacto);
            
        final ContentResolver mContentResolver = context.getContentResolver();
        Cursor cursor;
        // An empty lookup result leaves the contacts untouched and only logs.
        if (!contactos.isEmpty()) {

            // Este código se asegura que no se vuelva a actualizar los de torravo
            List<Integer> rawContactTorravoUpdated = new ArrayList<Integer>();

            for (String[] contactoArr : contactos) {
                final String contactId = contactoArr[0];
                final String name = contactoArr[1];

                // -1 means the contact has no raw contact in this account yet. updateTorravoNumbers
                // then creates one, unless there is nothing to add.
                int rawContactIdTorravo = -1 ;

                cursor = context.getContentResolver().query(
                        RawContacts.CONTENT_URI,
                        new String[]{RawContacts._ID},
                        ContactsContract.RawContacts.CONTACT_ID + " = ? AND "
                                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?",
                        new String[]{String.valueOf(contactId), account.type}, null);
                try {
                    // Only the first Torravo raw contact of the contact is considered.
                    if (cursor.moveToFirst()) {
                        rawContactIdTorravo = cursor.getInt(cursor.getColumnIndex(RawContacts._ID));

                        if (rawContactTorravoUpdated.contains(rawContactIdTorravo)) {
                            // The continue runs inside the try, so the finally still closes the
                            // cursor.
                            continue;
                        } else {
                            rawContactTorravoUpdated.add(rawContactIdTorravo);
                        }


                    }
                } finally {
                    cursor.close();
                }

                String WHERE = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        + " = ?";
                String[] PARAMS = {String.valueOf(contactId)};
                cursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        WHERE,
                        PARAMS,
                        null);

                // Ninguna fila, el contacto no tiene el teléfono.
                if (cursor.getCount() == 0) {
                    // Closed here because the continue skips the close after the loop.
                    cursor.close();
                    continue;
                }

                Set<String> currentRPMTorravoNumbers = new HashSet<String>();
                Set<String> phoneNumbersConverted = new HashSet<String>();
                int rawContactId = -1;
                // Iterar todos los números del contacto.

                Log.d(TAG, ">> name: " + name);
                while (cursor.moveToNext()) {

                    String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    // The country code is stripped first, so isCelularOrRPM, the DAO lookup and
                    // the set comparisons below all work on the same form of the number.
                    String number = RPMFacade.removeCodigoPais(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)));

                    Log.d(TAG, ">> number: " + number);


                    // contemplar solo números celulares
                    if (!RPMFacade.isCelularOrRPM(number)) {
                        Log.d(TAG, "no es (celular o rpm)");

                        continue;
                    }
                    // Numbers already in the Torravo account are the current state. Numbers from
                    // other accounts are the sources to convert.
                    if (account.type.equals(accountType)) {
                        currentRPMTorravoNumbers.add(number);
                    } else {
                        // no incluir los números que ya están del lado de RPM
                        if (rawContactId == -1) {
                            rawContactId = Integer.parseInt(
                                    cursor.getString(
                                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
                                    ));
                        }
                        // Convertir el número si está con caducidad

                        NumeroConvertidoRPM rpmBd = SyncAdapter.findNumeroConvertidoFromBd(numeroConvertidoRPMDAO, number);

                        // Numbers with no stored conversion are skipped. The new object built here
                        // is discarded by the continue.
                        if (rpmBd == null) {
                            Log.d(TAG, ">> no esta en la bd");
                            rpmBd = new NumeroConvertidoRPM();
                            rpmBd.set_id(0);
                            continue;
                        }


                        // solo se puede obtener el númeroconvertido de la bd cuando se trata de un RPM
                        Log.d(TAG, ">> es un rpm?");
                        // Equal original and result means no conversion exists, so only a
                        // differing result is shown on the Torravo side.
                        if (!rpmBd.getNumeroOriginal().equals(rpmBd.getNumeroResultado())) {
                            phoneNumbersConverted.add(rpmBd.getNumeroResultado());
                        }
                    }
                }
                cursor.close();



                // Comparar los números contemplados con los números del directorio
                // de la cuenta torravo
                Set<String> numbersToRemove = new HashSet<String>(
                        currentRPMTorravoNumbers);
                // Set differences between what the Torravo side has (A) and what it should have (B).
                // For example, A = {x, y} and B = {y, z} give remove = {x} and add = {z}.
                numbersToRemove.removeAll(phoneNumbersConverted);
                Set<String> numbersToAdd = new HashSet<String>(phoneNumbersConverted);
                numbersToAdd.removeAll(currentRPMTorravoNumbers);

                // When nothing is left to show and a Torravo raw contact exists, the whole raw
                // contact is deleted instead of its numbers one by one. With no Torravo raw contact,
                // both sets are empty and updateTorravoNumbers makes no change.
                if (phoneNumbersConverted.isEmpty() && rawContactIdTorravo != -1) {
                    // borrar el contacto si ya no tiene números en el lado
                    // torravo
                    mContentResolver
                            .delete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI),
                                    RawContacts.CONTACT_ID + " = ? AND "
                                            + RawContacts.ACCOUNT_TYPE + " = ?",
                                    new String[]{String.valueOf(contactId),
                                            account.type});
                } else {
                    updateTorravoNumbers(mContentResolver, account, name, rawContactId,
                            rawContactIdTorravo, numbersToAdd, numbersToRemove);
                }
            }
        }
        else {
            Log.d(TAG, ">> no se encontró ningún contacto");
        }
        Log.d(TAG, ">> updateRPMAccountByNumber END");

    }
    
    /** Actualizar los contactos y verificar el proveedor de los números.
     * @param account Cuenta torravo para generar todos los contactos.
     * @param numeroConvertidoRPMDAO DAO base de datos para revidar las fechas con las de la consulta.
     */
    public static void updateRPMAccounts(final Context context, final Account account, final NumeroConvertidoRPMDAO numeroConvertidoRPMDAO, final boolean fast) {
    	try {

            if (ejecutando) {
                Log.d(TAG, "Se omite ejecución, ya se está ejecutando");
                    return; // se sale, hay otro que ya se está ejecutando.
            }
            ejecutando = true;
			NotificationManager mNotifyManager  = null;
			NotificationCompat.Builder mBuilder = null;

			final ContentResolver mContentResolver = context.getContentResolver();

            int rawContactId;

			// The expiry date is computed once for the whole pass: now plus DIAS_VIGENCIA days. If
			// that were 7, rows written on day 1 would expire on day 8.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, Constantes.DIAS_VIGENCIA);
			Date fechaVencimiento = cal.getTime();

			// "Now" is fixed once, so every number in the pass is judged against the same instant.
			Date fechaActual = new Date();

			try {

				// Limpiar los contactos la primera vez
				limpiarContactos(context, mContentResolver, account);

    			Log.d(TAG, "SINCRONIZANDOOOO");
				mNotifyManager = (NotificationManager) context.
						getSystemService(Context.NOTIFICATION_SERVICE);

                // In fast mode mBuilder stays null, so every later use of it sits behind !fast.
                if (!fast) {
                    mBuilder = new NotificationCompat.Builder(context);

                    mBuilder.setContentTitle("Actualizando directorio RPM")
                            .setContentText("Obteniendo nuevos números RPM")
                            .setSmallIcon(R.drawable.ic_stat_m_movistar);
                }
				
				Cursor contacts = context.getContentResolver().query(Contacts.CONTENT_URI,
			            new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null,
			            null, null);
                final int numContactos = contacts.getCount();
                int contadorNumerosEvaluados = 0;

                // Este código se asegura que no se vuelva a actualizar los de torravo
                List<Integer> rawContactTorravoUpdated = new ArrayList<Integer>();

			    while (contacts.moveToNext()){
                    contadorNumerosEvaluados++;

                    if (!fast) {
                        // Percentage in integer math, for example the 37th of 200 contacts gives
                        // 37 * 100 / 200 = 18. numContactos cannot be zero here, because the loop
                        // runs only when rows exist.
                        mBuilder.setProgress(100, contadorNumerosEvaluados * 100 / numContactos, false);
                        Notification noti = mBuilder.build();
                        // Ongoing, so the user cannot dismiss the progress notification while the
                        // pass runs.
                        noti.flags = Notification.FLAG_ONGOING_EVENT;
                        mNotifyManager.notify(RPM_PROGRESS_ID, noti);
                    }

				    final String name = contacts.getString(contacts
	                        .getColumnIndex(Contacts.DISPLAY_NAME));

	                int contactId = Integer.parseInt(contacts.getString(contacts.
	                		getColumnIndex(Contacts._ID)));
	                Log.d(TAG, "contactId: " + contactId);

	                int rawContactIdTorravo = -1;
	                
	                Cursor cursor = context.getContentResolver().query(
	                        RawContacts.CONTENT_URI,
	                        new String[] { RawContacts._ID },
	                        ContactsContract.RawContacts.CONTACT_ID
	                                + " = ? AND "
	                                + ContactsContract.RawContacts.ACCOUNT_TYPE
	                                + " = ?",
	                        new String[] { String.valueOf(contactId),
	                                account.type }, null);


	                try {
	                    if (cursor.moveToFirst()) {
	                        rawContactIdTorravo = cursor
	                                .getInt(cursor
	                                        .getColumnIndex(ContactsContract.RawContacts._ID));

                            // The continue runs inside the try, so the finally still closes the
                            // cursor.
                            if (rawContactTorravoUpdated.contains(rawContactIdTorravo)) {
                                continue;
                            } else {
                                rawContactTorravoUpdated.add(rawContactIdTorravo);
                            }


	                    }
	                } finally {
	                    cursor.close();
	                }

		            String WHERE = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
		            String[] PARAMS = {String.valueOf(contactId)};
		            cursor = context.getContentResolver().query(
		            		ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		            		null,
		            		WHERE, 
		            		PARAMS, 
		            		null);
		            
		            // Ninguna fila, el contacto no tiene el teléfono.
		            if (cursor.getCount() == 0) {
                        // Closed here because the continue skips the close after the loop.
                        cursor.close();
                        continue;
		            }
		            
		            Set<String> currentRPMTorravoNumbers = new HashSet<String>();
		            Set<String> phoneNumbersConverted = new HashSet<String>();


		            // Reset for each contact, so the aggregation partner always belongs to the
		            // current contact.
		            rawContactId=-1;
		            // Iterar todos los números del contacto.

                    Log.d(TAG, ">> name: " + name);
		            while (cursor.moveToNext()) {

                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
		                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                        // The country code is stripped before classifying, looking up and
                        // comparing the number.
                        number = RPMFacade.removeCodigoPais(number);

                        Log.d(TAG, ">> number: " + number);


                        // contemplar solo números celulares
                        if (RPMFacade.isCelularOrRPM(number)) {
                            Log.d(TAG, ">> es celular o rpm");

                            if (account.type.equals(accountType)) {
                                currentRPMTorravoNumbers.add(number);
                            } else {
                                Log.d(TAG, ">> no es de la cuenta torravo");

                                // no incluir los números que ya están del lado de RPM
                                if (rawContactId == -1) {
                                    // Only the first non-Torravo raw contact is kept as the
                                    // aggregation partner.
                                    rawContactId = Integer.parseInt(
                                            cursor.getString(
                                                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
                                            ));
                                }

                                // Convertir el número si está con caducidad

                                NumeroConvertidoRPM rpmBd = SyncAdapter.findNumeroConvertidoFromBd(numeroConvertidoRPMDAO, number);

                                if (rpmBd == null) {
                                    Log.d(TAG, ">> no esta en la bd");
                                    // está en caducidad, hay que actualizar
                                    rpmBd = new NumeroConvertidoRPM();
                                    // ID 0 marks a row that does not exist yet. It decides insert
                                    // versus update below.
                                    rpmBd.set_id(0);
                                }



                                // Conversion is needed when no expiry is stored, which includes
                                // the new object just created, or when the stored date has passed
                                // and the pass is not fast. In fast mode only numbers never stored
                                // get converted.
                                if (rpmBd.getFechaVencimiento() == null ||
                                        (fechaActual.getTime() > rpmBd.getFechaVencimiento().getTime() && !fast)) {



                                    String newNumber;

                                    // Conversion is tried twice. If the retry also fails, the
                                    // number is skipped for this contact and nothing is stored, so
                                    // a later pass tries again.
                                    try {
                                        newNumber = RPMFacade.convertNumber(number);
                                    } catch (Exception ex) {
                                        Log.d(TAG, "error: " + ex.getMessage());

                                        try {
                                            newNumber = RPMFacade.convertNumber(number);
                                        } catch (Exception e) {
                                            continue;
                                        }
                                    }

                                    // si no es celular o rpm no se consideran
                                    if (!RPMFacade.isCelularOrRPM(newNumber)) {
                                        newNumber = number;
                                    }

                                    // el 'number' es el número celular antes de convertirlo
                                    // newNumber es mismo número global después de convertirlo
                                    // o el RPM en caso de no haberse convertido.

                                    // si significa que ya es número antiguo y no se convirtió
                                    rpmBd.setNumeroOriginal(RPMFacade.isCelular(number) ? number : newNumber);
                                    rpmBd.setNumeroResultado(RPMFacade.isCelular(number) ? newNumber : number);

                                    // Each write pushes the expiry DIAS_VIGENCIA days forward from
                                    // the start of this pass.
                                    rpmBd.setFechaVencimiento(fechaVencimiento);

                                    if (rpmBd.get_id() == 0) {
                                        Log.v(TAG, ">> insertar");
                                        numeroConvertidoRPMDAO.insertar(rpmBd);
                                    } else {
                                        Log.v(TAG, ">> actualizar");
                                        numeroConvertidoRPMDAO.actualizar(rpmBd);
                                    }

                                }

                                // si son las mismas es que no convertirá... no hay por qué incluirlo
                                // se resta así el proceso es más rápido. Si son diferentes se agregan
                                // a los números actuales convertidos
                                Log.d(TAG, ">> es un rpm?");
                                // Adds the stored result. For a contact that already holds an RPM,
                                // the result is that same RPM.
                                if (!rpmBd.getNumeroOriginal().equals(rpmBd.getNumeroResultado())) {
                                    Log.d(TAG, ">> es un rpm y preparamos para la bd");
                                    phoneNumbersConverted.add(rpmBd.getNumeroResultado());
                                }

                            }
                        }
		            }
		            cursor.close();


		            // Comparar los números contemplados con los números del directorio
		            // de la cuenta torravo
		            // (A - B) => Números para eliminar
		            Set<String> numbersToRemove = new HashSet<String>(
		            		currentRPMTorravoNumbers);
		            numbersToRemove.removeAll(phoneNumbersConverted);
		            // (B - A) => Números para insertar
		            Set<String> numbersToAdd = new HashSet<String>(phoneNumbersConverted);
		            numbersToAdd.removeAll(currentRPMTorravoNumbers);

                    // When nothing is left to show and a Torravo raw contact exists, the whole raw
                    // contact is deleted. With no Torravo raw contact, both sets are empty and
                    // nothing is written.
                    if (phoneNumbersConverted.isEmpty() && rawContactIdTorravo != -1) {
                        // borrar el contacto si ya no tiene números en el lado
                        // torravo
                        mContentResolver
                                .delete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI),
                                        RawContacts.CONTACT_ID + " = ? AND "
                                                + RawContacts.ACCOUNT_TYPE + " = ?",
                                        new String[]{String.valueOf(contactId),
                                                account.type});
                    } else {
                        updateTorravoNumbers(mContentResolver, account, name, rawContactId,
                                rawContactIdTorravo, numbersToAdd, numbersToRemove);
                    }

			    }
			    
			    contacts.close();

                if (!fast) {
                    /*
                     * FINALIZAR
                     */
                    mBuilder.setContentTitle("Directorio RPM actualizado")
                            // Removes the progress bar
                            .setProgress(0, 0, false);
                    mBuilder.setContentText("Se actualizó el directorio RPM del teléfono");
                    mBuilder.setSmallIcon(R.drawable.ic_stat_m_movistar);

                    Notification noti = mBuilder.build();
                    mNotifyManager.notify(RPM_PROGRESS_ID, noti);

                }
		    } catch (final Throwable th) {
		        Log.e(TAG, "Error al convertir el número", th);

                if (!fast) {
                    mBuilder.setContentTitle("Directorio RPM no pudo ser actualizado")
                            // Removes the progress bar
                            .setProgress(0, 0, false);
                    mBuilder.setContentText("Hubo un error al tratar de convertir los números");
                    mBuilder.setSmallIcon(R.drawable.ic_stat_m_movistar);

                    Notification noti = mBuilder.build();
                    mNotifyManager.notify(RPM_PROGRESS_ID, noti);
                }

				
		    } finally {
		    	ejecutando = false;
		    }
		    
			// Sent after every pass that got past the guard, failed ones included, because the
			// inner catch swallows the error.
			Tracker mTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
	        mTracker.send(new HitBuilders.EventBuilder()
	        .setCategory("Conversion")
	        .setAction("SyncAdapter")
	        .setLabel("Terminado").build());

		    Log.i(TAG, "fin...");
    	} catch (final Throwable th) {
    		throw th;
    	}

    }
    /** Actualizar los contactos y verificar el proveedor de los números.
     * @param account Cuenta torravo para generar todos los contactos.
     * @param numeroConvertidoRPMDAO DAO base de datos para revidar las fechas con las de la consulta.
     */
    public static void updateRPMAccounts2(final Context context, final Account account, final NumeroConvertidoRPMDAO numeroConvertidoRPMDAO) {
    	try {

            if (ejecutando) {
                Log.d(TAG, "Se omite ejecución, ya se está ejecutando");
                return; // se sale, hay otro que ya se está ejecutando.
            }
            ejecutando = true;
			NotificationManager mNotifyManager  = null;
			NotificationCompat.Builder mBuilder = null;

			final ContentResolver mContentResolver = context.getContentResolver();


			try {

    			Log.d(TAG, "SINCRONIZANDOOOO");
				mNotifyManager = (NotificationManager) context.
						getSystemService(Context.NOTIFICATION_SERVICE);

                mBuilder = new NotificationCompat.Builder(context);

                mBuilder.setContentTitle("Actualizando directorio RPM")
                        .setContentText("Obteniendo nuevos números RPM")
                        .setSmallIcon(R.drawable.ic_stat_m_movistar);

				// Limpiar los contactos la primera vez
				limpiarContactos(context, mContentResolver, account);
				
				Cursor contacts = context.getContentResolver().query(Contacts.CONTENT_URI,
			            new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null,
			            null, null);
                final int numContactos = contacts.getCount();
                int contadorNumerosEvaluados = 0;

                // Este código se asegura que no se vuelva a actualizar los de torravo
                List<Integer> rawContactTorravoUpdated = new ArrayList<Integer>();

                // A list, not a set, so a number present in several contacts is converted and
                // stored once per occurrence.
                ArrayList<String> listNumbersToconvert = new ArrayList<String>();

			    while (contacts.moveToNext()){
                    contadorNumerosEvaluados++;

                    // primer 10% del progreso: recorrer los contactos
                    mBuilder.setProgress(100, contadorNumerosEvaluados * 10 / numContactos, false);
                    Notification noti = mBuilder.build();
                    mNotifyManager.notify(RPM_PROGRESS_ID, noti);

				    final String name = contacts.getString(contacts
	                        .getColumnIndex(Contacts.DISPLAY_NAME));

	                int contactId = Integer.parseInt(contacts.getString(contacts.
	                		getColumnIndex(Contacts._ID)));
	                Log.d(TAG, "contactId: " + contactId);

	                Cursor cursor = context.getContentResolver().query(
	                        RawContacts.CONTENT_URI,
	                        new String[] { RawContacts._ID },
	                        ContactsContract.RawContacts.CONTACT_ID
	                                + " = ? AND "
	                                + ContactsContract.RawContacts.ACCOUNT_TYPE
	                                + " = ?",
	                        new String[] { String.valueOf(contactId),
	                                account.type }, null);


	                try {
	                    if (cursor.moveToFirst()) {
	                        int rawContactIdTorravo = cursor
	                                .getInt(cursor
	                                        .getColumnIndex(ContactsContract.RawContacts._ID));

                            // Here the Torravo raw contact ID is read only to skip contacts whose
                            // Torravo raw contact was already handled. The continue still closes the
                            // cursor through the finally.
                            if (rawContactTorravoUpdated.contains(rawContactIdTorravo)) {
                                continue;
                            } else {
                                rawContactTorravoUpdated.add(rawContactIdTorravo);
                            }


	                    }
	                } finally {
	                    cursor.close();
	                }

		            String WHERE = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
		            String[] PARAMS = {String.valueOf(contactId)};
		            cursor = context.getContentResolver().query(
		            		ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		            		null,
		            		WHERE, 
		            		PARAMS, 
		            		null);
		            
		            // Ninguna fila, el contacto no tiene el teléfono.
		            if (cursor.getCount() == 0) {
                        // Closed here because the continue skips the close after the loop.
                        cursor.close();
                        continue;
		            }

		            int rawContactId=-1;
		            // Iterar todos los números del contacto.

                    Log.d(TAG, ">> name: " + name);
		            while (cursor.moveToNext()) {

                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
		                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));

                        number = RPMFacade.removeCodigoPais(number);

                        Log.d(TAG, ">> number: " + number);


                        // contemplar solo números celulares
                        if (RPMFacade.isCelularOrRPM(number)) {
                            Log.d(TAG, ">> es celular o rpm");

                            if (!account.type.equals(accountType)) {
                                Log.d(TAG, ">> no es de la cuenta torravo");



                                // no incluir los números que ya están del lado de RPM
                                if (rawContactId == -1) {
                                    rawContactId = Integer.parseInt(
                                            cursor.getString(
                                                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
                                            ));
                                }

                                listNumbersToconvert.add(number);

                            }
                        }

		            }
		            cursor.close();

			    }
			    
			    contacts.close();


                // The expiry date is taken after the collection phase, just before the conversions
                // are stored.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_YEAR, Constantes.DIAS_VIGENCIA);
                Date fechaVencimiento = cal.getTime();



                int i = 0;
                int len = listNumbersToconvert.size();

                Log.d(TAG, "a punto de preguntarle a movistar sobre ciertos numeros : "+len);
                for (String number: listNumbersToconvert) {
                    // el 90% restante del progreso: convertir los números
                    mBuilder.setProgress(100, i*90/len + 10, false);
                    Notification noti = mBuilder.build();
                    mNotifyManager.notify(RPM_PROGRESS_ID, noti);

                    Log.d(TAG, "buscando numero: "+number);

                    String newNumber;

                    try {
                        newNumber = RPMFacade.convertNumber(number);
                    } catch (Exception ex) {
                        Log.d(TAG, "error: " + ex.getMessage());

                        try {
                            newNumber = RPMFacade.convertNumber(number);
                        } catch (Exception e) {
                            // Counted before skipping, so the progress still advances when a
                            // conversion fails twice.
                            i++;
                            continue;
                        }
                    }

                    // si no es celular o rpm no se consideran
                    if (!RPMFacade.isCelularOrRPM(newNumber)) {
                        // A result that is neither mobile nor RPM counts as "no conversion", so
                        // original and result end up equal.
                        newNumber = number;
                    }

                    // Convertir el número si está con caducidad
                    NumeroConvertidoRPM rpmBd = SyncAdapter.findNumeroConvertidoFromBd(numeroConvertidoRPMDAO, number);

                    if (rpmBd == null) {
                        Log.d(TAG, ">> no esta en la bd");
                        // está en caducidad, hay que actualizar
                        rpmBd = new NumeroConvertidoRPM();
                        rpmBd.set_id(0);
                    }

                    // el 'number' es el número celular antes de convertirlo
                    // newNumber es mismo número global después de convertirlo
                    // o el RPM en caso de no haberse convertido.

                    // si significa que ya es número antiguo y no se convirtió
                    rpmBd.setNumeroOriginal(RPMFacade.isCelular(number) ? number : newNumber);
                    rpmBd.setNumeroResultado(RPMFacade.isCelular(number) ? newNumber : number);

                    rpmBd.setFechaVencimiento(fechaVencimiento);

                    if (rpmBd.get_id() == 0) {
                        Log.v(TAG, ">> insertar");
                        numeroConvertidoRPMDAO.insertar(rpmBd);
                    } else {
                        Log.v(TAG, ">> actualizar");
                        numeroConvertidoRPMDAO.actualizar(rpmBd);
                    }


                    // Called after the row is written, so its DAO-only lookup sees the fresh
                    // conversion.
                    updateRPMAccountByNumber(context, account, numeroConvertidoRPMDAO, number);


                    i++;
                }


                /*
                    * FINALIZAR
                    */
                mBuilder.setContentTitle("Directorio RPM actualizado")
                        // Removes the progress bar
                        .setProgress(0, 0, false);
                mBuilder.setContentText("Se actualizó el directorio RPM del teléfono");
                mBuilder.setSmallIcon(R.drawable.ic_stat_m_movistar);

                Notification noti = mBuilder.build();
                mNotifyManager.notify(RPM_PROGRESS_ID, noti);


		    } catch (final Throwable th) {
		        Log.e(TAG, "Error al convertir el número", th);

                
                mBuilder.setContentTitle("Directorio RPM no pudo ser actualizado")
                        // Removes the progress bar
                        .setProgress(0, 0, false);
                mBuilder.setContentText("Hubo un error al tratar de convertir los números");
                mBuilder.setSmallIcon(R.drawable.ic_stat_m_movistar);

                Notification noti = mBuilder.build();
                mNotifyManager.notify(RPM_PROGRESS_ID, noti);
                
				
		    } finally {
		    	// Cleared in finally so a failed pass does not block later calls.
		    	ejecutando = false;
		    }
		    
			Tracker mTracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
	        mTracker.send(new HitBuilders.EventBuilder()
	                        .setCategory("Conversion")
	                        .setAction("SyncAdapter")
	                        .setLabel("Terminado").build());

		    Log.i(TAG, "fin...");
    	} catch (final Throwable th) {
    		throw th;
    	}

    }

    /**
     * Deletes every raw contact of this account type once. After that, the preference flag
     * prevents it from running again. The flag is written only after the delete, so a delete that
     * throws is retried on the next pass.
     */
    private static void limpiarContactos(Context context, ContentResolver mContentResolver, Account account) {
        SharedPreferences preferences = UtilPreferences.getRPMTorravoPreferences(context);
        boolean contactos_limpiados = UtilPreferences.findBooleanPreference(preferences, "CONTACTOS_LIMPIADOS", false);


        if (!contactos_limpiados) {
            mContentResolver.delete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI),
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[]{account.type});


            UtilPreferences.storeBooleanPreference(preferences,
                    "CONTACTOS_LIMPIADOS", true);

            Log.d(TAG, "Contactos RPM TORRAVO borrados...");
        }
    }

    /**
     * RPM is checked before mobile. A number that is neither returns null, the same as a number
     * with no stored row.
     */
    private static NumeroConvertidoRPM findNumeroConvertidoFromBd(
            NumeroConvertidoRPMDAO numeroConvertidoRPMDAO, String number) {

        if (RPMFacade.isRPM(number)) {
            return numeroConvertidoRPMDAO.findByRPM(number);
        } else if (RPMFacade.isCelular(number)) {
            return numeroConvertidoRPMDAO.findByNumeroOriginal(number);
        }
        return null;
    }

    /**
     * Builds one batch that brings a Torravo raw contact in line with the two sets. Nothing is
     * written when both sets are empty.
     */
    private static void updateTorravoNumbers(ContentResolver mContentResolver,
                                           Account account, String name, int rawContactId,
                                           int rawTorravoContactId, Set<String> numbersToAdd,
                                           Set<String> numbersToRemove) {
        // Actualizar contacto si hay cambios.
        if (!(numbersToAdd.isEmpty() && numbersToRemove.isEmpty())) {
            Log.d(TAG, "edditing torravo account id: " + rawContactId);
            Log.d(TAG, "numbers to add: " + numbersToAdd.size());
            Log.d(TAG, "numbers to remove: " + numbersToRemove.size());

            ContentProviderOperation mOperation;

            boolean isNewRawContact = (rawTorravoContactId == -1);
            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

            // The back references to index 0 below rely on this raw contact insert being the first
            // operation in the list. Keep it first.
            if (isNewRawContact) {
                // Create the raw contact in Torravo account
                mOperation = ContentProviderOperation
                        .newInsert(
                                addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI))
                        .withValue(RawContacts.ACCOUNT_NAME, account.name)
                        .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                        .build();
                operationList.add(mOperation);

                mOperation = ContentProviderOperation
                        .newInsert(
                                addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                name)
                        .build();
                operationList.add(mOperation);

            } else {
                // Update display name of the contact
                mOperation = ContentProviderOperation
                        .newUpdate(
                                addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI))
                        .withSelection(
                                ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
                                        + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{
                                        String.valueOf(rawTorravoContactId),
                                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                        .withValue(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                name).build();
                operationList.add(mOperation);

            }

			for (String number : numbersToAdd) {
                Log.d(TAG, "Adding.. " + number);

                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI));

				// A new raw contact has no ID yet, so its number rows point to the result of
				// operation 0.
				if (isNewRawContact) {
					builder.withValueBackReference(
							ContactsContract.Data.RAW_CONTACT_ID, 0);
				} else {
					builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawTorravoContactId);
				}

				builder.withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
				
				// Mobile numbers get the mobile type. Everything else gets a custom type labelled
				// "RPM Movistar".
				if (RPMFacade.isCelular(number)) {
					builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				} else  {
					builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
							.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, "RPM Movistar");
				}
						
						
				operationList.add(builder.build());
            }

            // KEEP_TOGETHER joins the new Torravo raw contact to the source raw contact, so both
            // show as a single contact. Only added on creation, because an existing Torravo raw
            // contact is already joined.
            if (isNewRawContact) {
                // Create aggregation exception to connect Torravo raw contact
                // with the original one.
                mOperation = ContentProviderOperation
                        .newUpdate(addCallerIsSyncAdapterParameter(ContactsContract.AggregationExceptions.CONTENT_URI))
                        .withValue(ContactsContract.AggregationExceptions.TYPE,
                                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                        .withValueBackReference(
                                ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0)
                        .withValue(
                                ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                                rawContactId).build();
                operationList.add(mOperation);
            }


            // Borrar los números que ya no corresponden a la cuenta torravo
            for (String number : numbersToRemove) {

                Log.d(TAG, "Removing.. " + number);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(ContactsContract.Data.CONTENT_URI));

                String selectPhone = Data.RAW_CONTACT_ID + " = ? AND " + Phone.DATA1 + " = ?";
                String[] phoneArgs = new String[] { Integer.toString(rawTorravoContactId), number }; // buscar el número exacto

                builder.withSelection(selectPhone, phoneArgs);

                operationList.add(builder.build());

            }



            // A failed batch is only printed. The caller moves on to the next contact and finds
            // the same differences on the next pass.
            try {
                mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Marks the call as coming from a sync adapter. Rows written this way are not flagged dirty,
     * and raw contacts deleted this way are removed outright instead of being marked deleted.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(
                        ContactsContract.CALLER_IS_SYNCADAPTER,
                        "true").build();
    }



}
