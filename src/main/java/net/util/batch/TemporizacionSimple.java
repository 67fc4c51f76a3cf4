/*
 * Holds a simple timing as four unchecked strings: start date, end date, repetitions and interval.
 * Each one is null until set, and the class is Serializable so it can be sent inside other
 * serialized objects.
 */
package net.util.batch;

import java.io.Serializable;

public class TemporizacionSimple implements Serializable {

	private String fechaInicio;
	private String fechaFin;
	private String repeticiones;
	private String intervalo;

	public String getFechaInicio() {
		return fechaInicio;
	}

	public void setFechaInicio(String fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

	public String getFechaFin() {
		return fechaFin;
	}

	public void setFechaFin(String fechaFin) {
		this.fechaFin = fechaFin;
	}

	public String getRepeticiones() {
		return repeticiones;
	}

	public void setRepeticiones(String repeticiones) {
		this.repeticiones = repeticiones;
	}

	public String getIntervalo() {
		return intervalo;
	}

	public void setIntervalo(String intervalo) {
		this.intervalo = intervalo;
	}
}
