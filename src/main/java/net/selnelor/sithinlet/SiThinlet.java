/*
 * Extends Thinlet with helpers for screens built from XML: panels and dialogs are parsed from the
 * paths in misPaneles and misDialogos, and their labels are loaded lazily from a properties file
 * per path and cached in etiquetas. Tables keep their source list and each row's map as component
 * properties, so sorting, paging and selection all work from those maps rather than from the shown
 * text. Popups are stacked in emergentes and closed newest first, and a confirmation stores a
 * method name that is called by reflection on accept. procesarPeticion posts a serialized
 * InfoProceso to the server named by a system property and reads one back.
 */
package net.selnelor.sithinlet;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.obj.InfoProceso;
import net.selnelor.sithinlet.util.Debug;
import thinlet.Thinlet;

/**
 * Base of the applets: misPaneles and misDialogos map each screen's key to its path without ".xml";
 * the messages of each screen are in the ".properties" file beside it.
 */
public class SiThinlet extends Thinlet {

	// The setting that points the screens at the application server
	public static final String PROP_SERVIDOR = "sithinlet.servidor";
	/**
	 * Used only when the sithinlet.servidor system property is not set.
	 */
	private static final String SERVIDOR = "http://localhost:8089";

	/**
	 * Rows per page for a paged table; rellenaTabla computes both the page count and the row
	 * window from it.
	 */
	private static final int TAM_PAGINA = 10;

	/**
	 * Parsed from this string rather than a file, so the popup needs no misDialogos entry; its
	 * component names are the ones abrirEmergente and the tests look up.
	 */
	private static final String EMERGENTE = "<dialog text=\"Aviso\" columns=\"2\">"
			+ "<label name=\"TXT_MSJ_EMERGENTE\" colspan=\"2\"/>"
			+ "<button name=\"BTN_ACEPTAR_EMERGENTE\" text=\"Aceptar\" action=\"aceptarEmergente\"/>"
			+ "<button name=\"BTN_CANCELAR_EMERGENTE\" text=\"Cancelar\" action=\"cancelarEmergente\"/></dialog>";

	/**
	 * Added by paginado into the panel it is given; its arrow buttons call paginaAnterior and
	 * paginaSiguiente, and lbl_pagina is looked up by name from the applet.
	 */
	private static final String PAGINADO = "<panel><button text=\"&lt;\" action=\"paginaAnterior\"/>"
			+ "<label name=\"lbl_pagina\"/><button text=\"&gt;\" action=\"paginaSiguiente\"/></panel>";

	protected Map misPaneles;
	protected Map misDialogos;

	/**
	 * Starts empty and is handed out live by getTablasValores.
	 */
	private Map tablasValores = new HashMap();
	/**
	 * Properties cached by screen path; a path whose file fails to load is cached as an empty set,
	 * so it is not loaded again.
	 */
	private Map etiquetas = new HashMap();
	/**
	 * Open popups, newest last; cerrarEmergente removes from the end, so popups close in the
	 * reverse order of opening.
	 */
	private List emergentes = new ArrayList();
	/**
	 * The one table that the shared page buttons act on; paginado sets it and cambiarPagina reads
	 * it.
	 */
	private String tablaPaginada;

	/**
	 * Subclasses may fill misPaneles and misDialogos before calling init; init only replaces them
	 * with empty maps when they are still null.
	 */
	public void init() {
		if (misPaneles == null) {
			misPaneles = new HashMap();
		}
		if (misDialogos == null) {
			misDialogos = new HashMap();
		}
	}

	public Map getTablasValores() {
		return tablasValores;
	}

	/**
	 * An unknown key is concatenated as "null.xml"; the parse then fails and the error is only
	 * logged.
	 */
	public void formatearPantalla(String clave) {
		try {
			add(parse(misPaneles.get(clave) + ".xml"));
		} catch (Exception e) {
			Debug.error(this, e);
		}
	}

	// Parsed again each time, so a dialog always opens with its XML defaults
	public void abrirDialogo(String clave) {
		try {
			// Each call parses the XML again, and the dialog is renamed to its key, so
			// cerrarDialogo(clave) finds it whatever name its XML gives.
			Object dialogo = parse(misDialogos.get(clave) + ".xml");
			setString(dialogo, "name", clave);
			add(dialogo);
		} catch (Exception e) {
			Debug.error(this, e);
		}
	}

