/*
 * Main screen activity that turns number conversion on or off, asks for a manual data refresh and
 * opens the options screen, and logs each of these actions as an analytics event. The on/off state
 * is the boolean preference "rpm_torravo_activo", and a missing key counts as on. onResume and the
 * toggle click both read that flag, relabel btnActivar and call refrescarNotificacion, which
 * rebuilds the status notification from the flag and the notification type. A manual refresh
 * starts SincronizacionManualIntentService only when isSincronizacionManualRunning finds no
 * running instance of it. onCreate must run first, because it binds the views and creates the DAO
 * and the tracker that every later callback uses.
 */
package com.torravo.rpm;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.servicioSincronizacionManual.SincronizacionManualIntentService;
import com.torravo.rpm.syncadapter.SyncAdapter;

/**
 * Main screen. It switches the "rpm_torravo_activo" flag on and off, starts a manual sync and opens
 * OpcionesActivity. Clicks are routed by comparing the clicked view with the fields below.
 */
public class RPMConvertor extends Activity implements View.OnClickListener {

    Button btnActivar;
    Button btnConvertirBackground;
    Button btnActualizarDatosManualmente;
    ImageView btnConfigurar;
    ImageView btnAbout;
    TextView txtNombreApp;

    ImageView btnFacebook;
    ImageView btnTwitter;

    /**
     * Preference store from UtilPreferences. onCreate and onResume assign it, and onClick and the
     * news dialog callback read it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Used by EjecutarSincronizacionManualTask to delete all stored converted numbers before they
     * are fetched again.
     */
    private NumeroConvertidoRPMDAO numeroConvertidoRPMDAO;

    private static final int HELLO_ID = 1;

    private NotificationManager notificationManager;

    final static String TAG = RPMConvertor.class.toString();

    /**
     * Created in onCreate. onResume and the click handlers send through it, so they must not run
     * before onCreate.
     */
    Tracker tracker;

