/*
 * Stores and looks up pairs of an original number and a result number, each with an expiry date,
 * in one SQLite table. The constructor opens the writable database once through the shared helper,
 * and every method reuses that handle. Dates are stored as text in the "ddMMyyyy HHmmss" layout,
 * so dateToString and stringToDate must keep the same pattern. Every method swallows failures:
 * inserts return -1, lookups return null, and deletes and updates silently do nothing.
 */
package com.torravo.rpm.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torravo.rpm.db.DataBaseHelper;
import com.torravo.rpm.db.table.NumeroConvertidoRPMTable;
import com.torravo.rpm.model.NumeroConvertidoRPM;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NumeroConvertidoRPMDAO {

	static final String TAG = NumeroConvertidoRPMDAO.class.toString();

	private final DataBaseHelper dbHelper;

	private final SQLiteDatabase db;

	public NumeroConvertidoRPMDAO(Context context) {
		this.dbHelper = DataBaseHelper.getInstance(context);
		// This database belongs to the singleton helper, so it is the same object every other DAO
		// instance uses.
		this.db = this.dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the shared helper closes the database that every DAO built from it holds, not
		// just this one's.
		this.dbHelper.close();
	}

	public long insertar(NumeroConvertidoRPM bean) {
		ContentValues cv = new ContentValues();
		cv.put(NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL, bean.getNumeroOriginal());
		cv.put(NumeroConvertidoRPMTable.C_NUMERO_RESULTADO, bean.getNumeroResultado());
		cv.put(NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO, dateToString(bean.getFechaVencimiento()));
		long _id=-1;
		try {
			// CONFLICT_IGNORE makes a constraint conflict return -1 instead of throwing. Only _id
			// is a key, so the same original number can be inserted many times.
			_id=this.db.insertWithOnConflict(NumeroConvertidoRPMTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e) {
		}
		return _id;
	}

	public void eliminarTodos() {
		try {
			// A null where clause removes every row.
			this.db.delete(NumeroConvertidoRPMTable.TABLE_NAME, null, null);
		} catch (Exception e) {
		}
	}

	public void actualizar(NumeroConvertidoRPM bean) {
		ContentValues cv = new ContentValues();
		cv.put(NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL, bean.getNumeroOriginal());
		cv.put(NumeroConvertidoRPMTable.C_NUMERO_RESULTADO, bean.getNumeroResultado());
		cv.put(NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO, dateToString(bean.getFechaVencimiento()));
		try {
			// The row is matched only by the bean's id. A bean that was never read back keeps id 0
			// and updates no row.
			this.db.update(NumeroConvertidoRPMTable.TABLE_NAME, cv, NumeroConvertidoRPMTable.C_ID + "=" + bean.get_id(),
					null);
		} catch (Exception e) {
		}
	}

	public NumeroConvertidoRPM findByNumeroOriginal(String numeroOriginal) {
		Log.d(TAG, "Numero buscado... : +" + numeroOriginal + "+");

		NumeroConvertidoRPM bean = null;

		try {
			// The number is bound as an argument rather than spliced into the SQL. A null argument
			// becomes the text "null" and is searched for literally.
			String[] parametros = { "" + numeroOriginal };

			String qAltas = "SELECT " + NumeroConvertidoRPMTable.C_ID + "," + NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL
					+ "," + NumeroConvertidoRPMTable.C_NUMERO_RESULTADO + "," + NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO
					+ " FROM " + NumeroConvertidoRPMTable.TABLE_NAME + " WHERE " + NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL
					+ "=?";
			Cursor c = this.db.rawQuery(qAltas, parametros);
			try {
				// The break keeps only the first row the query returns, and there is no ORDER BY.
				// If the same number is stored more than once, which duplicate wins is left to
				// SQLite.
				while (c.moveToNext()) {
					
					long _id = c.getInt(c.getColumnIndex(NumeroConvertidoRPMTable.C_ID));
					String noriginal = c.getString(c.getColumnIndex(NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL));
					String nresultado = c.getString(c.getColumnIndex(NumeroConvertidoRPMTable.C_NUMERO_RESULTADO));
					// A NULL date column, such as every row after the version-3 upgrade, makes
					// stringToDate fail and return null. The bean is still built, with no expiry
					// date.
					Date fechaVencimiento = stringToDate(c.getString(c.getColumnIndex(NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO))); 
					
					bean = new NumeroConvertidoRPM();
					
					bean.set_id(_id);
					bean.setNumeroOriginal(noriginal);
					bean.setNumeroResultado(nresultado);	
					bean.setFechaVencimiento(fechaVencimiento);
					break;
				}
			} finally {
				// The finally closes the cursor even when reading a column throws.
				c.close();
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			Log.d(TAG, "Error en findByNumeroOriginal");
		}
		return bean;
	}

	/**
	 * Works like findByNumeroOriginal, but matches on the result column.
	 */
	public NumeroConvertidoRPM findByRPM(String rpm) {
		NumeroConvertidoRPM bean = null;

		try {
			String[] parametros = { "" + rpm };

			String qAltas = "SELECT " + NumeroConvertidoRPMTable.C_ID + "," + NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL
					+ "," + NumeroConvertidoRPMTable.C_NUMERO_RESULTADO + "," + NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO
					+ " FROM " + NumeroConvertidoRPMTable.TABLE_NAME + " WHERE " + NumeroConvertidoRPMTable.C_NUMERO_RESULTADO
					+ "=?";
			Cursor c = this.db.rawQuery(qAltas, parametros);
			try {
				while (c.moveToNext()) {
					
					long _id = c.getInt(c.getColumnIndex(NumeroConvertidoRPMTable.C_ID));
					String noriginal = c.getString(c.getColumnIndex(NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL));
					String nresultado = c.getString(c.getColumnIndex(NumeroConvertidoRPMTable.C_NUMERO_RESULTADO));
					Date fechaVencimiento = stringToDate(c.getString(c.getColumnIndex(NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO))); 
					
					bean = new NumeroConvertidoRPM();
					
					bean.set_id(_id);
					bean.setNumeroOriginal(noriginal);
					bean.setNumeroResultado(nresultado);	
					bean.setFechaVencimiento(fechaVencimiento);
					break;
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
			Log.d(TAG, "Error en findByNumeroOriginal");
		}
		return bean;
	}

	/**
	 * A null date throws inside format, which is caught, so null is returned and the column is
	 * stored as NULL. The format uses the default locale and time zone.
	 */
	public static String dateToString(Date d) {
		String date = null;
		try {
			String fmt = "ddMMyyyy HHmmss";
			SimpleDateFormat sdf = new SimpleDateFormat(fmt);
			date = sdf.format(d);
		} catch (Exception e) {
			Log.d(TAG, "error en dateToString - " + e.getMessage());
		}
		return date;
	}

	/**
	 * Reverses dateToString. Null or text that does not match the pattern yields null instead of
	 * an exception.
	 */
	public static Date stringToDate(String d) {
		Date date = null;
		try {
			String fmt = "ddMMyyyy HHmmss";
			SimpleDateFormat formatter = new SimpleDateFormat(fmt);
			date = formatter.parse(d);
		} catch (Exception e) {
			Log.d(TAG, "error en stringToDate - " + e.getMessage());
		}
		return date;
	}
	
}