	public void cerrarDialogo(String clave) {
		// When nothing has this name the call does nothing, so a second close is ignored.
		Object dialogo = find(clave);
		if (dialogo != null) {
			remove(dialogo);
		}
	}

	public String getEtiquetaPanel(String panel, String clave) {
		return getEtiqueta((String) misPaneles.get(panel), clave);
	}

	public String getEtiquetaDialogo(String dialogo, String clave) {
		return getEtiqueta((String) misDialogos.get(dialogo), clave);
	}

	private String getEtiqueta(String ruta, String clave) {
		// A missing resource gives a null stream, the InputStreamReader constructor throws, the
		// error is logged, and the empty Properties is still cached.
		Properties mensajes = (Properties) etiquetas.get(ruta);
		if (mensajes == null) {
			mensajes = new Properties();
			try {
				mensajes.load(new InputStreamReader(getClass().getClassLoader().getResourceAsStream(ruta + ".properties"), "UTF-8"));
			} catch (Exception e) {
				Debug.error(this, e, "Sin mensajes: " + ruta);
			}
			etiquetas.put(ruta, mensajes);
		}
		// Falls back to the key itself, so a missing message shows as its key, e.g.
		// "MSJ_SELEC_ELEM".
		return mensajes.getProperty(clave, clave);
	}

	// The field's text, or null when it is empty
	public String valorInput(String nombre) {
		String valor = getString(find(nombre), "text");
		if (valor == null || valor.equals("")) {
			return null;
		}
		return valor;
	}

	public void rellenaInput(String nombre, String texto) {
		setString(find(nombre), "text", texto);
	}

	public void rellenaCheck(String nombre, String valor) {
		// Only the exact string "true" ticks the box; "TRUE", null or any other value unticks it.
		setBoolean(find(nombre), "selected", "true".equals(valor));
	}

	public boolean activadoCheck(String nombre) {
		return getBoolean(find(nombre), "selected");
	}

	public void limpiar(String nombre) {
		Object componente = find(nombre);
		// A combobox is cleared by setting its selection to -1; any other component by emptying
		// its text.
		if ("combobox".equals(getClass(componente))) {
			setInteger(componente, "selected", -1);
		} else {
			setString(componente, "text", "");
		}
	}

	// The code (name) of the selected choice, "" when none
	public String recuperaCombo(String nombre) {
		return recuperaCombo(find(nombre));
	}

	public String recuperaCombo(Object combo) {
		Object opcion = getSelectedItem(combo);
		return opcion == null ? "" : getString(opcion, "name");
	}

	public void seleccionarCombo(String nombre, String codigo) {
		Object combo = find(nombre);
		Object[] opciones = getItems(combo);
		// There is no break, so when several choices share the code the last one is selected; an
		// unknown code leaves the selection as it was.
		for (int i = 0; i < opciones.length; i++) {
			if (codigo.equals(getString(opciones[i], "name"))) {
				setInteger(combo, "selected", i);
			}
		}
	}

	public void rellenaListaSimple(String nombre, List lista) {
		Object componente = find(nombre);
		// Replaces every item; each list element must be a String or the cast fails.
		removeAll(componente);
		for (int i = 0; i < lista.size(); i++) {
			Object item = create("item");
			setString(item, "text", (String) lista.get(i));
			add(componente, item);
		}
	}

	// Shows each value; the key is what getElementoSeleccionado gives
	public void rellenaLista(String nombre, Map mapa) {
		Object componente = find(nombre);
		removeAll(componente);
		// Items follow the map's iteration order, so a HashMap gives no fixed order.
		for (Iterator it = mapa.entrySet().iterator(); it.hasNext();) {
			Map.Entry entrada = (Map.Entry) it.next();
			Object item = create("item");
			setString(item, "text", String.valueOf(entrada.getValue()));
			putProperty(item, "clave", entrada.getKey());
			add(componente, item);
		}
	}

