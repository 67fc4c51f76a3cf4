/*
 * Drives the ClAdmBatch screen through its public methods and its named components, against a
 * ServidorAdministracion that is started once with port 0 and a process file, and whose address
 * every request reaches through the SiThinlet server property. Helpers find components by name,
 * read table rows through the map each row stores, select rows or items by a shown value, and
 * answer the newest popup by pressing its button, returning its text. All tests share that one
 * server, and each test creates its timers under its own names. Waits poll the screen every 200 ms
 * up to a limit rather than sleeping once.
 */
package net.selnelor.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;

import net.selnelor.sithinlet.SiThinlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import servidor.ServidorAdministracion;

/** The screen as the launcher creates it, against the stand-in server started here. */
public class ClAdmBatchTest {

	static final String PROCESOS = "AGR_PROCESOS_AUTOMATICOSX";
	static final String TDORES = "AGR_tdores";
	static final String HIS = "AGR_HISTORICO_PROCESOS_AUTOMATICOS";
	static String servidor;
	ClAdmBatch cl;

	@BeforeClass
	public static void arrancarServidor() throws Exception {
		// With port 0, getPuerto reports the port actually in use; the property is set before any
		// screen exists, so every procesarPeticion goes to this server.
		servidor = "http://localhost:" + new ServidorAdministracion(0, "stubs/servidor/procesos.txt").getPuerto();
		System.setProperty(SiThinlet.PROP_SERVIDOR, servidor);
	}

	@Before
	public void abrirPantalla() {
		// Each test gets a new screen, so no popup or dialog left open by an earlier test is still
		// there.
		cl = new ClAdmBatch();
		cl.setSize(1000, 700);
		cl.init();
	}

	Object c(String nombre) {
		return cl.find(nombre);
	}

	String texto(String nombre) {
		return cl.getString(c(nombre), "text");
	}

	void rellenar(String... campos) {
		for (int i = 0; i < campos.length; i += 2) {
			cl.rellenaInput(campos[i], campos[i + 1]);
		}
	}

	/**
	 * The cast needs find to return Swing buttons; doClick fires the button's action just as a
	 * user's click would.
	 */
	void pulsar(String nombre) {
		((AbstractButton) c(nombre)).doClick();
	}

	// Answers the newest popup with its own button and gives its text
	String responder(String boton) {
		// The text is read before the click, because accepting closes this popup and the action
		// may open another under the same names.
		String texto = texto("TXT_MSJ_EMERGENTE");
		pulsar(boton);
		return texto;
	}

	String aceptar() {
		return responder("BTN_ACEPTAR_EMERGENTE");
	}

	void sinAvisos() {
		// Each accept closes the newest popup, so the loop ends only once every stacked notice is
		// gone.
		while (c("TXT_MSJ_EMERGENTE") != null) {
			aceptar();
		}
	}

	String msj(String dialogo, String clave) {
		// A null dialog means the main panel, pnladmbatch; texts come from the screen's own
		// properties files, so an assertion follows any change to a message.
		return dialogo == null ? cl.getEtiquetaPanel("pnladmbatch", clave) : cl.getEtiquetaDialogo(dialogo, clave);
	}

	List columna(String tabla, String clave) {
		List valores = new ArrayList();
		Object[] filas = cl.getItems(c(tabla));
		for (int i = 0; i < filas.length; i++) {
			// Reads the row's source map, not its cells, so keys without a column, such as the _MS
			// sort keys, can be checked too.
			valores.add(((Map) cl.getProperty(filas[i], "map")).get(clave));
		}
		return valores;
	}

	Map fila(String tabla, String valor) {
		Object[] filas = cl.getItems(c(tabla));
		for (int i = 0; i < filas.length; i++) {
			Map fila = (Map) cl.getProperty(filas[i], "map");
			// Matches any value of the row, so the first row holding that value in any column is
			// returned.
			if (fila.containsValue(valor)) {
				return fila;
			}
		}
		return null;
	}

	// Selects the row, item or choice that shows this value
	void seleccionar(String nombre, String valor) {
		Object[] items = cl.getItems(c(nombre));
		for (int i = 0; i < items.length; i++) {
			Map fila = (Map) cl.getProperty(items[i], "map");
			// Table rows match on any map value; list and combo items, which have no map, match on
			// exact text.
			if (fila != null ? fila.containsValue(valor) : valor.equals(cl.getString(items[i], "text"))) {
				cl.setInteger(c(nombre), "selected", i);
				return;
			}
		}
		fail(valor + " no está en " + nombre);
	}

