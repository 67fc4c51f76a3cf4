/*
 * Builds the batch administration screen on top of SiThinlet and hands every user action to a
 * DelAdmBatch delegate. init() creates the delegate with this screen and registers one panel and
 * four dialog names with their resource paths. It then runs the parent initialisation, formats the
 * main panel and asks the delegate to load the process list and the scheduler state. Every other
 * public method takes no arguments and makes one matching call on the delegate, so the logic for
 * each action lives in DelAdmBatch.
 */
package net.selnelor.batch;

import java.util.HashMap;

import net.selnelor.batch.delegados.DelAdmBatch;
import net.selnelor.sithinlet.SiThinlet;

public class ClAdmBatch extends SiThinlet {
	
	/**
	 * Delegate that does the work for every action; it is only assigned in init(), so it is null
	 * until then and any forwarding method called earlier would throw NullPointerException.
	 */
	DelAdmBatch pb;

	public ClAdmBatch() {
		super();
	}
	
	/**
	 * Runs the parent initialisation alone, without creating the delegate or registering the panel
	 * and dialog names that init() adds.
	 */
	public void initPadre(){
		super.init();
	}
	
	public void init(){
		// The delegate is built before super.init() and is given this screen, so it can reach the
		// panels and dialogs registered below.
		pb = new DelAdmBatch( this );
		misPaneles = new HashMap();
		misDialogos = new HashMap();
		// Each entry maps a logical name to a resource path under batch/, and dialog paths sit
		// under batch/dialogos/; both maps are filled before super.init() is called.
		misPaneles.put( "pnladmbatch", "batch/pnladmbatch" );
		misDialogos.put( "dlgadmtdores", "batch/dialogos/dlgadmtdores" );
    	misDialogos.put( "dlgadmproc", "batch/dialogos/dlgadmproc" );
    	misDialogos.put( "dlgadmhistorico", "batch/dialogos/dlgadmhistorico" );
    	misDialogos.put( "dlgintermedio", "batch/dialogos/dlgintermedio" );
		super.init();
		// The panel is formatted before the delegate loads processes and scheduler state.
		formatearPantalla("pnladmbatch");
		pb.obtenerProcesos();
		pb.obtenerEstadoPlanificador();
	}
	
	public void switchCronSimple(){
		pb.switchCronSimple();
	}
	
	public void guardarTemp(){
		pb.guardarTemp();
	}
	
	public void cerrarTemp(){
		pb.cerrarTemp();
	}
	
	public void cerrarConfProceso(){
		pb.cerrarConfProceso();
	}
	
	public void cerrarHistorico(){
		pb.cerrarHistorico();
	}

	public void cerrarIntermedio(){
		pb.cerrarIntermedio();
	}
	
	public void abrirConfProceso(){
		pb.abrirConfProceso();
	}
	
	public void schedule(){
		pb.schedule();
	}
	
	public void unSchedule(){
		pb.unSchedule();
	}
	
	public void abrirAltaTemp(){
		pb.abrirAltaTemp();
	}
	
	public void abrirHistorico(){
		pb.abrirHistorico();
	}
	
	public void ponerDependencia(){
		pb.ponerDependencia();
	}
	
	public void quitarDependencia(){
		pb.quitarDependencia();
	}

	public void ordenarProcesos(){
		pb.ordenarProcesos();
	}
	
	public void ordenarTemporizadores(){
		pb.ordenarTemporizadores();
	}
	
	public void ordenarProcesosHistorico(){
		pb.ordenarProcesosHistorico();
	}

	public void abrirPanel(){
		pb.abrirPanel();
	}

	public void duplicarTemp(){
		pb.duplicarTemp();
	}

	public void confirmarModificarTemp(){
		pb.confirmarModificarTemp();
	}

	public void modificarTemp(){
		pb.modificarTemp();
	}

	public void borrarTemp(){
		pb.borrarTemp();
	}

	public void confirmarBorrarTemp(){
		pb.confirmarBorrarTemp();
	}
	
	public void actualizarTemporizadores(){
		pb.actualizarTemporizadores();
	}
	
	public void actualizarProcesos(){
		pb.actualizarProcesos();
	}
	
	public void actualizarHistorico(){
		pb.actualizarHistorico();
	}

	public void filtrarProcesos(){
		pb.filtrarProcesos();
	}

	public void limpiarProcesos(){
		pb.limpiarProcesos();
	}

	public void filtrarHistorico(){
		pb.filtrarHistorico();
	}

	public void limpiarHistorico(){
		pb.limpiarHistorico();
	}

	public void ejecutarProceso(){
		pb.ejecutarProceso();
	}

	public void confirmarEjecutarProceso(){
		pb.confirmarEjecutarProceso();
	}

	/**
	 * Unlike the other forwarders, this one calls a delegate method with a different name,
	 * modificarMissatgeria.
	 */
	public void modMissatgeria(){
		pb.modificarMissatgeria();
	}
	
	public void confirmarPlanifTemp(){
		pb.confirmarPlanifTemp();
	}
	
	public void confirmarDesplanifTemp(){
		pb.confirmarDesplanifTemp();
	}
	
	public void confirmarPonerDep(){
		pb.confirmarPonerDep();
	}
	
	public void confirmarQuitarDep(){
		pb.confirmarQuitarDep();
	}

	public void activarPlanificador(){
		pb.activarPlanificador();
	}

	public void detenerPlanificador(){
		pb.detenerPlanificador();
	}

	public void confirmarActivarPlanificador(){
		pb.confirmarActivarPlanificador();
	}

	public void confirmarDetenerPlanificador(){
		pb.confirmarDetenerPlanificador();
	}

	public void confirmarDetenerProceso(){
		pb.confirmarDetenerProceso();
	}
	
	public void detenerProceso(){
		pb.detenerProceso();
	}
	
	public void confirmarBorrarHistorico(){
		pb.confirmarBorrarHistorico();
	}
	
	public void borrarHistorico(){
		pb.borrarHistorico();
	}
	
	public void chgDepError(){
		pb.chgDepError();
	}
}
