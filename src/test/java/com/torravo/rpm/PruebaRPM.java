/*
 * Base for the Robolectric tests. Before each test it clears the database and contact observer
 * singletons and the sync adapter's running flag, registers a contacts provider, and starts a
 * directory server; after the test it stops the server. Helpers act as the system would, dialling
 * through an ordered broadcast and adding contacts through a batch. Tests then read results back
 * from notifications, the conversion table and the contacts provider.
 */
package com.torravo.rpm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.db.DataBaseHelper;
import com.torravo.rpm.model.NumeroConvertidoRPM;
import com.torravo.rpm.syncadapter.ContactObserver;
import com.torravo.rpm.syncadapter.SyncAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.ProveedorContactos;
import stubs.ServidorDirectorioRPM;

/**
 * Each test starts as a new process would: the app's singletons empty, the contacts provider and
 * the directory server stand-ins up.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaRPM {

	protected Application app;
	protected ServidorDirectorioRPM directorio;

	@Before
	public void iniciarEntorno() throws Exception {
		// Static fields can outlive a test's Application, so they are reset by name.
		// ReflectionHelpers throws if a named field no longer exists.
		ReflectionHelpers.setStaticField(DataBaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ContactObserver.class, "instance", null);
		SyncAdapter.ejecutando = false;
		app = RuntimeEnvironment.getApplication();
		// Registered under the real contacts authority before app code runs, so every
		// ContentResolver call on contacts reaches it.
		Robolectric.setupContentProvider(ProveedorContactos.class, ContactsContract.AUTHORITY);
		// A fresh server with its default data for each test. Tests may stop it early to make
		// online lookups fail.
		directorio = new ServidorDirectorioRPM(ServidorDirectorioRPM.DATOS);
		directorio.iniciar();
	}

	@After
	public void detenerEntorno() {
		directorio.detener();
	}

	protected static void esperar(Callable<Boolean> condicion) throws Exception {
		// Up to 600 rounds of idling the main looper, then sleeping 50 ms, which is about 30
		// seconds in all. Work posted back from background threads runs before each check.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("No se cumplio la condicion a tiempo");
	}

	/** The title of the app's on/off notification, or null when none shows. */
	protected String notificacion() {
		return notificacion(1);
	}

	protected String notificacion(int id) {
		Notification notificacion = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// The title is read from the notification's extras.
		return notificacion == null ? null : notificacion.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Stores a conversion as the app does once a number is looked up. */
	protected void guardar(String original, String resultado) {
		NumeroConvertidoRPM numero = new NumeroConvertidoRPM();
		numero.setNumeroOriginal(original);
		numero.setNumeroResultado(resultado);
		// Only original and result are set; every other field keeps what a new model instance
		// holds.
		new NumeroConvertidoRPMDAO(app).insertar(numero);
	}

	/** The stored result of a looked-up number. */
	protected String guardado(String original) {
		return new NumeroConvertidoRPMDAO(app).findByNumeroOriginal(original).getNumeroResultado();
	}

	/** Waits for the next ACTION_CALL the app starts and returns the number it dials. */
	protected String esperarLlamada() throws Exception {
		// The one-element array lets the lambda hand the intent back, since captured locals must
		// be effectively final.
		final Intent[] llamada = new Intent[1];
		esperar(() -> {
			Intent intent;
			// Drains started activities until an ACTION_CALL appears. Skipped intents, such as
			// dialogs, are consumed.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (Intent.ACTION_CALL.equals(intent.getAction())) {
					llamada[0] = intent;
					return true;
				}
			}
			return false;
		});
		// The scheme-specific part of the call URI is the dialled number itself, decoded.
		return llamada[0].getData().getSchemeSpecificPart();
	}

	/** Dials as Android does: an ordered NEW_OUTGOING_CALL whose result data is the number to call. */
	protected String marcar(String numero) {
		// 'sin respuesta' remains only if the final receiver never runs.
		final String[] resultado = { "sin respuesta" };
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, numero);
		// The final receiver runs after every other receiver, so it sees the result data as they
		// left it. Null means a receiver cancelled the call.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				resultado[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, numero, null);
		// Ordered delivery happens on the main looper, so it is drained before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return resultado[0];
	}

	/** Adds a contact of another account with one phone, as a contacts app does. */
	protected void agregarContacto(String nombre, String telefono) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact goes first; both data rows point back to its id through back reference
		// index 0.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, "ana@example.com")
				.withValue(RawContacts.ACCOUNT_TYPE, "com.google").build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, nombre).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, telefono)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** The phones of each contact, by name, each as "number account_type". */
	protected Map<String, ArrayList<String>> telefonosPorContacto() {
		Map<String, ArrayList<String>> telefonos = new HashMap<String, ArrayList<String>>();
		ContentResolver resolver = app.getContentResolver();
		// Columns 0 and 1 are read as id and display name, which depends on the provider's column
		// order when the projection is null.
		Cursor contactos = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		while (contactos.moveToNext()) {
			ArrayList<String> lista = new ArrayList<String>();
			// Sorting by number fixes the order the tests compare lists in.
			Cursor phones = resolver.query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, RawContacts.ACCOUNT_TYPE },
					Phone.CONTACT_ID + " = ?", new String[] { contactos.getString(0) }, Phone.NUMBER);
			while (phones.moveToNext()) {
				lista.add(phones.getString(0) + " " + phones.getString(1));
			}
			phones.close();
			// Names are the keys, so two contacts sharing a name would overwrite each other.
			telefonos.put(contactos.getString(1), lista);
		}
		contactos.close();
		return telefonos;
	}
}
