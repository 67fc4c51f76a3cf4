/*
 * Carries one request or answer between a screen and the server: module, key, process and action
 * strings, a list of data maps appended in call order, the value tables given at construction, and
 * an error map. It crosses the wire as a Java serialized object, so every map and list put in it
 * must be serializable too.
 */
package net.obj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfoProceso implements Serializable {

	private Map tablasValores;
	private String modulo;
	private String clave;
	private String proceso;
	private String accion;
	private List datos = new ArrayList();

	// null while there is no error
	public Map mapaMsgErrores;

	public InfoProceso(Map tablasValores) {
		this.tablasValores = tablasValores;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public String getProceso() {
		return proceso;
	}

	public void setProceso(String proceso) {
		this.proceso = proceso;
	}

	public String getAccion() {
		return accion;
	}

	public void setAccion(String accion) {
		this.accion = accion;
	}

	/**
	 * Appends, so each call adds one more map after the earlier ones; getDatos returns this same
	 * list, not a copy.
	 */
	public void addDatos(Map datos) {
		this.datos.add(datos);
	}

	public List getDatos() {
		return datos;
	}
}