	void assertOrden(List valores, boolean ascendente) {
		// Expects the natural order of the values themselves; strings compare as text, where "10"
		// sorts before "9".
		List esperado = new ArrayList(valores);
		Collections.sort(esperado);
		if (!ascendente) {
			Collections.reverse(esperado);
		}
		assertEquals(esperado, valores);
	}

	void ejecutar(String proceso) {
		seleccionar(PROCESOS, proceso);
		// Two popups in turn: the confirmation, whose accept runs the process, then the success
		// notice.
		cl.confirmarEjecutarProceso();
		assertEquals(msj(null, "MSJ_CONF_EXE_PROC"), aceptar());
		assertEquals(msj(null, "MSJ_OK_EJEC_PROC"), aceptar());
	}

	Map esperarEstado(String proceso, String estado) throws Exception {
		// Up to 100 polls of 200 ms, about 20 s, refreshing the table each time before looking.
		for (int i = 0; i < 100; i++) {
			cl.actualizarProcesos();
			if (estado.equals(fila(PROCESOS, proceso).get("CAM_PRA_JOB_EST"))) {
				return fila(PROCESOS, proceso);
			}
			Thread.sleep(200);
		}
		throw new AssertionError(proceso + " no llega al estado " + estado);
	}

	// Runs of the process with this timer (or origin) in its history, waiting for one
	void esperarEnHistorico(String proceso, String temporizador) throws Exception {
		seleccionar(PROCESOS, proceso);
		cl.abrirHistorico();
		// Up to 50 polls of 200 ms; any notice a refresh raised is accepted before waiting and
		// refreshing again.
		for (int i = 0; i < 50 && fila(HIS, temporizador) == null; i++) {
			sinAvisos();
			Thread.sleep(200);
			cl.actualizarHistorico();
		}
		assertTrue(fila(HIS, temporizador) != null);
		cl.cerrarHistorico();
	}

