/*
 * Runs an administration screen for scheduled batch jobs. The screen covers the job table, the
 * scheduler on/off state, the job configuration dialog (timers and dependencies), the timer
 * maintenance dialogs and the execution history. Server calls build an InfoProceso with module
 * "ADM", key MANT_PROCESOS_AUTOMATICOS, a process and an action, and send it to "Administracion".
 * If verBotonErrores reports errors, the call stops there; otherwise the returned data fills
 * tables and lists. Hidden text fields hold the current job's name and group between calls, and
 * the editable state of CAM_NOM tells guardarTemp whether to create or modify a timer.
 * Confirmation popups pass the name of the public method that the confirmation leads to.
 */
package net.selnelor.batch.delegados;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.selnelor.sithinlet.SiThinlet;
import net.selnelor.sithinlet.util.Debug;
import net.interfaces.CtesProcAutom;
import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceGenericaEntidades;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoProceso;
import net.util.batch.TemporizacionCron;
import net.util.batch.TemporizacionSimple;

/**
 * Delegate that holds no data of its own besides the SiThinlet reference. Every widget lookup,
 * value read, message, dialog and server request goes through that reference, so screen state
 * lives in the widgets themselves.
 */
public class DelAdmBatch implements InterfaceAcciones , InterfaceGenericaEntidades, CtesProcAutom {

	/**
	 * Gateway to the UI and the server, given by the constructor and used by every method; it must
	 * be non-null before any action runs.
	 */
	SiThinlet sithinlet;
	
	/**
	 * Panel and dialog names. They are used both to open and close dialogs and as the first
	 * argument of getEtiquetaPanel or getEtiquetaDialogo, which look up the message texts shown to
	 * the user.
	 */
	private static final String PNL_ADM_BATCH = "pnladmbatch";
	private static final String DLG_ADM_TDOR = "dlgadmtdores";
	private static final String DLG_ADM_TDOR_INT = "dlgintermedio";
	private static final String DLG_ADM_PROC = "dlgadmproc";
	private static final String DLG_ADM_HIS = "dlgadmhistorico";
	
	/**
	 * Main job table: filled by obtenerProcesos, sorted by ordenarProcesos, and read for the
	 * current selection by verificarSeleccion and verificarSeleccionSinMensaje.
	 */
	private static final String TBL_PROCESOS_AUTOMATICOS = "AGR_PROCESOS_AUTOMATICOSX";
	
	/**
	 * Lists and table of the job configuration dialog. Free and planned timers are simple lists
	 * whose selected element is the timer name; the dependency table rows are maps.
	 */
	private static final String LST_TDORES_LIBRES = "AGR_TDORES_LIBRES";
	private static final String LST_TDORES_PLANIF = "AGR_TDORES_PLANIF";
	private static final String LST_JOBS_DEPS = "AGR_JOBS_DEPS";
	private static final String LST_JOBS_PADRES = "AGR_JOBS_PADRES";

	private static final String TBL_HIS_PRO = "AGR_HISTORICO_PROCESOS_AUTOMATICOS";
	
	private static final String AGR_TDORES = "AGR_tdores";
	/**
	 * Paginator panel name built by prefixing the history table name, giving
	 * "pnl_pag_AGR_HISTORICO_PROCESOS_AUTOMATICOS"; obtenerHistorico passes it to paginado.
	 */
	private static final String PNL_PAG_HIS_PRO = "pnl_pag_"+TBL_HIS_PRO;
	
	/**
	 * Scheduler indicator panels; obtenerEstadoPlanificador always makes exactly one of the pair
	 * visible.
	 */
	private static final String PNL_EST_PLAN_ON = "PNL_EST_PLAN_ON";
	private static final String PNL_EST_PLAN_OFF = "PNL_EST_PLAN_OFF";
	
	private static final String PNL_HELP_CRON = "pnlHelpCron";
	private static final String PNL_HELP_SIMPLE = "pnlHelpSimple";
	private static final String PNL_TIPO_CRON = "pnlTipoCron";
	private static final String PNL_TIPO_SIMPLE = "pnlTipoSimple";
	
	private static final String CHK_ORDEN_ASC = "chk_orden_asc";
	private static final String CHK_CAM_PRA_DEP_ERR = "chk_CAM_PRA_DEP_ERR";
	private static final String CHK_CAM_PRA_DEP_ULT = "chk_CAM_PRA_DEP_ULT";
	private static final String CHK_TIPO_CRON = "chkTipoCron";
	private static final String CHK_TIPO_SIMPLE = "chkTipoSimple";
	
	/**
	 * Mode markers passed to rellenaTemp. Only ACTION_MOD_TMP copies the timer name and locks
	 * CAM_NOM; that locked state is what makes guardarTemp send a modify instead of a create.
	 */
	private static final String ACTION_MOD_TMP = "ACTION_MOD_TMP";
	private static final String ACTION_DUPLI_TMP = "ACTION_DUPLI_TMP";

	
	

	public DelAdmBatch(SiThinlet sithinlet) {
		super();
		this.sithinlet = sithinlet;		
	}	

	
	
	
	/**
	 * Unfiltered load, used by limpiarProcesos after it clears the filter widgets.
	 */
	public void obtenerProcesos() {
		obtenerProcesos(null);
	}	

