/*
 * Launches the app once under Robolectric, the way the launcher does, and prints what the main
 * screen shows to standard output. The directory server and contacts provider come up before any
 * app code runs. The launch activity is resolved from the package manager rather than named, and
 * the view tree is walked recursively.
 */
package com.torravo.rpm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ProveedorContactos;
import stubs.ServidorDirectorioRPM;

/**
 * Starts the app under Robolectric, its host here, as Android would from the launcher: the
 * manifest's application, then the launcher activity; prints what the main screen shows. Not part
 * of the test run: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarRPM {

	@Test
	public void iniciar() throws Exception {
		ServidorDirectorioRPM directorio = new ServidorDirectorioRPM(ServidorDirectorioRPM.DATOS);
		directorio.iniciar();
		Robolectric.setupContentProvider(ProveedorContactos.class, ContactsContract.AUTHORITY);

		Application app = RuntimeEnvironment.getApplication();
		// Taken from the manifest's launcher entry, so a different main activity is picked up
		// without editing this class.
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, postCreate, resume and visible, so the
		// printed views are those of a resumed activity.
		Activity pantalla = Robolectric.buildActivity(clase, lanzador).setup().get();

		System.out.println(app.getClass().getSimpleName() + " -> " + clase.getSimpleName());
		imprimir(pantalla.getWindow().getDecorView());
		// A dialog shown at startup lives in its own window, outside the activity's decor view, so
		// only its title is printed here.
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		if (dialogo != null && dialogo.isShowing()) {
			System.out.println("Dialogo: " + shadowOf(dialogo).getTitle());
		}
		directorio.detener();
	}

	/**
	 * TextView subclasses, buttons included, print their text, and ImageViews print their content
	 * description. Other leaf views print nothing, and groups recurse depth-first in child order.
	 */
	private static void imprimir(View vista) {
		if (vista instanceof TextView) {
			System.out.println("[" + vista.getClass().getSimpleName() + "] " + ((TextView) vista).getText());
		} else if (vista instanceof ImageView) {
			System.out.println("[ImageView] " + vista.getContentDescription());
		} else if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				imprimir(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
