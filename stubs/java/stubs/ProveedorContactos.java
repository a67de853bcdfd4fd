package stubs;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Android's contacts provider (ContactsContract.AUTHORITY), which Robolectric does not
 * have: SQLite tables of contacts, raw contacts and data, with only what the app uses. A new raw
 * contact is a contact of its own until an aggregation exception TYPE_KEEP_TOGETHER joins it to
 * the contact of raw_contact_id2; phone_lookup matches numbers stored with spaces, dashes or a
 * country code. Every change notifies the phones' URI, once per batch.
 */
public class ProveedorContactos extends ContentProvider {

	private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4, PHONE_LOOKUP = 5,
			AGGREGATION_EXCEPTIONS = 6;

	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		URIS.addURI(ContactsContract.AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	/** Contacts with the name of their first raw contact's structured name (argument: its mimetype). */
	private static final String CONTACTS_VIEW = "(SELECT c._id AS _id, (SELECT d.data1 FROM data d"
			+ " JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id"
			+ " AND d.mimetype = ? ORDER BY r._id LIMIT 1) AS display_name FROM contacts c)";

	/** Phone rows joined to their raw contact (argument: the phone mimetype). */
	private static final String PHONES_VIEW = "(SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
			+ " r.contact_id AS contact_id, r.account_name AS account_name,"
			+ " r.account_type AS account_type, d.mimetype AS mimetype, d.data1 AS data1,"
			+ " d.data2 AS data2, d.data3 AS data3 FROM data d JOIN raw_contacts r"
			+ " ON d.raw_contact_id = r._id WHERE d.mimetype = ?)";

	private SQLiteOpenHelper helper;
	private boolean enLote = false;

	@Override
	public boolean onCreate() {
		// A null name makes SQLiteOpenHelper keep the database in memory, so contacts last only as
		// long as this provider instance; Android's provider keeps them in a file.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " contact_id INTEGER, account_name TEXT, account_type TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (URIS.match(uri)) {
		case CONTACTS:
			return consultar(CONTACTS_VIEW, StructuredName.CONTENT_ITEM_TYPE, projection, selection,
					selectionArgs, sortOrder);
		case RAW_CONTACTS:
			return helper.getReadableDatabase().query("raw_contacts", projection, selection,
					selectionArgs, null, null, sortOrder);
		case PHONES:
			return consultar(PHONES_VIEW, Phone.CONTENT_ITEM_TYPE, projection, selection,
					selectionArgs, sortOrder);
		case PHONE_LOOKUP:
			return buscarPorNumero(uri.getLastPathSegment(), projection);
		default:
			throw new IllegalArgumentException("URI no soportada: " + uri);
		}
	}

	private Cursor consultar(String vista, String argumentoVista, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(vista);
		String sql = builder.buildQuery(projection, selection, null, null, sortOrder, null);
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = argumentoVista;
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return helper.getReadableDatabase().rawQuery(sql, args);
	}

	/** Contacts that hold a phone equal to the number, compared as Android does: loosely. */
	private Cursor buscarPorNumero(String numero, String[] projection) {
		Set<String> contactos = new LinkedHashSet<String>();
		Cursor phones = consultar(PHONES_VIEW, Phone.CONTENT_ITEM_TYPE,
				new String[] { "contact_id", "data1" }, null, null, null);
		try {
			while (phones.moveToNext()) {
				if (mismoNumero(numero, phones.getString(1))) {
					contactos.add(phones.getString(0));
				}
			}
		} finally {
			phones.close();
		}
		// Without a projection only _id and display_name come back, and any projection may name
		// only those two columns, since they are read from CONTACTS_VIEW; Android's PhoneLookup
		// also offers the number and other columns.
		String[] columnas = projection != null ? projection
				: new String[] { BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
		MatrixCursor resultado = new MatrixCursor(columnas);
		for (String contactId : contactos) {
			Cursor contacto = consultar(CONTACTS_VIEW, StructuredName.CONTENT_ITEM_TYPE, columnas,
					"_id = ?", new String[] { contactId }, null);
			try {
				if (contacto.moveToFirst()) {
					Object[] fila = new Object[columnas.length];
					for (int i = 0; i < columnas.length; i++) {
						fila[i] = contacto.getString(i);
					}
					resultado.addRow(fila);
				}
			} finally {
				contacto.close();
			}
		}
		return resultado;
	}

	static boolean mismoNumero(String a, String b) {
		String x = a.replaceAll("[^0-9#*]", "");
		String y = b.replaceAll("[^0-9#*]", "");
		return x.equals(y)
				|| (Math.min(x.length(), y.length()) >= 7 && (x.endsWith(y) || y.endsWith(x)));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (URIS.match(uri)) {
		case RAW_CONTACTS:
			ContentValues rawContact = new ContentValues(values);
			rawContact.put("contact_id", db.insert("contacts", "_id", new ContentValues()));
			id = db.insert("raw_contacts", null, rawContact);
			break;
		case DATA:
			id = db.insert("data", null, values);
			break;
		default:
			throw new IllegalArgumentException("URI no soportada: " + uri);
		}
		notificar();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int filas;
		switch (URIS.match(uri)) {
		case DATA:
			filas = db.update("data", values, selection, selectionArgs);
			break;
		case AGGREGATION_EXCEPTIONS:
			// Only TYPE_KEEP_TOGETHER has an effect here; TYPE_KEEP_SEPARATE and TYPE_AUTOMATIC
			// return 0 and change nothing, whereas Android's provider applies them.
			if (values.getAsInteger(AggregationExceptions.TYPE)
					!= AggregationExceptions.TYPE_KEEP_TOGETHER) {
				return 0;
			}
			db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts"
					+ " WHERE _id = ?) WHERE _id = ?", new Object[] {
					values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2),
					values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1) });
			borrarContactosVacios(db);
			filas = 1;
			break;
		default:
			throw new IllegalArgumentException("URI no soportada: " + uri);
		}
		notificar();
		return filas;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int filas;
		switch (URIS.match(uri)) {
		case RAW_CONTACTS:
			db.beginTransaction();
			try {
				SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
				builder.setTables("raw_contacts");
				String rawIds = builder.buildQuery(new String[] { "_id" }, selection, null, null,
						null, null);
				db.execSQL("DELETE FROM data WHERE raw_contact_id IN (" + rawIds + ")",
						selectionArgs == null ? new Object[0] : selectionArgs);
				// Rows are removed outright here, together with their data; Android's provider
				// only marks a raw contact deleted unless the caller is a sync adapter.
				filas = db.delete("raw_contacts", selection, selectionArgs);
				borrarContactosVacios(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;
		case DATA:
			filas = db.delete("data", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("URI no soportada: " + uri);
		}
		notificar();
		return filas;
	}

	private static void borrarContactosVacios(SQLiteDatabase db) {
		db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		enLote = true;
		try {
			ContentProviderResult[] resultados = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return resultados;
		} finally {
			enLote = false;
			db.endTransaction();
			notificar();
		}
	}

	private void notificar() {
		if (!enLote) {
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Android's provider reports MIME types such as the contact and phone item types; this
		// stub gives null for every URI.
		return null;
	}
}