	// A row per map, each column showing the value under the column's name; a paged table shows its page
	public void rellenaTabla(String nombre, List lista) {
		Object tabla = find(nombre);
		// The full list is stored on the table so that ordenaTabla and the page buttons can redraw
		// from it.
		putProperty(tabla, "lista", lista);
		// Each header column's name is the map key whose value its cells show.
		Object[] columnas = getItems(getWidget(tabla, "header"));
		int desde = 0;
		int hasta = lista.size();
		// Paging applies only after paginado has put a "pagina" property on this table.
		if (getProperty(tabla, "pagina") != null) {
			// Ceiling division with at least one page: 0 rows give 1 page, 10 give 1, 11 give 2.
			int paginas = Math.max(1, (lista.size() + TAM_PAGINA - 1) / TAM_PAGINA);
			// A page beyond the end is clamped and stored back; e.g. a stored page 3 on a 2-page
			// list becomes page 1 (0-based).
			int pagina = Math.min(((Integer) getProperty(tabla, "pagina")).intValue(), paginas - 1);
			putProperty(tabla, "pagina", new Integer(pagina));
			// Example: page 1 of 11 rows shows only row 10, and the label reads "2 / 2".
			desde = pagina * TAM_PAGINA;
			hasta = Math.min(hasta, desde + TAM_PAGINA);
			setString(find("lbl_pagina"), "text", (pagina + 1) + " / " + paginas);
		}
		removeAll(tabla);
		for (int i = desde; i < hasta; i++) {
			Map mapa = (Map) lista.get(i);
			Object fila = create("row");
			for (int j = 0; j < columnas.length; j++) {
				Object celda = create("cell");
				Object valor = mapa.get(getString(columnas[j], "name"));
				setString(celda, "text", valor == null ? "" : valor.toString());
				add(fila, celda);
			}
			// The row keeps its source map, which getElementoSeleccionado and the tests read back.
			putProperty(fila, "map", mapa);
			add(tabla, fila);
		}
	}

	// orden 0 ascending, 1 descending; numbers compare as numbers
	public void ordenaTabla(String nombre, final int orden, final String clave) {
		// Sorts a copy of the stored list, and rellenaTabla then stores that copy, so the caller's
		// original list keeps its order.
		List lista = new ArrayList((List) getProperty(find(nombre), "lista"));
		Collections.sort(lista, new Comparator() {
			public int compare(Object a, Object b) {
				// A missing value becomes the text "null" and compares as text.
				String valor1 = String.valueOf(((Map) a).get(clave));
				String valor2 = String.valueOf(((Map) b).get(clave));
				int resultado;
				// Only when both values parse as longs are they compared as numbers: "9" < "10" <
				// "100"; otherwise both compare as text, where "10" < "100" < "9".
				try {
					resultado = Long.compare(Long.parseLong(valor1), Long.parseLong(valor2));
				} catch (NumberFormatException e) {
					resultado = valor1.compareTo(valor2);
				}
				// Descending just negates the result; Collections.sort is stable, so equal rows
				// keep their relative order either way.
				return orden == 0 ? resultado : -resultado;
			}
		});
		rellenaTabla(nombre, lista);
	}

	public void paginado(String tabla, String panel, List lista) {
		Object pnl = find(panel);
		// The page bar is added only into an empty panel, so calling paginado again does not add a
		// second bar.
		if (getItems(pnl).length == 0) {
			try {
				add(pnl, parse(new ByteArrayInputStream(PAGINADO.getBytes("UTF-8"))));
			} catch (Exception e) {
				Debug.error(this, e);
			}
		}
		tablaPaginada = tabla;
		// Every call restarts at the first page.
		putProperty(find(tabla), "pagina", new Integer(0));
		rellenaTabla(tabla, lista);
	}

	public void paginaAnterior() {
		cambiarPagina(-1);
	}

	public void paginaSiguiente() {
		cambiarPagina(1);
	}

	private void cambiarPagina(int salto) {
		Object tabla = find(tablaPaginada);
		// Stepping below the first page stays at 0; stepping past the last is clamped by
		// rellenaTabla.
		int pagina = ((Integer) getProperty(tabla, "pagina")).intValue() + salto;
		putProperty(tabla, "pagina", new Integer(Math.max(0, pagina)));
		rellenaTabla(tablaPaginada, (List) getProperty(tabla, "lista"));
	}