	/**
	 * Loads the job list, optionally restricted by a map of condition fragments built by
	 * filtrarProcesos, and fills the main table with rows whose activation times have been turned
	 * from milliseconds into display text.
	 */
	public void obtenerProcesos(Map datos) {
		try{
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("MANT_PROC_AUTOM");
			obj.setAccion("ACCION_LISTAR_TRAB");
			if (datos != null) {
				obj.addDatos(datos);
			}
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			// On error the table is left untouched, so it keeps whatever rows it showed before.
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}

			List lista = ip.getDatos();					
			// An empty result still reaches rellenaTabla with the null or empty list, so stale
			// rows are replaced. Only a non-empty list goes through tratarMapListTrab, and passing
			// null there converts only CAM_PRA_TIN_ACT.
			if (lista == null || lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_NO_LIST_PROC"));
			} else {				
				lista = tratarMapListTrab(lista, null);
			}
			sithinlet.rellenaTabla(TBL_PROCESOS_AUTOMATICOS, lista);

		}catch(Exception e){
			Debug.error(this,e);
		}
	}
	
	
	/**
	 * Refreshes the on/off indicator by asking the server. A failed query counts as stopped, so
	 * the OFF panel is shown.
	 */
	public void obtenerEstadoPlanificador() {
		try{
			if(consultarEstadoPlanificador()){
				sithinlet.setBoolean(sithinlet.find(PNL_EST_PLAN_ON), "visible", true);
				sithinlet.setBoolean(sithinlet.find(PNL_EST_PLAN_OFF), "visible", false);
			}else{
				sithinlet.setBoolean(sithinlet.find(PNL_EST_PLAN_ON), "visible", false);
				sithinlet.setBoolean(sithinlet.find(PNL_EST_PLAN_OFF), "visible", true);			
			}
		}catch(Exception e){
			Debug.error(this,e);
		}			
	}
	
	
	/**
	 * Returns the Boolean in the first element of the response data. Returns false when the
	 * response has errors or when anything throws, for example an empty list or an element that is
	 * not a Boolean.
	 */
	private boolean consultarEstadoPlanificador() {
		
		boolean estadoActivo = false;
		
		try{
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("MANT_PROC_AUTOM");
			obj.setAccion("ACCION_ESTADO_PDOR");

			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
				return false;
			}

			List lista = ip.getDatos();					
			estadoActivo = ((Boolean)lista.get(0)).booleanValue();					
			return estadoActivo;	

		}catch(Exception e){
			Debug.error(this,e);
			return estadoActivo;	
		}
		
	}
	
	
	/**
	 * Asks the server to start the scheduler and, only if no error came back, re-queries the state
	 * so the indicator reflects the real outcome.
	 */
	public void activarPlanificador() {
		try{

			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("MANT_PROC_AUTOM");
			obj.setAccion("ACCION_ACTIVAR_PDOR");

			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}

			obtenerEstadoPlanificador();			
			
		}catch(Exception e){
			Debug.error(this,e);
		}
		
	}
	
	
	/**
	 * Counterpart of activarPlanificador with ACCION_DETENER_PDOR; the indicator refresh is
	 * skipped on error.
	 */
	public void detenerPlanificador() {
		try{

			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("MANT_PROC_AUTOM");
			obj.setAccion("ACCION_DETENER_PDOR");

			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}
		
			obtenerEstadoPlanificador();			
			
		}catch(Exception e){
			Debug.error(this,e);
		}
		
	}
	
	
	/**
	 * Does nothing except the message shown by verificarSeleccion when no job row is selected;
	 * otherwise it opens the dialog and then loads it for that row.
	 */
	public void abrirConfProceso() {
		Map fila = (Map) verificarSeleccion();		
		if (fila != null) {
			sithinlet.abrirDialogo(DLG_ADM_PROC);
			cargaConfProceso(fila);
		}
	}	
	
	
	/**
	 * Loads the configuration dialog for one job: it stores the job identity, then fetches the
	 * free and assigned timers, the candidate parent jobs, the current dependencies and the
	 * messaging setting in one request.
	 */
	private void cargaConfProceso(Map fila) {
		try {
			String nombre = (String) fila.get("CAM_PRA_JOB_NOM");
			String grupo = (String) fila.get("CAM_PRA_JOB_GRP");
			
			// These hidden fields are the shared state of the dialog. modificarMissatgeria,
			// schedule, unSchedule, ponerDependencia and quitarDependencia read the job name and
			// group back from them instead of from the table selection.
			sithinlet.setString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text",nombre);
			sithinlet.setString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text",grupo);							
			sithinlet.rellenaInput("TXT_NOM_PROC", grupo+". "+nombre);
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONF_PROC_AUTOM");
			obj.setAccion("ACCION_ONLOAD_CONF_PRA");			

			Map trab = new HashMap();
			trab.put("CAM_PRA_JOB_NOM", nombre);
			trab.put("CAM_PRA_JOB_GRP", grupo);			
			obj.addDatos(trab);
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}
			
			List lista = ip.getDatos();
			
			// Positional response layout: index 1 holds the free timers, 2 the assigned timers, 3
			// a map of available parent jobs, 4 the dependency rows and 5 the messaging value;
			// index 0 is not read here.
			ArrayList tempLibres = (ArrayList) lista.get(1);
			ArrayList tempAsignados = (ArrayList) lista.get(2);
			Map trabDisp = (Map) lista.get(3);
			ArrayList trabDep = (ArrayList) lista.get(4);
			String missTrab = (String) lista.get(5);
			
			if (lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_NO_LIST_PROC"));
			}
			
			sithinlet.rellenaListaSimple(LST_TDORES_LIBRES, tempLibres);			
			sithinlet.rellenaListaSimple(LST_TDORES_PLANIF, tempAsignados);
			
			sithinlet.rellenaLista(LST_JOBS_PADRES,trabDisp);
			
			sithinlet.rellenaTabla(LST_JOBS_DEPS,trabDep);
			
			// The combo is only preselected when the server sent a value; otherwise it keeps its
			// previous choice.
			if (missTrab!=null){
				sithinlet.seleccionarCombo("CAM_PRA_JOB_MIS",missTrab);				
			}
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
	}	
	
	
	/**
	 * Saves the messaging combo value for the job whose identity cargaConfProceso left in the
	 * hidden fields, so it must run after that load. Nothing on screen is refreshed on success.
	 */
	public void modificarMissatgeria() {
		try{
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONF_PROC_AUTOM");
			obj.setAccion("ACCION_MODIFICAR_MISS");			
						
			HashMap trab = new HashMap();
			trab.put("CAM_PRA_JOB_NOM",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text") );
			trab.put("CAM_PRA_JOB_GRP",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text") );
			trab.put("CAM_PRA_JOB_MIS",	sithinlet.valorInput("CAM_PRA_JOB_MIS") );
			obj.addDatos(trab);

			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}			
			
			
		}catch(Exception e){
			Debug.error(this,e);
		}	
	}

	/**
	 * Opens the timer dialog with no prefilled data. guardarTemp then chooses between create and
	 * modify from whether CAM_NOM is editable.
	 */
	public void abrirAltaTemp() {
		sithinlet.abrirDialogo(DLG_ADM_TDOR);			
	}
	
	
	/**
	 * Removes the link between the current job (from the hidden fields) and the timer selected in
	 * the planned list. It then refills both timer lists from indexes 1 and 2 of the response, so
	 * a timer moves from planned to free.
	 */
	public void unSchedule() {
		try{
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			HashMap trab = new HashMap();
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONF_PROC_AUTOM");
			obj.setAccion("ACCION_DESVINCULAR_TDOR");			
			
			// The selected element of a simple list is the timer name itself, which is sent as
			// CAM_PRA_TMP_NOM; with no selection, the request is not sent.
			Object fila = sithinlet.getElementoSeleccionado(LST_TDORES_PLANIF);
			if(fila==null){
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_ERR_PROC"));
				return;
			}		
			
			trab.put("CAM_PRA_JOB_NOM",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text") );
			trab.put("CAM_PRA_JOB_GRP",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text") );
			trab.put("CAM_PRA_TMP_NOM",	fila );
			
			obj.addDatos(trab);
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}

			List lista = ip.getDatos();		
			ArrayList tempLibres = (ArrayList) lista.get(1);
			ArrayList tempAsignados = (ArrayList) lista.get(2);
			
			
			if (lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_NO_LIST_PROC"));
			}
			
			Debug.mensaje(this,"UNSCHEDULEvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
			Debug.mensaje(this,"TEMP_LIBRES: "+tempLibres);
			Debug.mensaje(this,"TEMP_PLAN: "+tempAsignados);
			Debug.mensaje(this,"MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
			
			sithinlet.rellenaListaSimple(LST_TDORES_LIBRES, tempLibres);			
			sithinlet.rellenaListaSimple(LST_TDORES_PLANIF, tempAsignados);
			
			
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
	}
	

	/**
	 * Mirror of unSchedule. It links the timer selected in the free list to the current job and
	 * refreshes both lists from the response, so the timer moves to the planned list.
	 */
	public void schedule() {
		try{
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			HashMap trab = new HashMap();
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONF_PROC_AUTOM");
			obj.setAccion("ACCION_VINCULAR_TDOR");			
			
			Object fila = sithinlet.getElementoSeleccionado(LST_TDORES_LIBRES);
			if(fila==null){
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_ERR_PROC"));
				return;
			}		
			
			trab.put("CAM_PRA_JOB_NOM",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text") );
			trab.put("CAM_PRA_JOB_GRP",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text") );
			trab.put("CAM_PRA_TMP_NOM",	fila );
			
			obj.addDatos(trab);
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}

			List lista = ip.getDatos();		
			ArrayList tempLibres = (ArrayList) lista.get(1);
			ArrayList tempAsignados = (ArrayList) lista.get(2);
			
			
			if (lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_NO_LIST_PROC"));
			}
			
			Debug.mensaje(this,"SCHEDULEvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv");
			Debug.mensaje(this,"TEMP_LIBRES: "+tempLibres);
			Debug.mensaje(this,"TEMP_PLAN: "+tempAsignados);
			Debug.mensaje(this,"MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
			
			sithinlet.rellenaListaSimple(LST_TDORES_LIBRES, tempLibres);			
			sithinlet.rellenaListaSimple(LST_TDORES_PLANIF, tempAsignados);
			
			
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
	}
	
	
	/**
	 * Entry point for editing a timer from the intermediate dialog. If the selected timer's
	 * CAM_PRA_TMP_DIS is the string "FALSE", the user must confirm first; otherwise the edit
	 * dialog opens at once.
	 */
	public void confirmarModificarTemp(){
		
		try{
			Map fila = (Map) sithinlet.getElementoSeleccionado(AGR_TDORES);
			
			if(fila==null){
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR_INT, "MSJ_ERR_NO_SEL"));
				return;
			}
			
			String disponible = (String) fila.get("CAM_PRA_TMP_DIS");
			
			if(disponible.equals("FALSE")) {
				sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR_INT, "MSG_CONF_MOD_TDOR_NO_DISP"),"modificarTemp");						
			}else{
				modificarTemp();
			}
			
		}catch(Exception e){
			Debug.error(this,e);
		}
		
				
	}
	
	
	/**
	 * Has no selection check of its own. It relies on confirmarModificarTemp, directly or through
	 * the confirmation popup, having verified that a row of AGR_TDORES is selected.
	 */
	public void modificarTemp() {
		
		Object fila = sithinlet.getElementoSeleccionado(AGR_TDORES);
		sithinlet.abrirDialogo(DLG_ADM_TDOR);		
		rellenaTemp((Map)fila,ACTION_MOD_TMP);
	}
	
	/**
	 * Opens the timer dialog prefilled from the selected timer but with the name not copied or
	 * locked, so saving creates a new timer with a new name.
	 */
	public void duplicarTemp() {
		
		Object fila = sithinlet.getElementoSeleccionado(AGR_TDORES);
		if(fila==null){
			sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR_INT, "MSJ_ERR_NO_SEL"));
			return;
		}
		
		sithinlet.abrirDialogo(DLG_ADM_TDOR);		
		rellenaTemp((Map)fila,ACTION_DUPLI_TMP);
	}
	
	/**
	 * Fills the timer dialog from a table row: a type of exactly "Cron" picks the cron fields, and
	 * any other type is treated as simple. Description and group are copied in both modes.
	 */
	private void rellenaTemp(Map fila, String func){

		String tipo = (String)fila.get("CAM_PRA_TMP_TYP");
		if(tipo.equals("Cron")){
			rellenaCron(fila);			
		}else{
			rellenaSimple(fila);
		}	
		if(func.equals(ACTION_MOD_TMP)){
			sithinlet.rellenaInput("CAM_NOM", (String)fila.get("CAM_PRA_TMP_NOM"));
			sithinlet.setBoolean(sithinlet.find("CAM_NOM"),"editable",false);				
		}
		sithinlet.rellenaInput("CAM_DES", (String)fila.get("CAM_PRA_TMP_DES"));		
		sithinlet.rellenaInput("CAM_GRP", (String)fila.get("CAM_PRA_TMP_GRP"));
	}

	
	/**
	 * Marks the dialog as cron, splits the stored expression on spaces into the seven fields
	 * CAM_CRO_1 to CAM_CRO_7, and hides the simple checkbox so the type cannot be switched while
	 * editing.
	 */
	private void rellenaCron(Map fila) {
		sithinlet.rellenaCheck(CHK_TIPO_SIMPLE, "false");
		sithinlet.rellenaCheck(CHK_TIPO_CRON, "true");		
		
		String filstr = (String)fila.get("CAM_PRA_TMP_TEM");
		
		// For example, "0 0/5 * * ? * *" gives CAM_CRO_1 "0", CAM_CRO_2 "0/5", and so on. With
		// fewer than seven tokens, nextToken throws NoSuchElementException.
		StringTokenizer strtkn = new StringTokenizer(filstr, " ");
		
		sithinlet.rellenaInput("CAM_CRO_1",strtkn.nextToken());
		sithinlet.rellenaInput("CAM_CRO_2",strtkn.nextToken());
		sithinlet.rellenaInput("CAM_CRO_3",strtkn.nextToken());
		sithinlet.rellenaInput("CAM_CRO_4",strtkn.nextToken());
		sithinlet.rellenaInput("CAM_CRO_5",strtkn.nextToken());
		sithinlet.rellenaInput("CAM_CRO_6",strtkn.nextToken());
		sithinlet.rellenaInput("CAM_CRO_7",strtkn.nextToken());
		sithinlet.setBoolean(sithinlet.find(CHK_TIPO_SIMPLE),"visible",false);		
	}


	/**
	 * Marks the dialog as simple and calls switchCronSimple after setting the checks, so the
	 * simple panels are the ones shown.
	 */
	private void rellenaSimple(Map fila) {
		sithinlet.rellenaCheck(CHK_TIPO_SIMPLE, "true");
		sithinlet.rellenaCheck(CHK_TIPO_CRON, "false");		
		switchCronSimple();
		
		// Expects the four "/"-separated parts produced by tratarMap (start, end, repetitions,
		// interval). StringTokenizer skips empty parts, so a missing part shifts the later ones
		// left.
		StringTokenizer strtkn = new StringTokenizer((String)fila.get("CAM_PRA_TMP_TEM"), "/");
		sithinlet.rellenaInput("CAM_SIM_1", strtkn.nextToken());
		sithinlet.rellenaInput("CAM_SIM_2", strtkn.nextToken());
		sithinlet.rellenaInput("CAM_SIM_3", strtkn.nextToken());
		sithinlet.rellenaInput("CAM_SIM_4", strtkn.nextToken());
		sithinlet.setBoolean(sithinlet.find(CHK_TIPO_CRON),"visible",false);
	}
	
	
	/**
	 * Adds a dependency in which the current job (the hidden fields, sent under the D_ keys)
	 * depends on the parent job selected in LST_JOBS_PADRES, whose selected element is sent as
	 * CAM_PRA_JOB_NOM.
	 */
	public void ponerDependencia() {
		try{
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			HashMap trab = new HashMap();
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONF_PROC_AUTOM");
			obj.setAccion("ACCION_ANADIR_DEP");			
			
			Object fila = sithinlet.getElementoSeleccionado(LST_JOBS_PADRES);
			if(fila==null){
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_ERR_PROC"));
				return;
			}					
			
			trab.put("CAM_PRA_D_JOB_NOM",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text") );
			trab.put("CAM_PRA_D_JOB_GRP",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text") );
			trab.put("CAM_PRA_JOB_NOM",	fila );			
			
			// The two checkbox states are sent as the strings "TRUE" and "FALSE"; chgDepError
			// keeps them from both being set.
			if (sithinlet.activadoCheck(CHK_CAM_PRA_DEP_ERR)){
				trab.put("CAM_PRA_DEP_ERR", "TRUE");
			}else{
				trab.put("CAM_PRA_DEP_ERR", "FALSE");
			}
			
			if (sithinlet.activadoCheck(CHK_CAM_PRA_DEP_ULT)){
				trab.put("CAM_PRA_DEP_ULT", "TRUE");
			}else{
				trab.put("CAM_PRA_DEP_ULT", "FALSE");
			}
			
			obj.addDatos(trab);			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");			
			
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}

			// The response carries the refreshed parent map at index 1 and the dependency rows at
			// index 2, and both widgets are refilled from them.
			List lista = ip.getDatos();					
			Map trabDisp = (Map) lista.get(1);
			List trabDep = (List) lista.get(2);			
			
			if (lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_NO_LIST_PROC"));
			}
			
			sithinlet.rellenaLista(LST_JOBS_PADRES, trabDisp);			
			sithinlet.rellenaTabla(LST_JOBS_DEPS, trabDep);
			
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
		
	}	
	
	
	/**
	 * Removes a dependency. Unlike ponerDependencia, the selected element here is a map row, so
	 * the parent's name and group come from its CAM_PRA_JOB_NOM and CAM_PRA_JOB_GRP entries.
	 */
	public void quitarDependencia() {
		
		try{
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			HashMap trab = new HashMap();
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONF_PROC_AUTOM");
			obj.setAccion("ACCION_ELIMINAR_DEP");			
			
			Map fila = (Map) sithinlet.getElementoSeleccionado(LST_JOBS_DEPS);
			if(fila==null){
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_ERR_PROC"));
				return;
			}		
			
			trab.put("CAM_PRA_D_JOB_NOM",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text") );
			trab.put("CAM_PRA_D_JOB_GRP",	sithinlet.getString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text") );
			trab.put("CAM_PRA_JOB_NOM",	fila.get("CAM_PRA_JOB_NOM") );
			trab.put("CAM_PRA_JOB_GRP",	fila.get("CAM_PRA_JOB_GRP") );
			
			obj.addDatos(trab);			
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");			
			
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}

			List lista = ip.getDatos();					
			Map trabDisp = (Map) lista.get(1);
			List trabDep = (List) lista.get(2);			
			
			if (lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_NO_LIST_PROC"));
			}
			
			sithinlet.rellenaLista(LST_JOBS_PADRES,trabDisp);			
			sithinlet.rellenaTabla(LST_JOBS_DEPS,trabDep);
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
		
	}

	
	/**
	 * Shows either the cron or the simple input panel and its help panel, depending only on the
	 * cron checkbox; the simple checkbox is not consulted.
	 */
	public void switchCronSimple(){
		
		if(sithinlet.getBoolean(sithinlet.find(CHK_TIPO_CRON),"selected")){
			sithinlet.setBoolean(sithinlet.find(PNL_TIPO_CRON), "visible", true);
			sithinlet.setBoolean(sithinlet.find(PNL_TIPO_SIMPLE), "visible", false);
			sithinlet.setBoolean(sithinlet.find(PNL_HELP_CRON), "visible", true);
			sithinlet.setBoolean(sithinlet.find(PNL_HELP_SIMPLE), "visible", false);			
		}else{
			sithinlet.setBoolean(sithinlet.find(PNL_TIPO_CRON), "visible", false);
			sithinlet.setBoolean(sithinlet.find(PNL_TIPO_SIMPLE), "visible", true);
			sithinlet.setBoolean(sithinlet.find(PNL_HELP_CRON), "visible", false);
			sithinlet.setBoolean(sithinlet.find(PNL_HELP_SIMPLE), "visible", true);			
		}
	}
	
	
	/**
	 * Saves the timer dialog. The syntax checks run first and the start-not-in-past check second,
	 * and either can stop the save. Then the fields are packed into a TemporizacionCron or a
	 * TemporizacionSimple and sent as a create or a modify.
	 */
	public void guardarTemp() {
		try{
			if (!comprobarTemporizadorCorrecto()){
				return;
			}
			
			if (!comprobarInicioTemporizador()){
				return;
			}
			
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			HashMap trab = new HashMap();
			obj.setProceso("MANT_TEMPORIZACIONES");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setModulo("ADM");
			
			// An editable name means a new timer; otherwise an existing one is being modified
			if (sithinlet.getBoolean(sithinlet.find("CAM_NOM"),"editable")){
				obj.setAccion("ACCION_ALTA_TDOR");
			}else{
				obj.setAccion("ACCION_MODIFICAR_TDOR");
			}
			

			
			trab.put("CAM_PRA_TMP_NOM", sithinlet.valorInput("CAM_NOM"));
			trab.put("CAM_PRA_TMP_DES", sithinlet.valorInput("CAM_DES"));
			trab.put("CAM_PRA_TMP_GRP", sithinlet.valorInput("CAM_GRP"));
	
			
			// Field order of the cron inputs: seconds, minutes, hours, day of month, month, day of
			// week, year. These are the same positions rellenaCron fills from the stored
			// expression.
			if(sithinlet.getBoolean(sithinlet.find(CHK_TIPO_CRON),"selected")){
				TemporizacionCron exprTemp = new TemporizacionCron();
				exprTemp.setSegundos(sithinlet.valorInput("CAM_CRO_1"));
				exprTemp.setMinutos(sithinlet.valorInput("CAM_CRO_2"));
				exprTemp.setHoras(sithinlet.valorInput("CAM_CRO_3"));
				exprTemp.setDiames(sithinlet.valorInput("CAM_CRO_4"));
				exprTemp.setMes(sithinlet.valorInput("CAM_CRO_5"));
				exprTemp.setDiasemana(sithinlet.valorInput("CAM_CRO_6"));
				exprTemp.setAno(sithinlet.valorInput("CAM_CRO_7"));	
				
				trab.put("CAM_PRA_TMP_TYP", "Cron");
				trab.put("CAM_PRA_TMP_EXP", exprTemp);
			}else{
				TemporizacionSimple exprTemp = new TemporizacionSimple();

				// Dates are sent as millisecond strings. date2ms returns 0 for an empty, "?" or
				// unparseable end date, and that "0" becomes null, so the timer is saved with no
				// end date.
				String s1 = String.valueOf(date2ms(sithinlet.valorInput("CAM_SIM_1")));
				String s2 = String.valueOf(date2ms(sithinlet.valorInput("CAM_SIM_2")));
				if (s2.equals("0")){
					s2 = null;
				}

				exprTemp.setFechaInicio(s1);
				exprTemp.setFechaFin( s2 );
				// Repetitions and interval are passed as the raw input strings;
				// comprobarTemporizadorCorrecto has already checked that they are numeric when
				// both are filled in.
				exprTemp.setRepeticiones(sithinlet.valorInput("CAM_SIM_3"));
				exprTemp.setIntervalo(sithinlet.valorInput("CAM_SIM_4"));	
				
				trab.put("CAM_PRA_TMP_TYP", "Simple");
				trab.put("CAM_PRA_TMP_EXP", exprTemp);
			}
			obj.addDatos(trab);
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}			
			
				// cerrarTemp also refreshes the job list with the current filters; after that the
				// timer table of the intermediate dialog is reloaded.
				cerrarTemp();
			
			actualizarTemporizadores();
			
		}catch(Exception e){
			Debug.error(this,e,"ERROR al guardarTemporizador");
		}
			
	}
	
	
	/**
	 * Closes the timer dialog and reloads the job table with the current filters, so changes show
	 * up there.
	 */
	public void cerrarTemp() {
		sithinlet.cerrarDialogo(DLG_ADM_TDOR);
		
		filtrarProcesos();
	}
	
	
	/**
	 * Closes the configuration dialog and reloads the job table with the current filters, since
	 * timer or dependency changes may affect the listed jobs.
	 */
	public void cerrarConfProceso() {
		sithinlet.cerrarDialogo(DLG_ADM_PROC);
		
		filtrarProcesos();
	}
	
	
	public void cerrarIntermedio() {
		sithinlet.cerrarDialogo(DLG_ADM_TDOR_INT);
	}
	
	
	/**
	 * Sorts the job table by the column chosen in the combo. The ascending checkbox maps to order
	 * 0 and its unchecked state to order 1.
	 */
	public void ordenarProcesos() {
		
		String nom = sithinlet.recuperaCombo(sithinlet.find("cmb_orden_procesos_autom"));
		
		int orden=0;
		
		if (!sithinlet.getBoolean(sithinlet.find(CHK_ORDEN_ASC),"selected")) {
			orden=1;
		}
		
		sithinlet.ordenaTabla(TBL_PROCESOS_AUTOMATICOS, orden, nom);
	}
	
	
	/**
	 * Uses the same ascending checkbox as the job table, so both sorts follow one setting.
	 */
	public void ordenarTemporizadores() {
		
		String nom = sithinlet.recuperaCombo(sithinlet.find("cmbOrdenTemp"));
		
		int orden=0;
		
		if (!sithinlet.getBoolean(sithinlet.find(CHK_ORDEN_ASC),"selected")) {
			orden=1;
		}
		
		sithinlet.ordenaTabla(AGR_TDORES, orden, nom);
	}

	
	/**
	 * The history sort has its own ascending checkbox.
	 */
	public void ordenarProcesosHistorico() {
		
		String nom = sithinlet.recuperaCombo(sithinlet.find("cmb_orden_procesos_autom_his"));
		
		int orden=0;
		
		// Date columns are sorted by their millisecond counterpart
		if(nom.equals("CAM_PRA_HIS_FIN") ||  nom.equals("CAM_PRA_TIN_ACT")){
			nom = nom+"_MS";
		}
		
		if (!sithinlet.getBoolean(sithinlet.find("chk_orden_asc_his"),"selected")) {
			orden=1;				
		}
		
		sithinlet.ordenaTabla(TBL_HIS_PRO, orden, nom);
	}

	
	/**
	 * Opens the history dialog only when a job row is selected; verificarSeleccion shows the
	 * message otherwise.
	 */
	public void abrirHistorico() {
		
		Map fila = (Map) verificarSeleccion();		
		if (fila == null) {
			return;
		}
		sithinlet.abrirDialogo(DLG_ADM_HIS);
		obtenerHistorico();
	}	
	
	
	public void cerrarHistorico(){
		sithinlet.cerrarDialogo(DLG_ADM_HIS);		
	}
	
	
	/**
	 * Unfiltered load, used after a delete and by limpiarHistorico.
	 */
	public void obtenerHistorico() {
		obtenerHistorico(null);
	}	

	
	/**
	 * Loads the run history of the job selected in the main table, with optional filters. The job
	 * identity is written to the hidden fields before the request, so it is set even if the
	 * request fails.
	 */
	public void obtenerHistorico(Map datos) {
		try{				
			// Returns quietly with no selection, because this is also called from refresh paths
			// where a popup would be noise.
			Map fila = (Map) verificarSeleccionSinMensaje();		
			if (fila == null) {
				return;
			}
			
			Map trab = new HashMap();
			String nombre = "";
			String grupo = "";
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");			
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONS_HIST_PROC_AUTOM");
			obj.setAccion("ACCION_OBTENER_HIST_TRAB");
			if (datos != null) {
				obj.addDatos(datos);
			}
			
			nombre = (String) fila.get("CAM_PRA_JOB_NOM");
			grupo = (String) fila.get("CAM_PRA_JOB_GRP");

			sithinlet.setString(sithinlet.find("TXT_HIDDEN_JOB_NOM"),"text",nombre);
			sithinlet.setString(sithinlet.find("TXT_HIDDEN_JOB_GRP"),"text",grupo);							
			sithinlet.rellenaInput("TXT_NOM_PROC", grupo+". "+nombre);
			
			// Values are wrapped as equality fragments; for example, job "X" in group "G" becomes
			// "='X'" and "='G'".
			trab.put("CAM_PRA_JOB_NOM", "='"+ nombre +"'");
			trab.put("CAM_PRA_JOB_GRP", "='"+ grupo +"'");					
			obj.addDatos(trab);
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}
			
			List lista = ip.getDatos();			
			
			// With no rows, the delete button is disabled and an empty list is used, so both the
			// table and the paginator are cleared.
			if (lista != null && lista.size() != 0){				
				sithinlet.setBoolean(sithinlet.find("btnBorrarHist"),"enabled",true);
			}else{
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_HIS, "MSJ_NO_LIST_PROC_HIS"));				
				sithinlet.setBoolean(sithinlet.find("btnBorrarHist"),"enabled",false);
				lista = new ArrayList();
			}
			
			// Any non-null second argument makes tratarMapListTrab also convert CAM_PRA_HIS_FIN.
			lista = tratarMapListTrab(lista, "SI");
			
			sithinlet.rellenaTabla(TBL_HIS_PRO, lista);
			sithinlet.paginado(TBL_HIS_PRO, PNL_PAG_HIS_PRO, lista);
			
			
			// CAM_PRA_HID_JOB_NOM and CAM_PRA_HID_JOB_GRP are what borrarHistorico and
			// filtrarHistorico read later. The module filter widgets are hidden because the view
			// is already tied to one job.
			if (!"".equals(nombre)){
				sithinlet.rellenaInput("CAM_PRA_HID_JOB_NOM", nombre);
				sithinlet.rellenaInput("CAM_PRA_HID_JOB_GRP", grupo);
				sithinlet.setBoolean(sithinlet.find("TXT_PRA_FIL_MOD"),"visible",false);
				sithinlet.setBoolean(sithinlet.find("CAM_PRA_FIL_MOD"),"visible",false);
			}
			
		}catch(Exception e){
			Debug.error(this,e);
		}
	}	
	
	
	/**
	 * Asks for confirmation with the action string "borrarHistorico".
	 */
	public void confirmarBorrarHistorico(){
		try {
			sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_HIS, "MSJ_CONF_BORRAR_HIST"),"borrarHistorico");
		} catch (Exception e) {
			Debug.error(this,e);
		}		
	}
	
	
	/**
	 * Deletes the history of the job held in the CAM_PRA_HID fields, so obtenerHistorico must have
	 * run first. On success it reloads without filters, which also disables the delete button once
	 * the list is empty.
	 */
	public void borrarHistorico(){
		try {
			
			Map trab = new HashMap();
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("CONS_HIST_PROC_AUTOM");
			obj.setAccion("ACCION_BORRAR_HIST_TRAB");
			
			String jobNombre = sithinlet.valorInput("CAM_PRA_HID_JOB_NOM");
			String jobGrupo = sithinlet.valorInput("CAM_PRA_HID_JOB_GRP");
			
			trab.put("CAM_PRA_JOB_NOM",jobNombre);
			trab.put("CAM_PRA_JOB_GRP",jobGrupo);			
			obj.addDatos(trab);			
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
				return;
			}
			
			obtenerHistorico();			
			
		} catch (Exception e) {
			Debug.error(this,e);
		}
	}
	
	
	/**
	 * Returns the selected row of the main job table, or null after showing the panel's selection
	 * message.
	 */
	private Object verificarSeleccion() {		
		Object fila = sithinlet.getElementoSeleccionado(TBL_PROCESOS_AUTOMATICOS);		
		if (fila == null) {		
			sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_SELEC_ELEM"));
			return null;
		}
		return fila;
	}
	
	
	/**
	 * Same check for any table or list, but the message label always comes from the configuration
	 * dialog, even when the table belongs to another dialog.
	 */
	private boolean verificarSeleccionDlg(String tabla) {		
		Object fila = sithinlet.getElementoSeleccionado(tabla);		
		if (fila == null) {
			sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_SELEC_ELEM"));
			return false;
		}
		return true;
	}	
	
	
	
	/**
	 * Same lookup as verificarSeleccion but without a message, for callers that stay silent when
	 * nothing is selected.
	 */
	private Object verificarSeleccionSinMensaje() {		
		Object fila = sithinlet.getElementoSeleccionado(TBL_PROCESOS_AUTOMATICOS);		
		if (fila == null) {
			return null;
		}
		return fila;
	}	
	
	
	/**
	 * Checks one cron field against an exclusive upper bound max. It accepts a single value, "*",
	 * "L" (only when max is 32), "?" (only when max is 8 or 32), a pair joined by "-" or "/", or a
	 * comma list of three or more values. Returns false for null, empty or non-numeric input.
	 */
	private boolean verificarTxtFld(String nomCampo, int max){
		boolean ret=false;
		String valor = sithinlet.valorInput(nomCampo);
		String separador="";
		
		if (valor == null) return false;
		// Ties go to the later candidate in the comparisons. When all three counts are equal, as
		// for a plain "5", the comma tokenizer is used and yields one token.
		StringTokenizer strtkn1 = new StringTokenizer(valor, "-");
		StringTokenizer strtkn2 = new StringTokenizer(valor, "/");
		StringTokenizer strtkn3 = new StringTokenizer(valor, ",");
		
		StringTokenizer strtkn;
		
		// Use the separator that splits the value into the most tokens
		if (strtkn1.countTokens()> strtkn2.countTokens()){
			if( strtkn1.countTokens()>strtkn3.countTokens() ){
				strtkn = strtkn1;
				separador="-";
			}else{
				strtkn = strtkn3;
				separador=",";
			}
		}else{
			if( strtkn2.countTokens()>strtkn3.countTokens() ){
				strtkn = strtkn2;
				separador="/";
			}else{
				strtkn = strtkn3;
				separador=",";
			}
		}
		
		try{
			int i = strtkn.countTokens();
			int min=0;
			
			// The lower bound follows from max: 2071 gives 1970, 60 and 24 give 0, and any other
			// value gives 1. Values are then accepted when min <= n < max; for example, 59 passes
			// with max 60 but 60 does not.
			switch(max){
			case 2071:
				min=1970;
				break;
			case 60:
			case 24:
				min=0;
				break;
			default:
				min=1;
				break;
			}
			
			// A single token that still contains a separator, such as "5,", is rejected, because
			// the tokenizer dropped the empty part.
			if (i<=1){
				if (valor.equals("")){
					ret=false;
				}else{
					
					if (valor.indexOf(",")!=-1){
						return false;
					}
					if (valor.indexOf("-")!=-1){
						return false;
					}
					if (valor.indexOf("/")!=-1){
						return false;
					}
					
					if (valor.equals("*")){
						ret=true;
					}else{
						if (max==32 && valor.equals("L")){
							ret=true;
						}else{
							if (valor.equals("L")){
								ret=false;
							}else{						
								if ( !((max==8 || max==32) && valor.equals("?")) ){						
									String str = strtkn.nextToken();
									int num = Integer.parseInt(str);
									
									if (min<=num && num<max){
										ret=true;
									}
								}else{
									ret=true;
								}
							}
						}						
					}				
				}
			}
			
			// For "/" the second number must be 1 to max-1; for example, "0/15" with max 60
			// passes. For "-" or "," it must be strictly above min; for example, "1-5" with max 8
			// passes.
			if (i==2){				
				int num1 = Integer.parseInt(strtkn.nextToken());
				int num2 = Integer.parseInt(strtkn.nextToken());
			
				if (separador.equals("/")){
					if (num1>=min && num1<max && num2<max && num2>0){
						ret=true;
					}
				}else{
					if (num1>=min && num1<max && num2>min && num2<max){
						ret=true;
					}
				}
			}

			// Results for one or two tokens are final here; only longer values continue to the
			// list check.
			if (i<=2){
				return ret;
			}
			
			String str;
			// Three or more tokens are accepted only as a pure comma list, each value in range;
			// for example, "1,2,3" with max 60 passes, and "1,2,70" fails on 70.
			if (valor.indexOf("-")!=-1){
				return false;
			}
			if (valor.indexOf("/")!=-1){
				return false;
			}
			while(strtkn.hasMoreTokens()){
				str=strtkn.nextToken();
				int num = Integer.parseInt(str);
				
				if (min<=num && num<max){
					ret=true;
				}else{
					ret=false;
					break;
				}
				
			}
		}catch (NumberFormatException nfe){
			Debug.error(this,nfe,"Numero incorrecto:"+valor);
			ret=false;
		}
		
		return ret;
		
	} 
	
	
	
	
	/**
	 * Syntax check of the timer dialog before saving. It shows the message of the first failed
	 * rule and returns false. A null name fails at once.
	 */
	private boolean comprobarTemporizadorCorrecto() {
		
		
		int flag=0;
		
	    String strNom = sithinlet.valorInput("CAM_NOM");
	    
	    if (strNom == null){
	    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_NOM"));
	    	return false;
	    }
	    
	    if (sithinlet.getBoolean(sithinlet.find(CHK_TIPO_CRON),"selected")){
	    	

			if (!verificarTxtFld("CAM_CRO_1",60)){
		    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR1"));
		    	return false;
			}			
			if (!verificarTxtFld("CAM_CRO_2",60)){
		    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR2"));
		    	return false;
			}
			if (!verificarTxtFld("CAM_CRO_3",24)){
		    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR3"));
		    	return false;
			}
			// If day of month is invalid, it must be empty, and then day of week must be valid. If
			// day of month is valid and is not "?", flag records that a real day of month was
			// given.
			if (!verificarTxtFld("CAM_CRO_4",32)){				
				if (!"".equals(sithinlet.valorInput("CAM_CRO_4"))){
					sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR4"));				
					return false;
				}
				if (!verificarTxtFld("CAM_CRO_6",8)){				
					sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR4i6"));				
					return false;
				}
			}else{
				if (!sithinlet.valorInput("CAM_CRO_4").equals("?")){
					flag=1;
				}				
			}
			if (!verificarTxtFld("CAM_CRO_5",13)){
		    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR5"));			
		    	return false;
			}
			// An invalid day of week is allowed only when it is empty and a real day of month was
			// given (flag 1).
			if (!verificarTxtFld("CAM_CRO_6",8)){
				if (!"".equals(sithinlet.valorInput("CAM_CRO_6"))){
					sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_PAR6"));			
					return false;
				}else{
					if (flag!=1){
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_CON_PAR6"));			
						return false;
					}
				}
			}else{
				// A day of month and a day of week cannot both be given
				if (flag==1){
					if (!sithinlet.valorInput("CAM_CRO_6").equals("?")){
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_CON_PAR"));			
						return false;					
					}					
				}
			}
			// With max 2071 the year must lie between 1970 and 2070 inclusive.
			if (!verificarTxtFld("CAM_CRO_7",2071)){
		    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_ANO_INC"));			
		    	return false;
			}
			
			
	    }
	    
	    if (sithinlet.getBoolean(sithinlet.find(CHK_TIPO_SIMPLE),"selected")){
	    	
	    	// Null inputs are normalized to "" so the equals checks below cannot throw.
	    	String par1 = "", par2 = "", par3 = "", par4 = "";	 
	    	
	    	if (sithinlet.valorInput("CAM_SIM_1") != null){
	    		par1 = sithinlet.valorInput("CAM_SIM_1");
	    	}
	    	
	    	if (sithinlet.valorInput("CAM_SIM_2") != null){
	    		par2 = sithinlet.valorInput("CAM_SIM_2");
	    	}
	    	
	    	if (sithinlet.valorInput("CAM_SIM_3") != null){
	    		par3 = sithinlet.valorInput("CAM_SIM_3");
	    	}
	    	
	    	if (sithinlet.valorInput("CAM_SIM_4") != null){
	    		par4 = sithinlet.valorInput("CAM_SIM_4");
	    	}
	    		    	
	    	
	    	
	    	if (par1.equals("")){
		    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_SIM1"));			
		    	return false;	    		
	    	}
	    	// An end date, or an interval, needs a repetition count.
	    	if (!par2.equals("")){	    		
	    		if (par3.equals("")){
	    	    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_SIM2"));			
	    	    	return false;		    		
	    		}
	    	}
	    	if (!par4.equals("")){
	    		if (par3.equals("")){
	    	    	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_SIM2"));			
	    	    	return false;		    		
	    		}	    		
	    	}
	    	
	    	// Reached only when both repetitions and interval are filled and neither is "?". A
	    	// non-numeric value throws NumberFormatException here, which reaches guardarTemp's
	    	// catch and stops the save.
	    	if ((!par4.equals("") && !par3.equals("")) && !(par4.equals("?") || par3.equals("?"))){	    		
	    		int p3=0, p4=0;
	    		p3 = Integer.parseInt(par3); 
	    		p4 = Integer.parseInt(par4); 
	    		
	    		// A non-zero repetition count with a zero interval is rejected; zero repetitions
	    		// with any interval passes.
	    		if (p3!=0 && p4==0){
		    	   	sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_SIM34"));			
			       	return false;			
	    		}
	    	}	    	
	    	
	    	// Start must be strictly before end. An unparseable date becomes 0 in date2ms, so an
	    	// unparseable start always passes this comparison and an unparseable end always fails
	    	// it.
	    	if (!par2.equals("") && !par2.equals("?")){
				long ini = date2ms(par1);
				long fin = date2ms(par2);

				if (ini >= fin) {
					sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_PAR_SIM_FEC"));			
					return false;
				}
	    	}
	    }
		return true;
	}
		
	
	/**
	 * Rejects timers whose first run would be in the past. Simple timers compare the start date
	 * with the current time. Cron timers compare the first number of each field with the same part
	 * of a Fecha built from the current time, from year down to seconds.
	 */
	private boolean comprobarInicioTemporizador() {
		try {
			
			Fecha f = new Fecha(new Date());
			
			if (sithinlet.getBoolean(sithinlet.find(CHK_TIPO_SIMPLE),"selected")) {
				Debug.mensaje(this, "La fecha en ms es: "+date2ms(sithinlet.valorInput("CAM_SIM_1")));
				// An empty or unparseable start becomes 0 in date2ms and is therefore rejected as
				// earlier than now.
				if (date2ms(sithinlet.valorInput("CAM_SIM_1")) < System.currentTimeMillis()) {
					sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
					return false;
				} else {
					return true;
				}
			}
			
			if (sithinlet.getBoolean(sithinlet.find(CHK_TIPO_CRON),"selected")) {
				String ano = sithinlet.valorInput("CAM_CRO_7");
				// dameNumeroInicial returns null for "*", "?" and similar values, and a null at
				// any level ends the comparison as valid.
				Integer intAno = dameNumeroInicial(ano);
				
				String mes = sithinlet.valorInput("CAM_CRO_5");
				Integer intMes = dameNumeroInicial(mes);
				
				String diaMes = sithinlet.valorInput("CAM_CRO_4");
				Integer intDiaMes = dameNumeroInicial(diaMes);
				
				String hora = sithinlet.valorInput("CAM_CRO_3");
				Integer intHora = dameNumeroInicial(hora);
				
				String minutos = sithinlet.valorInput("CAM_CRO_2");
				Integer intMinutos = dameNumeroInicial(minutos);
				
				String segundos = sithinlet.valorInput("CAM_CRO_1");
				Integer intSegundos = dameNumeroInicial(segundos);
				
				Debug.mensaje(this, "Primer intAno: " + intAno);
				Debug.mensaje(this, "Primer intMes: " + intMes);
				Debug.mensaje(this, "Primer intDiaMes: " + intDiaMes);
				Debug.mensaje(this, "Primer intHora: " + intHora);
				Debug.mensaje(this, "Primer intMinutos: " + intMinutos);
				Debug.mensaje(this, "Primer intSegundos: " + intSegundos);

				// Compare from the largest unit down; the first differing unit decides
				if (intAno == null) {
					return true;
				} else {
					if (intAno.intValue() < f.getAgno()) {
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
						return false;
					} else if (intAno.intValue() > f.getAgno()) {
						return true;
					}
				}

				if (intMes == null) {
					return true;
				} else {
					if (intMes.intValue() < f.getMes()) {
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
						return false;
					} else if (intMes.intValue() > f.getMes()) {
						return true;
					}
				}
				
				if (intDiaMes == null) {
					return true;
				} else {
					if (!diaMes.equals("?")) {
						if (intDiaMes.intValue() < f.getDia()) {
							sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
							return false;
						} else if (intDiaMes.intValue() > f.getDia()) {
							return true;
						}
					} else {
						if (intDiaMes.intValue() > f.getDia()) {
							return true;
						}
					}
				}
				
				if (intHora == null) {
					return true;
				} else {
					if (intHora.intValue() < f.getHora()) {
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
						return false;
					} else if (intHora.intValue() > f.getHora()) {
						return true;
					}
				}
				
				if (intMinutos == null) {
					return true;
				} else {
					if (intMinutos.intValue() < f.getMinuto()) {
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
						return false;
					} else if (intMinutos.intValue() > f.getMinuto()) {
						return true;
					}
				}
				
				// At the seconds level, equal counts as valid, so a timer whose remaining fields
				// all equal the current values passes.
				if (intSegundos == null) {
					return true;
				} else {
					if (intSegundos.intValue() >= f.getSegundo()) {
						return true;
					} else {
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR, "MSJ_ERR_FECHA_ANT"));
						return false;
					}
				}
				
			}
			return true;
		} catch (Exception e) {
			Debug.error(this,"ERROR al comprobar inicio temporizador correcto");
			return true;
		}
	}
	
	
	/**
	 * Returns the leading number of a cron field: the whole value if it parses, otherwise the
	 * first token before ",", "/" or "-". For example, "5/10" gives 5. A mix such as "1-3,5" fails
	 * on the "," token and gives null, and "*" gives null.
	 */
	private Integer dameNumeroInicial(String strNum) {
		Integer resultado = null;
		
		try {
			resultado = new Integer(Integer.parseInt(strNum));
		} catch (Exception e) {
			try {
				if (strNum.indexOf(",") != -1) {
					StringTokenizer strAux = new StringTokenizer(strNum, ",");
					resultado = new Integer(Integer.parseInt(strAux.nextToken()));
				}
				
				if (strNum.indexOf("/") != -1) {
					StringTokenizer strAux = new StringTokenizer(strNum, "/");
					resultado = new Integer(Integer.parseInt(strAux.nextToken()));
				}
				
				if (strNum.indexOf("-") != -1) {
					StringTokenizer strAux = new StringTokenizer(strNum, "-");
					resultado = new Integer(Integer.parseInt(strAux.nextToken()));
				}
			} catch (Exception ex) {
				Debug.error(this,ex,"Error al obtener numero inicial");
			}
		}
		return resultado;
	}	
	
	
	/**
	 * Turns "dd-MM-yyyy" or "dd-MM-yyyy HH:mm" into epoch milliseconds in the JVM default time
	 * zone. It returns 0 for null, "", "?" or any value the pattern cannot parse.
	 */
	private long date2ms(String fecha){
		long ms=0L;
		Date d = new Date();
		
		if (fecha==null){ return 0L; }
		
		if (fecha.equals("")){ return 0L; }
		
		if (fecha.equals("?")){ return 0L; }
		
		
		// A date without time defaults to midnight
		StringTokenizer strtkn = new StringTokenizer(fecha, ":");
		if (strtkn.countTokens()<=1){
			fecha += " 00:00";
		}		
		
		// parse with a ParsePosition returns null instead of throwing, so the following getTime
		// throws NullPointerException, which is caught and leaves ms at 0.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		try {
			ParsePosition pos = new ParsePosition(0);
		    d = df.parse(fecha, pos);		    
		    ms = d.getTime();		    
		} catch( Exception e) {
			Debug.error(this,e,"ERROR en date2ms");
		}
		
		return ms;    
	}
	
	
	/**
	 * Turns a millisecond string into display text through Fecha.fechaAString. "?" passes through
	 * unchanged, and a non-numeric value yields "ERROR!".
	 */
	private String ms2date(String ms) {
		String ret="";
		
		if (ms.equals("?")){
			return "?";
		}
		
		try{
			Date fecha = new Date( Long.parseLong(ms) );
			Fecha f = new Fecha(fecha);
			ret = f.fechaAString();
		}catch (Exception e){
			Debug.error(this,e,"ERROR en ms2date:"+ms);
			ret="ERROR!";
		}
		return ret;
	}

	
	/**
	 * Loads all timers into AGR_TDORES, with simple expressions reformatted by tratarMap. An empty
	 * result shows a message and clears the table.
	 */
	private void obtenerTemporizadores() {
		try{
			
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("MANT_TEMPORIZACIONES");
			obj.setAccion("ACCION_LISTAR_TDOR");
			
			InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
			if (sithinlet.verBotonErrores(null, ip)) {
			    Debug.mensaje(this, "infoproceso error es:" + ip);
				return;
			}
			
			List lista = ip.getDatos();			
			
			if (lista == null || lista.size() == 0) {
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR_INT, "MSJ_LIS_TDOR_VACIA"));
				lista = new ArrayList();
			}
			
			lista = tratarMap(lista);
			
			sithinlet.rellenaTabla(AGR_TDORES, lista);
			
		}catch(Exception e){
			Debug.error(this,e);
		}	}	
	
	
	/**
	 * Opens the intermediate timer dialog and loads its table; modify, duplicate and delete act on
	 * that table's selection.
	 */
	public void abrirPanel() {
		sithinlet.abrirDialogo(DLG_ADM_TDOR_INT);
		obtenerTemporizadores();
	}
	
	
	/**
	 * Reformats simple timers for display and editing and leaves other types untouched. The maps
	 * are changed in place, so the returned list holds the same map objects as the input.
	 */
	public List tratarMap(List lista){
		List ret = new ArrayList();
		for (int i=0; i<lista.size(); i++){			
			HashMap hm = (HashMap)lista.get(i);
			// Simple timers arrive as "start%end%repetitions%interval" with dates in ms
			if ( hm.get("CAM_PRA_TMP_TYP").equals("Simple") ) {
				StringTokenizer strtkn = new StringTokenizer((String)hm.get("CAM_PRA_TMP_TEM"), "%");
				
				hm.remove("CAM_PRA_TMP_TEM");
				
				// For example, a stored "A%B%3%10", where A and B are millisecond strings, becomes
				// the display text of A, "/", the display text of B, then "/3/10". That is the "/"
				// layout rellenaSimple splits.
				String exp =  ms2date(strtkn.nextToken())+"/";
				exp = exp.concat( ms2date(strtkn.nextToken()) +"/"); 
				exp = exp.concat(strtkn.nextToken())+"/";
				exp = exp.concat(strtkn.nextToken());
				
				hm.put("CAM_PRA_TMP_TEM", exp);
				ret.add(i, hm);
			}else{
				ret.add(i, hm);
			}
		}
		return ret;
	}
	
	
	/**
	 * Replaces the millisecond activation time of each row with display text, and also the end
	 * time when campoFin is non-null. The maps are changed in place.
	 */
	public List tratarMapListTrab(List lista, String campoFin ){
		List ret = new ArrayList();
		
		for (int i=0; i<lista.size(); i++){			
			HashMap hm = (HashMap)lista.get(i);			

			String temp = (String)hm.get("CAM_PRA_TIN_ACT");			
			hm.remove("CAM_PRA_TIN_ACT");				

			String exp =  ms2date(temp);			
			hm.put("CAM_PRA_TIN_ACT", exp);


			if (campoFin != null) {
				temp = (String)hm.get("CAM_PRA_HIS_FIN");			
				hm.remove("CAM_PRA_HIS_FIN");

				exp =  ms2date(temp);			
				hm.put("CAM_PRA_HIS_FIN", exp);
			}
			ret.add(i, hm);				
		}
		return ret;
	}	
	
	
	/**
	 * Asks for confirmation before deleting the selected timer, with a stronger message when its
	 * CAM_PRA_TMP_DIS is "FALSE". Both paths lead to borrarTemp.
	 */
	public void confirmarBorrarTemp() {
		try {
			if (verificarSeleccionDlg(AGR_TDORES)) {
				String disponible;
				Map fila = (Map) sithinlet.getElementoSeleccionado(AGR_TDORES);
				disponible = (String) fila.get("CAM_PRA_TMP_DIS");
				
				if(disponible.equals("FALSE"))
					sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR_INT, "MSG_CONF_DEL_TDOR_NO_DISP"),"borrarTemp");
				else	
					sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_TDOR_INT, "MSG_CONF_DEL_TDOR"),"borrarTemp");
			}
		} catch (Exception e) {
			Debug.error(this,e);
		}		
	}
	
	
	/**
	 * Has no selection check of its own; it relies on confirmarBorrarTemp having verified the
	 * selection. Deletes by timer name and group, then reloads the timer table.
	 */
	public void borrarTemp() {
		InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
		Map trab = new HashMap();
		Map fila = (Map) sithinlet.getElementoSeleccionado(AGR_TDORES);
		
		String nombre = (String) fila.get("CAM_PRA_TMP_NOM");
		String grupo = (String) fila.get("CAM_PRA_TMP_GRP");
		obj.setModulo("ADM");
		obj.setClave("MANT_PROCESOS_AUTOMATICOS");
		obj.setProceso("MANT_TEMPORIZACIONES");
		obj.setAccion("ACCION_BORRAR_TDOR");
		trab.put("CAM_PRA_TMP_NOM", nombre);
		trab.put("CAM_PRA_TMP_GRP", grupo);
		obj.addDatos(trab);
		
		InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
		
		if (sithinlet.verBotonErrores(null, ip)) {
			return;
		}
		
		obtenerTemporizadores();
	}
	
	
	public void actualizarTemporizadores() {
		obtenerTemporizadores();
	}
	
	
	/**
	 * Refreshes the job table while keeping the filters on screen.
	 */
	public void actualizarProcesos() {
		filtrarProcesos();
	}
	
	
	/**
	 * Refreshes the history while keeping the filters on screen.
	 */
	public void actualizarHistorico() {
		filtrarHistorico();
	}	
	
	
	
	/**
	 * Builds condition fragments from the filter widgets and reloads the job table. An empty start
	 * date gives date2ms 0, so the condition becomes ">=0" and keeps every row.
	 */
	public void filtrarProcesos() {
		Map m = new HashMap();
		
		String iniEstAct = sithinlet.valorInput("CAM_PRA_FIL_FEC_INI");
		String modulo = sithinlet.recuperaCombo("CAM_PRA_FIL_MOD");
		String estado = sithinlet.recuperaCombo("CAM_PRA_FIL_EST");
		
		// The module filter matches any group name that contains the module text.
		if(modulo != null && ! modulo.equals("") )
			m.put("CAM_PRA_JOB_GRP", " LIKE '%"+modulo+"%'");
		
		if(iniEstAct != null){
			m.put("CAM_PRA_TIN_ACT", ">=" +String.valueOf(date2ms(iniEstAct)));
		}
		
		if(estado != null && ! estado.equals("") )
			m.put("CAM_PRA_JOB_EST", "="+estado);
			
				
		obtenerProcesos(m);

	}
	
	
	/**
	 * Clears the filter widgets and reloads without any filter map, instead of going through
	 * filtrarProcesos.
	 */
	public void limpiarProcesos() {
		sithinlet.limpiar("CAM_PRA_FIL_MOD");
		sithinlet.limpiar("CAM_PRA_FIL_EST");
		sithinlet.limpiar("CAM_PRA_FIL_FEC_INI");
		obtenerProcesos();
	}	
	
	
	/**
	 * Builds condition fragments for the history from the filter widgets and the hidden job
	 * fields, then reloads the history with them.
	 */
	public void filtrarHistorico(){
		Map m = new HashMap();
		String modulo,estado,fechaInicio,fechaFin,temporizador,jobNombre,jobGrupo;
		
		modulo = sithinlet.recuperaCombo("CAM_PRA_FIL_MOD");
		estado = sithinlet.recuperaCombo("CAM_PRA_FIL_EST");
		
		fechaInicio = sithinlet.valorInput("CAM_PRA_FIL_FEC_INI");
		fechaFin = sithinlet.valorInput("CAM_PRA_FIL_FEC_FIN");

		temporizador = sithinlet.valorInput("CAM_PRA_FIL_TMP");
		jobNombre = sithinlet.valorInput("CAM_PRA_HID_JOB_NOM");
		jobGrupo = sithinlet.valorInput("CAM_PRA_HID_JOB_GRP");
		
		if( jobNombre != null && ! jobNombre.equals("") ){
			m.put("CAM_PRA_JOB_NOM", " LIKE '%"+jobNombre+"%'");
		}
		if( jobGrupo != null && ! jobGrupo.equals("") ){
			m.put("CAM_PRA_JOB_GRP", " LIKE '%"+jobGrupo+"%'");
		}
		
		// The module filter uses the same CAM_PRA_JOB_GRP key as the hidden group, so when both
		// are set, the module filter replaces the group condition.
		if( modulo != null && ! modulo.equals("") ){
			m.put("CAM_PRA_JOB_GRP", " LIKE '%"+modulo+"%'");
		}
		
		if( estado != null && ! estado.equals("") ){
			m.put("CAM_PRA_JOB_EST", " LIKE '%"+estado+"%' ");
		}
		
		// Dates become millisecond bounds; the start bound applies to activation time and the end
		// bound to finish time.
		if( fechaInicio != null && ! fechaInicio.equals("") ){
			m.put("CAM_PRA_TIN_ACT", " >= "+date2ms(fechaInicio)+" ");
		}
		
		if( fechaFin != null && ! fechaFin.equals("") ){
			m.put("CAM_PRA_HIS_FIN", " <= "+date2ms(fechaFin)+" ");
		}
		
		if( temporizador != null && ! temporizador.equals("") ){
			// Single quotes in the timer name are doubled so the text stays inside the quoted LIKE
			// pattern.
			m.put("CAM_PRA_TMP_NOM", " LIKE '%"+temporizador.replaceAll("'", "''")+"%' ");
		}	
		
		obtenerHistorico(m);
	}
	

	/**
	 * Clears the history filters but leaves the hidden job fields, so the reload still targets the
	 * same job.
	 */
	public void limpiarHistorico() {
		sithinlet.limpiar("CAM_PRA_FIL_MOD");
		sithinlet.limpiar("CAM_PRA_FIL_EST");
		sithinlet.limpiar("CAM_PRA_FIL_FEC_INI");		
		sithinlet.limpiar("CAM_PRA_FIL_FEC_FIN");		
		sithinlet.limpiar("CAM_PRA_FIL_TMP");

		obtenerHistorico();
	}	
		
	
	/**
	 * Before offering to run the selected job, checks that the scheduler is active; the scheduler
	 * query runs even when nothing is selected. With no selection, only the message from
	 * verificarSeleccion appears.
	 */
	public void confirmarEjecutarProceso() {
		try {
			Map fila = (Map) verificarSeleccion();
			
			if(!consultarEstadoPlanificador()){
				sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSG_ERR_EJEC_PROC_PLAN_OFF"));
				return;
			}
			
			if (fila != null) {
				sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_CONF_EXE_PROC"),"ejecutarProceso");
			}
		} catch (Exception e) {
			Debug.error(this,e);
		}
	}
	
	
	/**
	 * Runs the selected job by hand, sending the whole row plus its name and group. It shows
	 * success when the response has no error map and a generic error when there is no response.
	 * Errors reported through verBotonErrores end the method without the refresh.
	 */
	public void ejecutarProceso() {
		try {
			Map fila = (Map)verificarSeleccion();
			
			Map trab = new HashMap();
			InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
			obj.addDatos(fila);
			obj.setModulo("ADM");
			obj.setClave("MANT_PROCESOS_AUTOMATICOS");
			obj.setProceso("PROC_BATCH_MAN");

			if(fila !=null){
				trab.put("CAM_PRA_JOB_NOM", fila.get("CAM_PRA_JOB_NOM"));
				trab.put("CAM_PRA_JOB_GRP", fila.get("CAM_PRA_JOB_GRP"));
				obj.addDatos(trab);

				InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
				if(ip!=null){
					if (ip.mapaMsgErrores == null )
					{
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_OK_EJEC_PROC"));
																	
					}else{

						if (sithinlet.verBotonErrores(null, ip)) {
							Debug.mensaje(this, "infoproceso error es:" + ip);
							return;
						}
						
						sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_ERR_EJEC_PROC"));
					}
				}else{
					sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_ERR_EJEC_PROC"));	
				}

			} 
			
			
			filtrarProcesos();
			
		}catch(Exception e){
			Debug.error(this,e);
		}
	}
	
	
	/**
	 * Offers to link the selected free timer; schedule performs the link after confirmation.
	 */
	public void confirmarPlanifTemp(){		
		try{
			if(verificarSeleccionDlg(LST_TDORES_LIBRES)){
				sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_CONF_PLA_TDOR"), "schedule");
			}
			
		}catch(Exception e){
			Debug.error(this,e);
		}
	}
	
	
	/**
	 * Asks without checking the selection here; unSchedule shows the message when nothing is
	 * selected.
	 */
	public void confirmarDesplanifTemp(){		
		try{			
			sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_CONF_DESPL_TDOR"), "unSchedule");
			
		}catch(Exception e){
			Debug.error(this,e);
		}
	}
	
	
	/**
	 * Offers to add the selected parent job as a dependency; ponerDependencia performs it.
	 */
	public void confirmarPonerDep(){
		try{
			if(verificarSeleccionDlg(LST_JOBS_PADRES)){
				sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_CONF_PON_DEP"), "ponerDependencia");
			}		
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
	}
	
	
	/**
	 * Offers to remove the selected dependency row; quitarDependencia performs it.
	 */
	public void confirmarQuitarDep(){
		try{
			if(verificarSeleccionDlg(LST_JOBS_DEPS)){
				sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaDialogo(DLG_ADM_PROC, "MSJ_CONF_QUIT_DEP"), "quitarDependencia");
			}		
			
		}catch(Exception e){
			Debug.error(this,e);
		}		
	}	
	
	
	public void confirmarActivarPlanificador() {
		try {
			sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_CONF_ACT_PLAN"),"activarPlanificador");
		} catch (Exception e) {
			Debug.error(this,e);
		}
	}		
	
	
	public void confirmarDetenerPlanificador() {
		try {									
			sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_CONF_DET_PLAN"),"detenerPlanificador");
		} catch (Exception e) {
			Debug.error(this,e);
		}
	}	
	

	/**
	 * Offers to stop the selected job; detenerProceso checks its state before sending anything.
	 */
	public void confirmarDetenerProceso() {
		try {			
			Map fil = (Map) verificarSeleccion();
			if(fil == null){
				return;
			}
			sithinlet.verPopUpConfirmacion(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_CONF_DET_PROC"),"detenerProceso");
		} catch (Exception e) {
			Debug.error(this,e);
		}
	}

	
	/**
	 * Stops the selected job by sending its whole table row. On success it reloads the job table
	 * with the current filters. A null state value throws here.
	 */
	public void detenerProceso() {
		
		Map fila = (Map) verificarSeleccionSinMensaje();
		String estado = null;
		if(fila == null){
			return;
		}

		// Only a running process (state "2") can be stopped
		estado = (String)fila.get("CAM_PRA_JOB_EST");
		if(!estado.equalsIgnoreCase("2")){
			sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_PROC_NOT_RUN"));
			return;
		}
		
		InfoProceso obj = new InfoProceso(sithinlet.getTablasValores());
		obj.setModulo("ADM");			
		obj.setClave("MANT_PROCESOS_AUTOMATICOS");
		obj.setProceso("MANT_PROC_AUTOM");
		obj.setAccion("ACCION_DETENER_PROC");
		
		Debug.mensaje(this,"Enviando datos para detener proceso",fila);
		

		
		obj.addDatos(fila);
		InfoProceso ip = sithinlet.procesarPeticion(obj, "Administracion");
		
		if (sithinlet.verBotonErrores(null, ip)) {			
			return;
		}

		sithinlet.verMsjEmergente(sithinlet.getEtiquetaPanel(PNL_ADM_BATCH, "MSJ_PROC_STOP_OK"));
		
		actualizarProcesos();
		
	}
	
	
	/**
	 * Keeps the two dependency flags from both being set. Checking the error flag clears and
	 * disables the other one; unchecking it re-enables the other one and also selects it.
	 */
	public void chgDepError() {
		if(sithinlet.activadoCheck(CHK_CAM_PRA_DEP_ERR)) {
			sithinlet.setBoolean(sithinlet.find(CHK_CAM_PRA_DEP_ULT),"enabled",false);
			sithinlet.setBoolean(sithinlet.find(CHK_CAM_PRA_DEP_ULT),"selected",false);
		} else {
			sithinlet.setBoolean(sithinlet.find(CHK_CAM_PRA_DEP_ULT),"enabled",true);
			sithinlet.setBoolean(sithinlet.find(CHK_CAM_PRA_DEP_ULT),"selected",true);
		}		
	}
	
}
