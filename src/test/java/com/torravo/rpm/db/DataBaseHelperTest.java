/*
 * Checks that a database left at version 1 is upgraded when the app's DAO opens it. The old table
 * is created by hand without an expiry column, and a number saved with an expiry date must read
 * back with that same date.
 */
package com.torravo.rpm.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.torravo.rpm.PruebaRPM;
import com.torravo.rpm.dao.NumeroConvertidoRPMDAO;
import com.torravo.rpm.model.NumeroConvertidoRPM;

import org.junit.Test;

import java.io.File;
import java.util.Date;

public class DataBaseHelperTest extends PruebaRPM {

	@Test
	public void unaBaseVersionUnoSubeATresConFechaDeVencimiento() {
		File archivo = app.getDatabasePath("RPMTorravoDB");
		archivo.getParentFile().mkdirs();
		SQLiteDatabase version1 = SQLiteDatabase.openOrCreateDatabase(archivo, null);
		version1.execSQL("create table NumeroConvertidoRPM (_id INTEGER PRIMARY KEY AUTOINCREMENT, numero_original text, numero_resultado text)");
		version1.setVersion(1);
		version1.close();

		NumeroConvertidoRPMDAO dao = new NumeroConvertidoRPMDAO(app);
		NumeroConvertidoRPM numero = new NumeroConvertidoRPM();
		numero.setNumeroOriginal("987654321");
		numero.setNumeroResultado("#987654");
		// Milliseconds are cut off so the date still compares equal if only whole seconds survive
		// storage.
		Date vencimiento = new Date(System.currentTimeMillis() / 1000 * 1000);
		numero.setFechaVencimiento(vencimiento);
		assertTrue(dao.insertar(numero) > 0);
		assertEquals(vencimiento, dao.findByNumeroOriginal("987654321").getFechaVencimiento());
	}
}
