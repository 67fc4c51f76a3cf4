/*
 * Holds a cron timing as seven separate strings, in this field order: seconds, minutes, hours, day
 * of month, month, day of week and year. It only stores what it is given, with no checks, and
 * every field starts null. Being Serializable, it can travel inside other serialized objects.
 */
package net.util.batch;

import java.io.Serializable;

public class TemporizacionCron implements Serializable {

	private String segundos;
	private String minutos;
	private String horas;
	private String diames;
	private String mes;
	private String diasemana;
	private String ano;

	public String getSegundos() {
		return segundos;
	}

	public void setSegundos(String segundos) {
		this.segundos = segundos;
	}

	public String getMinutos() {
		return minutos;
	}

	public void setMinutos(String minutos) {
		this.minutos = minutos;
	}

	public String getHoras() {
		return horas;
	}

	public void setHoras(String horas) {
		this.horas = horas;
	}

	public String getDiames() {
		return diames;
	}

	public void setDiames(String diames) {
		this.diames = diames;
	}

	public String getMes() {
		return mes;
	}

	public void setMes(String mes) {
		this.mes = mes;
	}

	public String getDiasemana() {
		return diasemana;
	}

	public void setDiasemana(String diasemana) {
		this.diasemana = diasemana;
	}

	public String getAno() {
		return ano;
	}

	public void setAno(String ano) {
		this.ano = ano;
	}
}
