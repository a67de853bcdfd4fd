/*
 * Tests the contacts side of the app: the account and sync adapter declarations, and the RPM
 * numbers written into the app's account and joined to existing contacts. It also covers removing
 * RPM-only contacts, reporting a failed update, and the manual update started from the main
 * screen. Services the app starts are taken from the shadow application's started-service queue
 * and then driven by Robolectric. The contacts provider and directory server come from PruebaRPM's
 * setup.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.model.NumeroConvertidoRPM;
import com.torravo.rpm.servicioSincronizacionManual.SincronizacionManualIntentService;
import com.torravo.rpm.syncadapter.ContactObserverService;
import com.torravo.rpm.syncadapter.SyncAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.ProveedorContactos;

public class ContactosTest extends PruebaRPM {

	/**
	 * Same name and account type as Util.createAccount uses, so Account equality against
	 * AccountManager results holds.
	 */
	private Account cuenta() {
		return new Account("RPM Movistar", app.getString(R.string.account_type));
	}

	/** The next service the app started of that class, skipping the others. */
	private Intent servicioIniciado(Class<?> clase) {
		Intent intent;
		// Each call consumes the queue, so intents of other classes queued first are gone for
		// later callers. Returns null once the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (clase.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private void iniciarObservador() {
		Intent inicio = servicioIniciado(ContactObserverService.class);
		assertNotNull(inicio);
		// Runs onStartCommand with flags 0 and startId 1 on the exact intent the app sent.
		Robolectric.buildService(ContactObserverService.class, inicio).create().startCommand(0, 1);
	}

	private IBinder enlazar(String accion, int xml) throws Exception {
		// Resolves, from the manifest, the services in this package that answer the action, and
		// requires exactly one. Its meta-data under the action name must point at the expected xml
		// resource.
		List<ResolveInfo> servicios = app.getPackageManager().queryIntentServices(
				new Intent(accion).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, servicios.size());
		assertEquals(xml, servicios.get(0).serviceInfo.metaData.getInt(accion));
		// The class comes from the manifest entry, so a renamed or moved service fails here
		// instead of binding some other class.
		Class<? extends Service> clase = Class.forName(servicios.get(0).serviceInfo.name).asSubclass(Service.class);
		// Both service classes shown return their binder without reading the intent, so a bare
		// action intent is enough.
		return Robolectric.buildService(clase).create().get().onBind(new Intent(accion));
	}

	@Test
	public void laCuentaYElSyncAdapterEstanDeclaradosAAndroid() throws Exception {
		// The account must already exist at startup, and exactly once: the list must equal a
		// single account, not merely be non-empty.
		assertEquals(Collections.singletonList(cuenta()), Arrays.asList(AccountManager.get(app).getAccountsByType(cuenta().type)));
		// queryLocalInterface returns non-null only for a local binder registered under that
		// descriptor. This proves the binder is the framework authenticator or sync adapter
		// interface, not just any IBinder.
		assertNotNull(enlazar("android.accounts.AccountAuthenticator", R.xml.authenticator)
				.queryLocalInterface("android.accounts.IAccountAuthenticator"));
		assertNotNull(enlazar("android.content.SyncAdapter", R.xml.syncadapter)
				.queryLocalInterface("android.content.ISyncAdapter"));
	}

	@Test
	public void unCambioEnLosTelefonosPoneSusRPMEnLaCuentaUnidosAlContacto() throws Exception {
		// The observer is started before the contact is added, because the test checks its
		// reaction to the change.
		iniciarObservador();
		agregarContacto("Ana", "+51 987 654 321");

		// Phones are sorted by number, and '#' sorts before '+', so the app's account entry comes
		// first. Both phones are listed under one name because the app's raw contact is joined to
		// the existing contact.
		assertEquals(Arrays.asList("#987654 com.torravo.rpm", "+51 987 654 321 com.google"), telefonosPorContacto().get("Ana"));
		// The table is keyed by the bare nine digits: the contact's '+51 987 654 321' is stored as
		// '987654321', without prefix or spaces.
		NumeroConvertidoRPM guardado = new NumeroConvertidoRPMDAO(app).findByNumeroOriginal("987654321");
		assertEquals("#987654", guardado.getNumeroResultado());
		// Integer division by 86400000 ms per day truncates. An expiry DIAS_VIGENCIA days after a
		// moment slightly before now therefore yields DIAS_VIGENCIA - 1. For example, 30 days
		// minus 5 ms gives 29.
		long dias = (guardado.getFechaVencimiento().getTime() - System.currentTimeMillis()) / 86400000L;
		assertEquals(Constantes.DIAS_VIGENCIA - 1, dias);
	}

	@Test
	public void sinRPMNoSeAgregaNadaYUnContactoRPMSinNumerosSeBorra() throws Exception {
		agregarContacto("Ana", "987654321");
		agregarContacto("Beto", "955555555");
		NumeroConvertidoRPMDAO dao = new NumeroConvertidoRPMDAO(app);
		// Called directly on the test thread, with no observer running, for a full pass over the
		// contacts.
		SyncAdapter.updateRPMAccounts(app, cuenta(), dao, true);
		// A number with an RPM gains a second phone in the app's account. A number without one
		// gains nothing, but is still stored with itself as result.
		assertEquals(Arrays.asList("#987654 com.torravo.rpm", "987654321 com.google"), telefonosPorContacto().get("Ana"));
		assertEquals(Collections.singletonList("955555555 com.google"), telefonosPorContacto().get("Beto"));
		assertEquals("955555555", guardado("955555555"));

		// Removing the original phone leaves the app's raw contact holding only its RPM number.
		// The next pass must remove it, so the name is left with no phones.
		app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, Phone.NUMBER + " = ?", new String[] { "987654321" });
		SyncAdapter.updateRPMAccounts(app, cuenta(), dao, true);
		assertEquals(Collections.emptyList(), telefonosPorContacto().get("Ana"));
		// No raw contact of the app's account type may remain after the pass.
		assertEquals(0, app.getContentResolver().query(RawContacts.CONTENT_URI, null, RawContacts.ACCOUNT_TYPE + " = ?",
				new String[] { cuenta().type }, null).getCount());
	}

	@Test
	public void sinCuentaElObservadorLaCrea() throws Exception {
		// Removes the account created at startup, so only the observer's handling can bring it
		// back.
		AccountManager.get(app).removeAccountExplicitly(cuenta());
		iniciarObservador();
		agregarContacto("Ana", "987654321");
		// Exactly one: the account came back, and only once.
		assertEquals(1, AccountManager.get(app).getAccountsByType(cuenta().type).length);
	}

	/** The contacts provider of a device that lets the app read the contacts but not delete them. */
	public static class ProveedorSinBorrar extends ProveedorContactos {
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Every delete fails with SecurityException, on any URI. Queries and inserts behave as
			// in the base provider.
			throw new SecurityException("Permission Denial: writing contacts");
		}
	}

	@Test
	public void siLaLimpiezaFallaLaActualizacionTerminaYAvisaElError() {
		// Replaces, for this test only, the provider PruebaRPM registered under the contacts
		// authority.
		Robolectric.setupContentProvider(ProveedorSinBorrar.class, ContactsContract.AUTHORITY);
		NumeroConvertidoRPMDAO dao = new NumeroConvertidoRPMDAO(app);
		// Neither call may let the SecurityException escape. After both, notification 12 must
		// carry the failure title.
		SyncAdapter.updateRPMAccounts(app, cuenta(), dao, true);
		SyncAdapter.updateRPMAccounts2(app, cuenta(), dao);
		assertEquals("Directorio RPM no pudo ser actualizado", notificacion(12));
		// ejecutando is a static flag shared by every run, and a failed run must still clear it.
		assertFalse(SyncAdapter.ejecutando);
	}

	private void actualizarManualmente() {
		// Goes through the main screen's button and its confirmation dialog. Idling the main
		// looper afterwards lets the click handler and whatever it posts run.
		RPMConvertor convertor = Robolectric.setupActivity(RPMConvertor.class);
		convertor.findViewById(R.id.btnActualizarDatosManualmente).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void laActualizacionManualVaciaLaTablaYRehaceLosContactos() throws Exception {
		agregarContacto("Ana", "987654321");
		// A stale stored result, which the manual update must discard and replace with the
		// looked-up '#987654'.
		guardar("987654321", "#111111");

		actualizarManualmente();
		Intent servicio = servicioIniciado(SincronizacionManualIntentService.class);
		// The intent service is built from the exact intent the activity started. Its work then
		// finishes asynchronously, hence the wait that follows.
		Robolectric.buildService(SincronizacionManualIntentService.class, servicio).create().startCommand(0, 1);

		// The end notification replaces the progress one and stays.
		esperar(() -> "Directorio RPM actualizado".equals(notificacion(12)));
		assertEquals(Arrays.asList("#987654 com.torravo.rpm", "987654321 com.google"), telefonosPorContacto().get("Ana"));
		assertEquals("#987654", guardado("987654321"));
	}

	@Test
	public void unaSegundaActualizacionManualSoloAvisa() {
		// ActivityManager is made to report the manual sync service as running. The main screen
		// must then only show a toast and start nothing.
		ActivityManager.RunningServiceInfo enCurso = new ActivityManager.RunningServiceInfo();
		enCurso.service = new ComponentName(app, SincronizacionManualIntentService.name);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(enCurso));

		actualizarManualmente();
		assertEquals("Ya se está ejecutando una sincronización manual", ShadowToast.getTextOfLatestToast());
		// Null means no intent for that service was queued at all.
		assertNull(servicioIniciado(SincronizacionManualIntentService.class));
	}
}
