/*
 * Writes errors to standard error, with the stack trace when an exception is given, and messages
 * to standard output, each line prefixed by the caller's class name, or "null".
 */
package net.selnelor.sithinlet.util;

public class Debug {

	public static void error(Object origen, Exception e) {
		error(origen, e, "");
	}

	public static void error(Object origen, String mensaje) {
		System.err.println(nombre(origen) + " ERROR: " + mensaje);
	}

	public static void error(Object origen, Exception e, String mensaje) {
		error(origen, mensaje + " " + e);
		e.printStackTrace();
	}

	public static void mensaje(Object origen, String mensaje) {
		System.out.println(nombre(origen) + ": " + mensaje);
	}

	public static void mensaje(Object origen, String mensaje, Object objeto) {
		mensaje(origen, mensaje + " " + objeto);
	}

	private static String nombre(Object origen) {
		return origen == null ? "null" : origen.getClass().getName();
	}
}
