package com.torravo.rpm;

/**
 * Clase para definir constantes globales que se usan en la aplicacion.
 * 
 * 
 */
public class Constantes {

	// Tiempo de caducidad de los numeros convertidos (en dias)
	public static int DIAS_VIGENCIA = 7;
}
