/*
 * Tests the like-request screen and the advertising screen. The like screen is opened with a
 * number extra, and from there it either calls that number or opens a web page. When the web page
 * returns OK, the screen thanks the user, stores a flag and finishes.
 */
package com.torravo.rpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LikeYPublicidadTest extends PruebaRPM {

	private RPMDarLikeActivity pedirLike() {
		// NUMBER holds the number the screen calls when the user declines.
		Intent intent = new Intent(app, RPMDarLikeActivity.class).putExtra("NUMBER", "#987654");
		return Robolectric.buildActivity(RPMDarLikeActivity.class, intent).setup().get();
	}

	@Test
	public void sinFacebookElBotonLlamaAlNumeroExcluido() throws Exception {
		Button llamar = pedirLike().findViewById(R.id.btnAhoraNo);
		// In this setup the decline button is labelled to call. Clicking it must start a call to
		// the extra's number and store that number under rpm_exclude in the private store.
		assertEquals("Llamar", llamar.getText().toString());
		llamar.performClick();
		assertEquals("#987654", esperarLlamada());
		assertEquals("#987654", UtilPreferences.getRPMTorravoPreferences(app).getString("rpm_exclude", null));
	}

	@Test
	public void unLikeAgradeceLoGuardaYTermina() {
		RPMDarLikeActivity like = pedirLike();
		like.findViewById(R.id.btnDarLike).performClick();
		Intent objeto = shadowOf(like).getNextStartedActivityForResult().intent;
		assertEquals("https://www.facebook.com/", objeto.getDataString());

		// Delivering RESULT_OK for the started intent is what triggers the thanks text, the hidden
		// buttons, the stored flag and finish.
		shadowOf(like).receiveResult(objeto, Activity.RESULT_OK, null);
		assertEquals("Gracias por tu like! Seguiremos mejorando RPM Movistar!", ((TextView) like.findViewById(R.id.txtMensaje)).getText().toString());
		assertEquals(View.GONE, like.findViewById(R.id.layoutBotones).getVisibility());
		SharedPreferences preferencias = UtilPreferences.getRPMTorravoPreferences(app);
		assertTrue(preferencias.getBoolean("rpm_ya_dio_like_2", false));
		assertTrue(like.isFinishing());
	}

	@Test
	public void laPublicidadCargaSuAnuncio() {
		RPMPublicidadActivity publicidad = Robolectric.setupActivity(RPMPublicidadActivity.class);
		// adView is a TextView in this build, so its text is checked.
		assertEquals("Publicidad", ((TextView) publicidad.findViewById(R.id.adView)).getText().toString());
	}
}
