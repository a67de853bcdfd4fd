/*
 * Holds the table and column names that both the schema in DataBaseHelper and the DAO queries use.
 */
package com.torravo.rpm.db.table;

public class NumeroConvertidoRPMTable {
	
	public static String TABLE_NAME = "NumeroConvertidoRPM";
	
	public static final String C_ID = "_id";
	
	public static final String C_NUMERO_ORIGINAL = "numero_original";
	public static final String C_NUMERO_RESULTADO = "numero_resultado";
	public static final String C_FECHA_VENCIMIENTO = "fecha_vencimiento";

}