	// In a table the Map of the selected row; in a list the key given to rellenaLista, or the text
	public Object getElementoSeleccionado(String nombre) {
		Object componente = find(nombre);
		Object item = getSelectedItem(componente);
		if (item == null) {
			return null;
		}
		if ("table".equals(getClass(componente))) {
			return getProperty(item, "map");
		}
		Object clave = getProperty(item, "clave");
		return clave != null ? clave : getString(item, "text");
	}

	public void verMsjEmergente(String texto) {
		abrirEmergente(texto, null);
	}

	// Accepting calls this applet's public method "metodo"; cancelling calls nothing
	public void verPopUpConfirmacion(String texto, String metodo) {
		abrirEmergente(texto, metodo);
	}

	private void abrirEmergente(String texto, String metodo) {
		try {
			// Each popup is parsed anew, so several can be open at once, each with its own text
			// and stored method.
			Object emergente = parse(new ByteArrayInputStream(EMERGENTE.getBytes("UTF-8")));
			setString(find(emergente, "TXT_MSJ_EMERGENTE"), "text", texto);
			// The cancel button is visible only for confirmations, which carry a method name.
			setBoolean(find(emergente, "BTN_CANCELAR_EMERGENTE"), "visible", metodo != null);
			putProperty(emergente, "metodo", metodo);
			emergentes.add(emergente);
			add(emergente);
		} catch (Exception e) {
			Debug.error(this, e);
		}
	}

	public void aceptarEmergente() {
		// The popup is closed before the method runs, so a method that opens a popup of its own
		// shows it on top.
		String metodo = (String) getProperty(cerrarEmergente(), "metodo");
		if (metodo != null) {
			try {
				// getMethod finds only public methods with no parameters, inherited ones included;
				// a missing or failing method is logged and nothing else happens.
				getClass().getMethod(metodo).invoke(this);
			} catch (Exception e) {
				Debug.error(this, e, "Error en " + metodo);
			}
		}
	}

	public void cancelarEmergente() {
		cerrarEmergente();
	}

	private Object cerrarEmergente() {
		// Requires at least one open popup; with none, removing index -1 throws.
		Object emergente = emergentes.remove(emergentes.size() - 1);
		remove(emergente);
		return emergente;
	}

	// Shows the answer's errors, or that no answer came; true when there was something to show
	public boolean verBotonErrores(Object boton, InfoProceso ip) {
		if (ip == null) {
			verMsjEmergente("No se ha podido conectar con el servidor");
			return true;
		}
		if (ip.mapaMsgErrores == null || ip.mapaMsgErrores.isEmpty()) {
			return false;
		}
		StringBuffer texto = new StringBuffer();
		// Messages are joined with single spaces in the order values() gives, e.g. two errors X
		// and Y show as "X Y".
		for (Iterator it = ip.mapaMsgErrores.values().iterator(); it.hasNext();) {
			texto.append(it.next()).append(it.hasNext() ? " " : "");
		}
		verMsjEmergente(texto.toString());
		return true;
	}

	// Posts the serialized request to <server>/<servicio>; null when no answer comes
	public InfoProceso procesarPeticion(InfoProceso ip, String servicio) {
		try {
			// The property is read on every call, so a change takes effect at the next request; a
			// service "x" with no property set goes to the default server plus "/x".
			URL url = new URL(System.getProperty(PROP_SERVIDOR, SERVIDOR) + "/" + servicio);
			HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
			// Waits up to 5 s to connect and 30 s for the reply; a timeout lands in the catch and
			// gives null.
			conexion.setConnectTimeout(5000);
			conexion.setReadTimeout(30000);
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			// The request body is written and closed before getInputStream, which sends it and
			// waits for the answer.
			ObjectOutputStream salida = new ObjectOutputStream(conexion.getOutputStream());
			salida.writeObject(ip);
			salida.close();
			// The reply must be a serialized InfoProceso; anything else fails the stream or the
			// cast and gives null.
			ObjectInputStream entrada = new ObjectInputStream(conexion.getInputStream());
			InfoProceso respuesta = (InfoProceso) entrada.readObject();
			entrada.close();
			return respuesta;
		} catch (Exception e) {
			Debug.error(this, e, "Error en la peticion a " + servicio);
			return null;
		}
	}
}