    /**
     * Each clickable view registers this activity as its listener, so onClick can tell the views
     * apart by reference.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

        btnActivar = (Button) findViewById(R.id.btnActivar);
        btnActivar.setOnClickListener(this);

        btnActualizarDatosManualmente = (Button) findViewById(R.id.btnActualizarDatosManualmente);
        btnActualizarDatosManualmente.setOnClickListener(this);

        btnConfigurar = (ImageView) findViewById(R.id.btnConfigurar);
        btnConfigurar.setOnClickListener(this);

        btnAbout = (ImageView) findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(this);

        txtNombreApp = (TextView) findViewById(R.id.txtNombreApp);
        // The font is read from the app's assets on every creation and is applied only to the
        // title text.
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/MovistarText-Bold.ttf");
        txtNombreApp.setTypeface(custom_font);

        btnFacebook = (ImageView) findViewById(R.id.btnFacebook);
        btnTwitter = (ImageView) findViewById(R.id.btnTwitter);

        btnFacebook.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);

        numeroConvertidoRPMDAO = new NumeroConvertidoRPMDAO(this);

        // Obtain the shared Tracker instance.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker("UA-00000000-0");

        // Loaded before the news flag is read. The dialog callback below writes through this same
        // field.
        sharedPreferences = UtilPreferences.getRPMTorravoPreferences(this);

        boolean noMostrarNovedades = UtilPreferences.findBooleanPreference(sharedPreferences, "rpm_no_mostrar_novedades1", false);

        // The news dialog shows until its button stores "rpm_no_mostrar_novedades1".
        if(!noMostrarNovedades) {
            new AlertDialog.Builder(this)
                    .setTitle("Novedades")
                    .setMessage("Ahora puedes realizar una sincronizaci\u00f3n manual y habilitar la funcionalidad de consultar antes de convertir un n\u00famero autom\u00e1ticamente a RPM (Ver configuraci\u00f3n)")
                    .setPositiveButton("No volver a mostrar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Closing the dialog any other way, such as with Back, stores nothing,
                            // so the dialog shows again on the next onCreate.
                            UtilPreferences.storeBooleanPreference(sharedPreferences, "rpm_no_mostrar_novedades1", true);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched again on every resume instead of reusing the instance from onCreate.
        sharedPreferences = UtilPreferences.getRPMTorravoPreferences(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // A missing "rpm_torravo_activo" counts as active, so a fresh install starts with the button
        // offering to deactivate. The same default is used in onClick and refrescarNotificacion,
        // so all three agree.
        boolean activo = UtilPreferences.findBooleanPreference(sharedPreferences, "rpm_torravo_activo", true);

        if(activo){
            btnActivar.setText("Desactivar RPM Movistar");
        }
        else{
            btnActivar.setText("Activar RPM Movistar");
        }

        // Runs on every resume, so the notification matches the flag even if the flag changed
        // while this screen was hidden.
        refrescarNotificacion();

        // Set a screen name.
        tracker.setScreenName("/RPMConvertor");

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onPause(){
        super.onPause();

        if (isFinishing()){
        }

    }


    /**
     * Matches the clicked view by reference against the bound fields. A view that matches none of
     * them falls through and nothing happens.
     */
    @Override
    public void onClick(View view) {

        if(view == btnActivar){
            boolean activo = UtilPreferences.findBooleanPreference
                            (sharedPreferences, "rpm_torravo_activo", true);

            // The toggle writes the inverse of the current flag, relabels the button to offer the
            // opposite action and sends an event labelled with the new state. For example, on a
            // fresh install the key is missing, so activo is true, false is stored and the button
            // changes to its "Activar" label.
            if(activo){
                UtilPreferences.storeBooleanPreference(sharedPreferences, "rpm_torravo_activo", false);
                btnActivar.setText("Activar RPM Movistar");
                Toast.makeText(this, "RPM Movistar desactivado", Toast.LENGTH_SHORT).show();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Activacion")
                        .setAction("Activacion")
                        .setLabel("Desactivado")
                        .build());
            }
            else{
                UtilPreferences.storeBooleanPreference(sharedPreferences, "rpm_torravo_activo", true);
                btnActivar.setText("Desactivar RPM Movistar");
                Toast.makeText(this, "RPM Movistar activado", Toast.LENGTH_SHORT).show();

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Activacion")
                        .setAction("Activacion")
                        .setLabel("Activado")
                        .build());

            }
            // Called after the write, because refrescarNotificacion reads the flag again from
            // preferences and must see the new value.
            refrescarNotificacion();
        }
        else if(view == btnActualizarDatosManualmente){

            // Confirmation dialog. Only its positive button can start the sync service, and both
            // buttons send an event.
            new AlertDialog.Builder(this)
                    .setTitle("Actualizar datos manualmente")
                    .setMessage("RPM Movistar se actualiza autom\u00e1ticamente, pero si est\u00e1s teniendo problemas (por RPM prepago o interoperabilidad num\u00e9rica) te recomendamos realizar una actualizaci\u00f3n manual")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ActualizarDatosManualmente")
                                    .setAction("Boton")
                                    .setLabel("Si")
                                    .build());

                            // This toast appears before the running check, so tapping yes while a
                            // sync is already running shows both toasts one after the other.
                            Toast.makeText(
                                    RPMConvertor.this,
                                    "Los datos se est\u00e1n actualizando en segundo plano",
                                    Toast.LENGTH_SHORT).show();

                            // startService is skipped when the service class already appears among
                            // the running services, so two manual syncs do not start from this
                            // screen.
                            if(!isSincronizacionManualRunning()) {
                                // Construct our Intent specifying the Service
                                Intent intent = new Intent(RPMConvertor.this,
                                        SincronizacionManualIntentService.class);

                                // Start the service
                                startService(intent);
                            }
                            else{
                                Toast.makeText(
                                        RPMConvertor.this,
                                        "Ya se est\u00e1 ejecutando una sincronizaci\u00f3n manual",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("ActualizarDatosManualmente")
                                    .setAction("Boton")
                                    .setLabel("No")
                                    .build());
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
        else if(view == btnConfigurar){

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Configurar")
                    .setAction("Configurar")
                    .setLabel("OpcionesActivity")
                    .build());

            // Opens the same screen as the menu item handled in onOptionsItemSelected.
            Intent intent = new Intent(this, OpcionesActivity.class);
            startActivity(intent);
        }
        else if(view == btnFacebook){
            // The Facebook and Twitter taps only record analytics events and do nothing else here.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("FB")
                    .setAction("Main")
                    .setLabel("Like")
                    .build());
        }
        else if(view == btnTwitter){
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Twitter")
                    .setAction("Main")
                    .setLabel("Follow")
                    .build());
        }
        else if(view == btnAbout){

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("About")
                    .setAction("Main")
                    .setLabel("About")
                    .build());

            // The about dialog has no buttons, so the user can only close it by cancelling it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Acerca de");
            builder.setMessage("Esta aplicaci\u00f3n, al momento de hacer una llamada, convertir\u00e1 de forma autom\u00e1tica cualquier n\u00famero Movistar marcado a su correspondiente n\u00famero de RPM (de existir).");
            builder.create();
            builder.show();
        }

    }

    /**
     * Reads the notification type from the default preference store (default "1") and the on/off
     * flag from the app's own store, then passes both to UtilNotification.actualizarNotificacion.
     * The two keys live in different stores, so each must be read with its own getter.
     */
    private void refrescarNotificacion(){
        String tipoNotificacion =
                UtilPreferences.findStringPreference
                        (UtilPreferences.getRPMTorravoDefaultPreferences(this),
                                "rpm_torravo_notificacion", "1");

        boolean activado =
                UtilPreferences.findBooleanPreference
                        (UtilPreferences.getRPMTorravoPreferences(this),
                                "rpm_torravo_activo", true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        UtilNotification.actualizarNotificacion(
                this, notificationManager, tipoNotificacion, activado);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu resource. Returning true shows the menu.
        inflater.inflate(R.menu.opciones, menu);
        return true;
    }

    /**
     * Only R.id.opciones is handled here, and it opens OpcionesActivity. Any other item goes to
     * the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.opciones:
                intent = new Intent(this, OpcionesActivity.class);
                startActivity(intent);
                resultado = true;
                break;
            default:
                resultado = super.onOptionsItemSelected(item);
                break;
        }

        return resultado;
    }

    /**
     * Background task that deletes every stored converted number and then fills the store again
     * through SyncAdapter.updateRPMAccounts2, using a fresh DAO and the app's account. The delete
     * runs first, so an exception during the refill leaves the store empty, and the exception is
     * only logged at debug level.
     */
    class EjecutarSincronizacionManualTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                numeroConvertidoRPMDAO.eliminarTodos();

                NumeroConvertidoRPMDAO manualSync =
                        new NumeroConvertidoRPMDAO(RPMConvertor.this);

                // Fixed account name with the type from the account_type resource, so every run
                // refers to the same account.
                Account newAccount = new Account("RPM Movistar", getApplicationContext().getString(R.string.account_type));
                SyncAdapter.updateRPMAccounts2(
                        getApplicationContext(),
                        newAccount,
                        manualSync);
            }
            catch (Exception e) {
                Log.d(TAG, "hubo un error al ejecutar la sincronizaci\u00f3n manual");
            }

            return null;
        }

        protected void onPostExecute(String numeroConvertido) {

        }
    }

    /**
     * Scans the running services (Integer.MAX_VALUE removes the result limit) and compares each
     * class name with SincronizacionManualIntentService.name, returning true at the first match.
     * On newer Android versions getRunningServices lists only the caller's own services, which
     * still covers this app's own service.
     */
    private boolean isSincronizacionManualRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SincronizacionManualIntentService.name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
