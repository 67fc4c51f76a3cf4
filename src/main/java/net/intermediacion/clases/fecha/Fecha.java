/*
 * Wraps a Date in a Calendar so that its year, month, day, hour, minute and second can be read as
 * ints, and formats it as day-month-year hours:minutes text.
 */
package net.intermediacion.clases.fecha;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Fecha {

	/**
	 * Uses the default time zone and locale, so the same Date can read as a different hour or day
	 * on a machine set to another zone.
	 */
	private Calendar cal = Calendar.getInstance();

	public Fecha(Date fecha) {
		cal.setTime(fecha);
	}

	public int getAgno() {
		return cal.get(Calendar.YEAR);
	}

	// 1 to 12
	public int getMes() {
		return cal.get(Calendar.MONTH) + 1;
	}

	public int getDia() {
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * HOUR_OF_DAY counts 0 to 23, so 3 p.m. reads as 15.
	 */
	public int getHora() {
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public int getMinuto() {
		return cal.get(Calendar.MINUTE);
	}

	public int getSegundo() {
		return cal.get(Calendar.SECOND);
	}

	// dd-MM-yyyy HH:mm, the pattern that DelAdmBatch.date2ms parses back
	public String fechaAString() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(cal.getTime());
	}
}