	String fecha(long desdeAhora) {
		// Same pattern as Fecha.fechaAString, shifted from now in milliseconds: 86400000 is a day,
		// 3600000 an hour, 60000 a minute.
		return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(System.currentTimeMillis() + desdeAhora));
	}

	// Fills the timer dialog: a cron "s m h dm M ds a", or a simple start/end/repetitions/interval
	void rellenarTemporizador(String nombre, String expresion) {
		cl.rellenaInput("CAM_NOM", nombre);
		// A cron expression has seven fields split by spaces; a simple one's start date holds a
		// single space, giving two parts, so it is split on "/" instead.
		String[] campos = expresion.split(" ");
		if (campos.length != 7) {
			// Limit -1 keeps empty fields: "/?/3/60" gives four fields, the first empty.
			campos = expresion.split("/", -1);
		}
		// Four fields switch the dialog to the simple type before filling CAM_SIM_1 to 4;
		// otherwise CAM_CRO_1 to 7 are filled.
		if (campos.length == 4) {
			pulsar("chkTipoSimple");
		}
		for (int i = 0; i < campos.length; i++) {
			cl.rellenaInput((campos.length == 4 ? "CAM_SIM_" : "CAM_CRO_") + (i + 1), campos[i]);
		}
	}

	// Creates it from the timers list, which stays open
	void crearTemporizador(String nombre, String expresion) {
		// Opens the timers dialog only when it is not open already, and accepts whatever notices
		// opening it raises.
		if (c("dlgintermedio") == null) {
			cl.abrirPanel();
			sinAvisos();
		}
		cl.abrirAltaTemp();
		rellenarTemporizador(nombre, expresion);
		cl.guardarTemp();
		// A successful save closes the timer dialog; if it stays open, an error popup is waiting.
		assertNull(c("dlgadmtdores"));
	}

	void abrirConfiguracion(String proceso) {
		seleccionar(PROCESOS, proceso);
		cl.abrirConfProceso();
	}

	void vincular(String proceso, String temporizador) {
		abrirConfiguracion(proceso);
		seleccionar("AGR_TDORES_LIBRES", temporizador);
		cl.confirmarPlanifTemp();
		// The confirmation text must be the dialog's MSJ_CONF_PLA_TDOR, and afterwards the timer
		// must show among the planned ones.
		assertEquals(msj("dlgadmproc", "MSJ_CONF_PLA_TDOR"), aceptar());
		assertTrue(columnaLista("AGR_TDORES_PLANIF").contains(temporizador));
	}

	List columnaLista(String lista) {
		List textos = new ArrayList();
		Object[] items = cl.getItems(c(lista));
		for (int i = 0; i < items.length; i++) {
			textos.add(cl.getString(items[i], "text"));
		}
		return textos;
	}

	// --- the framework's rules ---

	@Test
	public void camposYDialogos() {
		assertNull(cl.valorInput("CAM_PRA_FIL_FEC_INI"));
		rellenar("CAM_PRA_FIL_FEC_INI", "01-01-2026");
		assertEquals("01-01-2026", cl.valorInput("CAM_PRA_FIL_FEC_INI"));
		cl.abrirPanel();
		sinAvisos();
		// The order box is unticked here, and closing the timers dialog must leave it ticked
		// again.
		cl.rellenaCheck("chk_orden_asc", "false");
		cl.cerrarIntermedio();
		assertTrue(cl.activadoCheck("chk_orden_asc"));
		cl.abrirAltaTemp();
		// Changes to the timer dialog, a locked name and the simple type, must be gone when it
		// reopens, since abrirDialogo parses its XML anew each time.
		cl.setBoolean(c("CAM_NOM"), "editable", false);
		pulsar("chkTipoSimple");
		assertTrue(cl.getBoolean(c("pnlTipoSimple"), "visible"));
		cl.cerrarTemp();
		cl.abrirAltaTemp();
		assertTrue(cl.getBoolean(c("CAM_NOM"), "editable") && cl.activadoCheck("chkTipoCron"));
		assertTrue(cl.getBoolean(c("pnlTipoCron"), "visible") && !cl.getBoolean(c("pnlTipoSimple"), "visible"));
	}

	@Test
	public void tablaOrdenadaPorUnaClaveQueNoSeVe() {
		List lista = new ArrayList();
		for (int i = 0; i < 3; i++) {
			Map fila = new HashMap();
			fila.put("CAM_PRA_JOB_NOM", "P" + i);
			// Sort values 10, 9 and 100: as numbers the order is P1, P0, P2; as text it would be
			// P0, P2, P1.
			fila.put("CAM_PRA_TIN_ACT_MS", String.valueOf(new int[] {10, 9, 100}[i]));
			lista.add(fila);
		}
		cl.rellenaTabla(PROCESOS, lista);
		cl.ordenaTabla(PROCESOS, 0, "CAM_PRA_TIN_ACT_MS");
		assertEquals(Arrays.asList("P1", "P0", "P2"), columna(PROCESOS, "CAM_PRA_JOB_NOM"));
		cl.ordenaTabla(PROCESOS, 1, "CAM_PRA_TIN_ACT_MS");
		assertEquals(Arrays.asList("P2", "P0", "P1"), columna(PROCESOS, "CAM_PRA_JOB_NOM"));
	}

	@Test
	public void elementoSeleccionado() {
		// Nothing selected gives null; a table gives the row's map, a plain list its text, and the
		// parents list the key behind its "module. name" text.
		assertNull(cl.getElementoSeleccionado(PROCESOS));
		seleccionar(PROCESOS, "FACTURACION");
		assertEquals("VENTAS", ((Map) cl.getElementoSeleccionado(PROCESOS)).get("CAM_PRA_JOB_GRP"));
		cl.abrirConfProceso();
		cl.rellenaListaSimple("AGR_TDORES_LIBRES", Arrays.asList("T1", "T2"));
		assertNull(cl.getElementoSeleccionado("AGR_TDORES_LIBRES"));
		seleccionar("AGR_TDORES_LIBRES", "T2");
		assertEquals("T2", cl.getElementoSeleccionado("AGR_TDORES_LIBRES"));
		seleccionar("AGR_JOBS_PADRES", "ALMACEN. INVENTARIO");
		assertEquals("INVENTARIO", cl.getElementoSeleccionado("AGR_JOBS_PADRES"));
	}

	@Test
	public void confirmacion() {
		rellenar("CAM_PRA_FIL_FEC_INI", "01-01-2026");
		// Cancelling must not run limpiarProcesos, so the date stays; accepting runs it by
		// reflection and empties the field.
		cl.verPopUpConfirmacion("¿Limpiar?", "limpiarProcesos");
		assertEquals("¿Limpiar?", responder("BTN_CANCELAR_EMERGENTE"));
		assertEquals("01-01-2026", cl.valorInput("CAM_PRA_FIL_FEC_INI"));
		cl.verPopUpConfirmacion("¿Limpiar?", "limpiarProcesos");
		aceptar();
		assertNull(cl.valorInput("CAM_PRA_FIL_FEC_INI"));
	}

	// --- one test a job ---

	@Test
	public void abrirLaPantalla() {
		assertTrue(columna(PROCESOS, "CAM_PRA_JOB_NOM").containsAll(Arrays.asList("CIERRE_DIARIO", "ASIENTOS_PERIODICOS", "FACTURACION", "ENVIO_PEDIDOS", "INVENTARIO")));
		// The planner starts active, with no popup waiting.
		assertTrue(cl.getBoolean(c("PNL_EST_PLAN_ON"), "visible") && !cl.getBoolean(c("PNL_EST_PLAN_OFF"), "visible"));
		assertNull(c("TXT_MSJ_EMERGENTE"));
	}

	@Test
	public void filtrarProcesos() throws Exception {
		ejecutar("ENVIO_PEDIDOS");
		// The run must reach state "4", which the state filter lists as "4 - Error".
		esperarEstado("ENVIO_PEDIDOS", "4");
		seleccionar("CAM_PRA_FIL_MOD", "Ventas");
		seleccionar("CAM_PRA_FIL_EST", "4 - Error");
		// A start one minute back includes that run; one hour ahead matches nothing and raises
		// MSJ_NO_LIST_PROC with an empty table.
		rellenar("CAM_PRA_FIL_FEC_INI", fecha(-60000));
		cl.filtrarProcesos();
		assertEquals(Arrays.asList("ENVIO_PEDIDOS"), columna(PROCESOS, "CAM_PRA_JOB_NOM"));
		rellenar("CAM_PRA_FIL_FEC_INI", fecha(3600000));
		cl.actualizarProcesos();
		assertEquals(msj(null, "MSJ_NO_LIST_PROC"), aceptar());
		assertEquals(0, columna(PROCESOS, "CAM_PRA_JOB_NOM").size());
		// Clearing empties the module combo and lists all five processes again.
		cl.limpiarProcesos();
		assertEquals("", cl.recuperaCombo("CAM_PRA_FIL_MOD"));
		assertEquals(5, columna(PROCESOS, "CAM_PRA_JOB_NOM").size());
	}

	@Test
	public void ordenarProcesos() {
		// Ordering by module follows the tick box: ascending while ticked, descending once
		// unticked.
		seleccionar("cmb_orden_procesos_autom", "Módulo");
		cl.ordenarProcesos();
		assertOrden(columna(PROCESOS, "CAM_PRA_JOB_GRP"), true);
		cl.rellenaCheck("chk_orden_asc", "false");
		cl.ordenarProcesos();
		assertOrden(columna(PROCESOS, "CAM_PRA_JOB_GRP"), false);
	}

	@Test
	public void detenerYActivarElPlanificador() {
		// While the planner is stopped, running a process is refused with
		// MSG_ERR_EJEC_PROC_PLAN_OFF; the planner is activated again at the end, as
		// abrirLaPantalla expects.
		cl.confirmarDetenerPlanificador();
		assertEquals(msj(null, "MSJ_CONF_DET_PLAN"), aceptar());
		assertTrue(cl.getBoolean(c("PNL_EST_PLAN_OFF"), "visible") && !cl.getBoolean(c("PNL_EST_PLAN_ON"), "visible"));
		seleccionar(PROCESOS, "FACTURACION");
		cl.confirmarEjecutarProceso();
		assertEquals(msj(null, "MSG_ERR_EJEC_PROC_PLAN_OFF"), aceptar());
		cl.confirmarActivarPlanificador();
		assertEquals(msj(null, "MSJ_CONF_ACT_PLAN"), aceptar());
		assertTrue(cl.getBoolean(c("PNL_EST_PLAN_ON"), "visible") && !cl.getBoolean(c("PNL_EST_PLAN_OFF"), "visible"));
	}

	@Test
	public void ejecutarUnProceso() throws Exception {
		// With nothing selected only the MSJ_SELEC_ELEM notice appears, and no second popup
		// follows.
		cl.confirmarEjecutarProceso();
		assertEquals(msj(null, "MSJ_SELEC_ELEM"), aceptar());
		assertNull(c("TXT_MSJ_EMERGENTE"));
		ejecutar("ASIENTOS_PERIODICOS");
		// Waits for state "3"; the start time of that row must then be something other than "?".
		assertFalse("?".equals(esperarEstado("ASIENTOS_PERIODICOS", "3").get("CAM_PRA_TIN_ACT")));
	}

	@Test
	public void detenerUnProceso() throws Exception {
		// Stopping in state "2" asks for confirmation, reports MSJ_PROC_STOP_OK and ends in state
		// "4"; a second stop reports MSJ_PROC_NOT_RUN.
		ejecutar("INVENTARIO");
		esperarEstado("INVENTARIO", "2");
		seleccionar(PROCESOS, "INVENTARIO");
		cl.confirmarDetenerProceso();
		assertEquals(msj(null, "MSJ_CONF_DET_PROC"), aceptar());
		assertEquals(msj(null, "MSJ_PROC_STOP_OK"), aceptar());
		esperarEstado("INVENTARIO", "4");
		seleccionar(PROCESOS, "INVENTARIO");
		cl.confirmarDetenerProceso();
		aceptar();
		assertEquals(msj(null, "MSJ_PROC_NOT_RUN"), aceptar());
	}

	@Test
	public void configuracionDeUnProceso() {
		// A new timer shows as free; nothing is planned yet, and the parents list holds the other
		// four processes, in "module. name" form.
		crearTemporizador("conf1", "0 0 12 ? * * 2030");
		abrirConfiguracion("CIERRE_DIARIO");
		assertEquals("CONTABILIDAD. CIERRE_DIARIO", texto("TXT_NOM_PROC"));
		assertTrue(columnaLista("AGR_TDORES_LIBRES").contains("conf1"));
		assertEquals(0, columnaLista("AGR_TDORES_PLANIF").size());
		assertEquals(4, columnaLista("AGR_JOBS_PADRES").size());
		assertFalse(columnaLista("AGR_JOBS_PADRES").contains("CONTABILIDAD. CIERRE_DIARIO"));
		cl.cerrarConfProceso();
		assertNull(c("dlgadmproc"));
	}

	@Test
	public void vincularYDesvincularUnTemporizador() throws Exception {
		// Every field is "*" apart from the "?" day of week, so the timer fires every second and
		// its runs soon appear in the history under its name.
		crearTemporizador("cada1", "* * * ? * * *");
		vincular("ASIENTOS_PERIODICOS", "cada1");
		cl.cerrarConfProceso();
		esperarEnHistorico("ASIENTOS_PERIODICOS", "cada1");
		abrirConfiguracion("ASIENTOS_PERIODICOS");
		seleccionar("AGR_TDORES_PLANIF", "cada1");
		// After unlinking, the timer moves from the planned list back to the free list.
		cl.confirmarDesplanifTemp();
		aceptar();
		assertFalse(columnaLista("AGR_TDORES_PLANIF").contains("cada1"));
		assertTrue(columnaLista("AGR_TDORES_LIBRES").contains("cada1"));
	}

	@Test
	public void dependencias() throws Exception {
		abrirConfiguracion("CIERRE_DIARIO");
		// Ticking DEP_ERR disables and unticks DEP_ULT; unticking DEP_ERR enables and ticks it
		// again.
		pulsar("chk_CAM_PRA_DEP_ERR");
		assertFalse(cl.getBoolean(c("chk_CAM_PRA_DEP_ULT"), "enabled") || cl.activadoCheck("chk_CAM_PRA_DEP_ULT"));
		pulsar("chk_CAM_PRA_DEP_ERR");
		assertTrue(cl.getBoolean(c("chk_CAM_PRA_DEP_ULT"), "enabled") && cl.activadoCheck("chk_CAM_PRA_DEP_ULT"));
		seleccionar("AGR_JOBS_PADRES", "CONTABILIDAD. ASIENTOS_PERIODICOS");
		// With DEP_ERR left unticked, the new dependency stores CAM_PRA_DEP_ERR as "FALSE".
		cl.confirmarPonerDep();
		assertEquals(msj("dlgadmproc", "MSJ_CONF_PON_DEP"), aceptar());
		assertEquals("FALSE", fila("AGR_JOBS_DEPS", "ASIENTOS_PERIODICOS").get("CAM_PRA_DEP_ERR"));
		cl.cerrarConfProceso();
		// Running the parent must start CIERRE_DIARIO, whose history shows the origin DEPENDENCIA.
		ejecutar("ASIENTOS_PERIODICOS");
		esperarEnHistorico("CIERRE_DIARIO", "DEPENDENCIA");
		abrirConfiguracion("CIERRE_DIARIO");
		seleccionar("AGR_JOBS_DEPS", "ASIENTOS_PERIODICOS");
		cl.confirmarQuitarDep();
		aceptar();
		assertEquals(0, columna("AGR_JOBS_DEPS", "CAM_PRA_JOB_NOM").size());
	}

	@Test
	public void mensajeria() {
		abrirConfiguracion("INVENTARIO");
		seleccionar("CAM_PRA_JOB_MIS", "ERROR");
		// The choice is read back after closing and reopening, so it must come from the server,
		// not from the dialog.
		cl.modMissatgeria();
		cl.cerrarConfProceso();
		abrirConfiguracion("INVENTARIO");
		assertEquals("ERROR", cl.recuperaCombo("CAM_PRA_JOB_MIS"));
	}

	@Test
	public void listaDeTemporizadores() {
		crearTemporizador("lista2", "0 0 12 ? * * 2030");
		crearTemporizador("lista1", "0 0 12 ? * * 2030");
		// Both new timers must be listed; ordering then follows the tick box, ascending and then
		// descending.
		cl.actualizarTemporizadores();
		assertTrue(columna(TDORES, "CAM_PRA_TMP_NOM").containsAll(Arrays.asList("lista1", "lista2")));
		cl.ordenarTemporizadores();
		assertOrden(columna(TDORES, "CAM_PRA_TMP_NOM"), true);
		cl.rellenaCheck("chk_orden_asc", "false");
		cl.ordenarTemporizadores();
		assertOrden(columna(TDORES, "CAM_PRA_TMP_NOM"), false);
		cl.cerrarIntermedio();
		assertNull(c("dlgintermedio"));
	}

	@Test
	public void crearTemporizadores() {
		crearTemporizador("cron1", "0 30 8 ? * 2 2030");
		// The seven cron fields are stored joined by spaces.
		assertEquals("0 30 8 ? * 2 2030", fila(TDORES, "cron1").get("CAM_PRA_TMP_TEM"));
		String inicio = fecha(86400000);
		// A start one day ahead is accepted, and the four simple fields are stored joined by "/".
		crearTemporizador("simple1", inicio + "/?/3/60");
		assertEquals(inicio + "/?/3/60", fila(TDORES, "simple1").get("CAM_PRA_TMP_TEM"));
		cl.abrirAltaTemp();
		// A start one day back is refused with MSJ_ERR_FECHA_ANT and the dialog stays open, so it
		// is refilled with an empty name, which gives MSJ_ERR_PAR_NOM.
		rellenarTemporizador("pasado", fecha(-86400000) + "/?/3/60");
		cl.guardarTemp();
		assertEquals(msj("dlgadmtdores", "MSJ_ERR_FECHA_ANT"), aceptar());
		rellenarTemporizador("", "0 30 8 ? * 2 2030");
		cl.guardarTemp();
		assertEquals(msj("dlgadmtdores", "MSJ_ERR_PAR_NOM"), aceptar());
	}

	@Test
	public void modificarTemporizadores() {
		crearTemporizador("mod1", "0 0 12 ? * * 2030");
		seleccionar(TDORES, "mod1");
		// Modifying opens with the name locked and the fields filled from the stored expression;
		// changing the year to 2031 changes only the seventh field.
		cl.confirmarModificarTemp();
		assertFalse(cl.getBoolean(c("CAM_NOM"), "editable"));
		assertEquals("2030", cl.valorInput("CAM_CRO_7"));
		rellenar("CAM_DES", "libre", "CAM_CRO_7", "2031");
		cl.guardarTemp();
		assertEquals("0 0 12 ? * * 2031", fila(TDORES, "mod1").get("CAM_PRA_TMP_TEM"));
		cl.cerrarIntermedio();
		// Once linked, modifying first warns with MSG_CONF_MOD_TDOR_NO_DISP; the description can
		// still change, and the timer then shows CAM_PRA_TMP_DIS as "FALSE".
		vincular("INVENTARIO", "mod1");
		cl.cerrarConfProceso();
		cl.abrirPanel();
		seleccionar(TDORES, "mod1");
		cl.confirmarModificarTemp();
		assertEquals(msj("dlgintermedio", "MSG_CONF_MOD_TDOR_NO_DISP"), aceptar());
		rellenar("CAM_DES", "en uso");
		cl.guardarTemp();
		assertEquals("en uso", fila(TDORES, "mod1").get("CAM_PRA_TMP_DES"));
		assertEquals("FALSE", fila(TDORES, "mod1").get("CAM_PRA_TMP_DIS"));
	}

	@Test
	public void duplicarTemporizador() {
		String inicio = fecha(86400000);
		crearTemporizador("dup1", inicio + "/?/2/30");
		seleccionar(TDORES, "dup1");
		// Duplicating keeps the type and fields but empties the name; saving under a new name
		// leaves the original in place.
		cl.duplicarTemp();
		assertNull(cl.valorInput("CAM_NOM"));
		assertTrue(cl.activadoCheck("chkTipoSimple") && cl.getBoolean(c("pnlTipoSimple"), "visible"));
		rellenar("CAM_NOM", "dup2");
		cl.guardarTemp();
		assertEquals(inicio + "/?/2/30", fila(TDORES, "dup2").get("CAM_PRA_TMP_TEM"));
		assertTrue(fila(TDORES, "dup1") != null);
	}

	@Test
	public void borrarTemporizadores() {
		crearTemporizador("bor1", "0 0 12 ? * * 2030");
		crearTemporizador("bor2", "0 0 12 ? * * 2030");
		cl.cerrarIntermedio();
		vincular("CIERRE_DIARIO", "bor2");
		cl.cerrarConfProceso();
		cl.abrirPanel();
		seleccionar(TDORES, "bor1");
		// A free timer is confirmed with MSG_CONF_DEL_TDOR and a linked one with
		// MSG_CONF_DEL_TDOR_NO_DISP; both are deleted, and the linked one also leaves the
		// process's planned list.
		cl.confirmarBorrarTemp();
		assertEquals(msj("dlgintermedio", "MSG_CONF_DEL_TDOR"), aceptar());
		seleccionar(TDORES, "bor2");
		cl.confirmarBorrarTemp();
		assertEquals(msj("dlgintermedio", "MSG_CONF_DEL_TDOR_NO_DISP"), aceptar());
		assertNull(fila(TDORES, "bor1"));
		assertNull(fila(TDORES, "bor2"));
		cl.cerrarIntermedio();
		abrirConfiguracion("CIERRE_DIARIO");
		assertFalse(columnaLista("AGR_TDORES_PLANIF").contains("bor2"));
	}

	@Test
	public void historico() throws Exception {
		// Eleven manual runs give 11 history rows, one more than a page of 10, so the table has
		// two pages.
		for (int i = 0; i < 11; i++) {
			ejecutar("FACTURACION");
		}
		seleccionar(PROCESOS, "FACTURACION");
		cl.abrirHistorico();
		assertEquals("VENTAS. FACTURACION", texto("TXT_NOM_PROC"));
		seleccionar("CAM_PRA_FIL_EST", "2 - En ejecución");
		// Filters on state 2 again until the filter finds nothing and raises MSJ_NO_LIST_PROC_HIS,
		// polling up to 50 times; with an empty list the delete button is disabled.
		for (int i = 0; i < 50 && c("TXT_MSJ_EMERGENTE") == null; i++) {
			Thread.sleep(200);
			cl.filtrarHistorico();
		}
		assertEquals(msj("dlgadmhistorico", "MSJ_NO_LIST_PROC_HIS"), aceptar());
		assertFalse(cl.getBoolean(c("btnBorrarHist"), "enabled"));
		// Clearing the filter reloads the table, which shows only its first page of 10 rows.
		cl.limpiarHistorico();
		assertEquals(10, columna(HIS, "CAM_PRA_TIN_ACT").size());
		cl.ordenarProcesosHistorico();
		// The _MS keys are checked, since they hold the values the sort compares.
		assertOrden(columna(HIS, "CAM_PRA_TIN_ACT_MS"), true);
		seleccionar("cmb_orden_procesos_autom_his", "Fin");
		cl.rellenaCheck("chk_orden_asc_his", "false");
		cl.ordenarProcesosHistorico();
		assertOrden(columna(HIS, "CAM_PRA_HIS_FIN_MS"), false);
		// 11 rows in pages of 10: "1 / 2", then "2 / 2" with its one row.
		assertEquals("1 / 2", texto("lbl_pagina"));
		cl.paginaSiguiente();
		assertEquals("2 / 2", texto("lbl_pagina"));
		assertEquals(1, columna(HIS, "CAM_PRA_TIN_ACT").size());
		cl.paginaAnterior();
		// Origin MANUAL and a window two minutes either side of now match the runs, the first page
		// again shows 10 rows, and a filled list enables the delete button.
		rellenar("CAM_PRA_FIL_TMP", "MANUAL", "CAM_PRA_FIL_FEC_INI", fecha(-120000), "CAM_PRA_FIL_FEC_FIN", fecha(120000));
		cl.actualizarHistorico();
		assertEquals(10, columna(HIS, "CAM_PRA_TIN_ACT").size());
		assertTrue(cl.getBoolean(c("btnBorrarHist"), "enabled"));
		// A name with an apostrophe matches no run and gives the empty-list notice.
		rellenar("CAM_PRA_FIL_TMP", "d'a");
		cl.filtrarHistorico();
		assertEquals(msj("dlgadmhistorico", "MSJ_NO_LIST_PROC_HIS"), aceptar());
		cl.cerrarHistorico();
		assertNull(c("dlgadmhistorico"));
	}

	@Test
	public void borrarHistorico() throws Exception {
		ejecutar("ENVIO_PEDIDOS");
		esperarEnHistorico("ENVIO_PEDIDOS", "MANUAL");
		cl.abrirHistorico();
		// Confirming empties the history, and the reload that follows raises the empty-list
		// notice.
		cl.confirmarBorrarHistorico();
		assertEquals(msj("dlgadmhistorico", "MSJ_CONF_BORRAR_HIST"), aceptar());
		assertEquals(msj("dlgadmhistorico", "MSJ_NO_LIST_PROC_HIS"), aceptar());
		assertEquals(0, columna(HIS, "CAM_PRA_TIN_ACT").size());
	}

	// --- the rules that the jobs rest on ---

	@Test
	public void comprobarTemporizadorCorrecto() {
		String manana = fecha(86400000);
		// Each case pairs the expected message key with a timer: seconds 60, minutes 1-60, hour
		// 24, day of month L,5, month 0/13, day of week 8, both day fields set, year 1969, and for
		// simple timers an empty start, empty repetitions with an end, interval 0, and an end one
		// hour ahead with a start one day ahead.
		String[][] casos = {{"MSJ_ERR_PAR_PAR1", "60 0 12 ? * * 2030"}, {"MSJ_ERR_PAR_PAR2", "0 1-60 12 ? * * 2030"},
				{"MSJ_ERR_PAR_PAR3", "0 0 24 ? * * 2030"}, {"MSJ_ERR_PAR_PAR4", "0 0 12 L,5 * * 2030"}, {"MSJ_ERR_PAR_PAR5", "0 0 12 ? 0/13 * 2030"},
				{"MSJ_ERR_PAR_PAR6", "0 0 12 ? * 8 2030"}, {"MSJ_ERR_CON_PAR", "0 0 12 1,15 * 2 2030"}, {"MSJ_ERR_ANO_INC", "0 0 12 ? * * 1969"},
				{"MSJ_ERR_PAR_SIM1", "/?/3/60"}, {"MSJ_ERR_PAR_SIM2", manana + "/" + fecha(2 * 86400000) + "//60"},
				{"MSJ_ERR_PAR_SIM34", manana + "/?/3/0"}, {"MSJ_ERR_PAR_SIM_FEC", manana + "/" + fecha(3600000) + "/3/60"}};
		for (int i = 0; i < casos.length; i++) {
			cl.abrirAltaTemp();
			rellenarTemporizador("malo", casos[i][1]);
			cl.guardarTemp();
			// The key doubles as the assertion message, so a failure names the case; the dialog is
			// closed each time so the next case opens it fresh.
			assertEquals(casos[i][0], msj("dlgadmtdores", casos[i][0]), aceptar());
			cl.cerrarTemp();
		}
	}

	@Test
	public void comprobarInicioTemporizadorCron() {
		// A moment one year, month, day, hour or minute ago is refused; one a year ahead is saved
		int[] unidades = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE};
		cl.abrirPanel();
		// Six passes: the first five step back by one year, month, day, hour or minute, and the
		// sixth steps forward by a year.
		for (int i = 0; i <= unidades.length; i++) {
			Calendar momento = Calendar.getInstance();
			momento.add(i < unidades.length ? unidades[i] : Calendar.YEAR, i < unidades.length ? -1 : 1);
			cl.abrirAltaTemp();
			// Day of week is "?" because the day of month is given; Calendar counts months from 0,
			// so 1 is added.
			rellenarTemporizador("inicio" + i, "0 " + momento.get(Calendar.MINUTE) + " " + momento.get(Calendar.HOUR_OF_DAY) + " "
					+ momento.get(Calendar.DAY_OF_MONTH) + " " + (momento.get(Calendar.MONTH) + 1) + " ? " + momento.get(Calendar.YEAR));
			cl.guardarTemp();
			if (i < unidades.length) {
				assertEquals(msj("dlgadmtdores", "MSJ_ERR_FECHA_ANT"), aceptar());
				cl.cerrarTemp();
			} else {
				// The sixth timer is saved, which closes its dialog.
				assertNull(c("dlgadmtdores"));
			}
		}
	}

	@Test
	public void erroresDelServidorComoAviso() {
		crearTemporizador("repetido", "0 0 12 ? * * 2030");
		cl.abrirAltaTemp();
		rellenarTemporizador("repetido", "0 0 12 ? * * 2030");
		cl.guardarTemp();
		// A duplicate name is refused with the server's own text, shown as it comes rather than as
		// a message key.
		assertEquals("Ya existe un temporizador repetido", aceptar());
		rellenarTemporizador("dosInterrogantes", "0 0 12 ? * ? 2030");
		cl.guardarTemp();
		// The server's error for a second "?" field quotes the expression back.
		assertTrue(aceptar().contains("0 0 12 ? * ? 2030"));
		// Nothing answers on port 1, so the request fails and the screen shows the same notice
		// verBotonErrores gives for a null answer; the finally restores the shared server for
		// later tests.
		System.setProperty(SiThinlet.PROP_SERVIDOR, "http://localhost:1");
		try {
			cl.actualizarProcesos();
			assertEquals("No se ha podido conectar con el servidor", aceptar());
		} finally {
			System.setProperty(SiThinlet.PROP_SERVIDOR, servidor);
		}
	}
}
