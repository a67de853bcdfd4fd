/*
 * Singleton SQLiteOpenHelper for the app database. onCreate builds the table in its current form,
 * with the expiry column. onUpgrade changes older installs step by step, depending on the old
 * version number.
 */
package com.torravo.rpm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torravo.rpm.db.table.NumeroConvertidoRPMTable;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "RPMTorravoDB";
	/**
	 * Raising this number makes existing installs run onUpgrade with their stored version.
	 */
	private static final int DATABASE_VERSION = 3;

	static final String TAG = DataBaseHelper.class.toString();

	private Context mCtx;
	private static DataBaseHelper mInstance = null;

	/**
	 * Lazily creates one helper and keeps the first context passed. Later contexts are ignored.
	 * There is no synchronization.
	 */
	public static DataBaseHelper getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DataBaseHelper(ctx);
		}
		return mInstance;
	}

	private DataBaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		mCtx = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Fresh installs get the expiry column here, so only upgrades need the ALTER below.
		String createNumeroConvertido = "create table "
				+ NumeroConvertidoRPMTable.TABLE_NAME
				+ " (" 
				+ NumeroConvertidoRPMTable.C_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NumeroConvertidoRPMTable.C_NUMERO_ORIGINAL + " text, "
				+ NumeroConvertidoRPMTable.C_NUMERO_RESULTADO + " text, "
				+ NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO + " text)";
		
		db.execSQL(createNumeroConvertido);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.d(TAG, ">> onUpgrade");
		
		// Runs for every version older than 2.
		if(oldVersion<2){  //  la version 1 no tenia el campo de fecha de vencimiento
			Log.d(TAG, ">> agregar campo de fecha de vencimiento"); 
			String updateNumeroConvertido = "alter table " + NumeroConvertidoRPMTable.TABLE_NAME + " add column "	+ NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO + " text";
			// This column must exist before the version-3 step below updates it. That is why the
			// older step runs first for a version-1 database.
			db.execSQL(updateNumeroConvertido);
		}
	
		// Runs for every version older than 3, leaving every stored date NULL.
		if(oldVersion<3){  //  se blanquea la fecha de vencimiento
			String updateNumeroConvertido = "update " + NumeroConvertidoRPMTable.TABLE_NAME
					+ " set " + NumeroConvertidoRPMTable.C_FECHA_VENCIMIENTO + " = NULL";
			db.execSQL(updateNumeroConvertido);
		}
	}
}
