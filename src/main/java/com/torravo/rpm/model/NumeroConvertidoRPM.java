/*
 * Plain holder for one stored row: the original number, the result number, an expiry date, and the
 * row id. isRPM is the only logic.
 */
package com.torravo.rpm.model;

import com.torravo.rpm.RPMFacade;

import java.util.Date;

public class NumeroConvertidoRPM {

	private String numeroOriginal;
	private String numeroResultado;
	private Date fechaVencimiento;
	/**
	 * Stays 0 until it is set from a query result.
	 */
	private long _id;

	public String getNumeroOriginal() {
		return numeroOriginal;
	}
	public void setNumeroOriginal(String numeroOriginal) {
		this.numeroOriginal = numeroOriginal;
	}
	public String getNumeroResultado() {
		return numeroResultado;
	}
	public void setNumeroResultado(String numeroResultado) {
		this.numeroResultado = numeroResultado;
	}
	public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public Date getFechaVencimiento() {
		return this.fechaVencimiento;
	}
	public void setFechaVencimiento(Date fecha) {
		this.fechaVencimiento= fecha;
	}
	public boolean isRPM(){
		// A null result is false without calling RPMFacade.
		return (numeroResultado!=null && RPMFacade.isRPM(numeroResultado));
	}
	
}
