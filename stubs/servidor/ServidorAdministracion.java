/*
 * Stand-in for the application server's Administracion service: loopback HTTP, a serialized
 * InfoProceso in and out. Quartz runs the processes read from procesos.txt; the timers, the
 * dependencies, the messaging and the history of runs are kept in memory. Filters arrive as the
 * SQL fragments that the client writes and are applied to the rows here.
 */
package servidor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.obj.InfoProceso;
import net.util.batch.TemporizacionCron;
import net.util.batch.TemporizacionSimple;

import org.quartz.CronScheduleBuilder;
import org.quartz.InterruptableJob;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServidorAdministracion implements JobListener {

	// Process states: 1 never run, 2 running, 3 ended, 4 ended in error or interrupted
	private static final String GRUPO_TDORES = "TEMPORIZADORES";

	private HttpServer http;
	private Scheduler planificador;
	private Map procesos = new LinkedHashMap();
	private Map temporizadores = new LinkedHashMap();
	private List dependencias = new ArrayList();
	private Map mensajeria = new HashMap();
	private List historico = new ArrayList();

	// A run works in steps of a tenth of a second, so that an interrupt stops it
	public static class Trabajo implements InterruptableJob {
		private volatile boolean interrumpido;

		public void execute(JobExecutionContext ctx) throws JobExecutionException {
			int segundos = ctx.getMergedJobDataMap().getInt("segundos");
			for (int i = 1; i <= segundos * 10 && !interrumpido; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					interrumpido = true;
				}
				if (i % 10 == 0) {
					System.out.println(ctx.getJobDetail().getKey() + ": paso " + i / 10 + " de " + segundos);
				}
			}
			if (interrumpido) {
				throw new JobExecutionException("Proceso interrumpido");
			}
			if (ctx.getMergedJobDataMap().getBoolean("error")) {
				throw new JobExecutionException("El proceso ha terminado con error");
			}
		}

		public void interrupt() {
			interrumpido = true;
		}
	}

	public ServidorAdministracion(int puerto, String ficheroProcesos) throws Exception {
		Properties conf = new Properties();
		conf.setProperty("org.quartz.scheduler.instanceName", "Administracion" + System.identityHashCode(this));
		conf.setProperty("org.quartz.threadPool.threadCount", "10");
		conf.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		planificador = new StdSchedulerFactory(conf).getScheduler();
		planificador.getListenerManager().addJobListener(this);
		BufferedReader lector = new BufferedReader(new FileReader(ficheroProcesos));
		for (String linea = lector.readLine(); linea != null; linea = lector.readLine()) {
			if (linea.startsWith("#") || linea.trim().equals("")) {
				continue;
			}
			String[] campos = linea.split(";");
			planificador.addJob(JobBuilder.newJob(Trabajo.class).withIdentity(campos[1], campos[0])
					.usingJobData("segundos", Integer.valueOf(campos[2])).usingJobData("error", Boolean.valueOf(campos[3].equals("SI")))
					.storeDurably().build(), true);
			Map fila = new HashMap();
			fila.put("CAM_PRA_JOB_NOM", campos[1]);
			fila.put("CAM_PRA_JOB_GRP", campos[0]);
			fila.put("CAM_PRA_JOB_EST", "1");
			fila.put("CAM_PRA_TIN_ACT", "?");
			procesos.put(campos[1], fila);
		}
		lector.close();
		planificador.start();
		http = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		http.createContext("/Administracion", new HttpHandler() {
			public void handle(HttpExchange intercambio) throws IOException {
				InfoProceso ip;
				try {
					ip = (InfoProceso) new ObjectInputStream(intercambio.getRequestBody()).readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream salida = new ObjectOutputStream(bytes);
				salida.writeObject(atender(ip));
				salida.close();
				intercambio.sendResponseHeaders(200, bytes.size());
				intercambio.getResponseBody().write(bytes.toByteArray());
				intercambio.close();
			}
		});
		http.start();
	}

	public int getPuerto() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		ServidorAdministracion servidor = new ServidorAdministracion(Integer.getInteger("servidor.puerto", 8089).intValue(),
				System.getProperty("servidor.procesos", "stubs/servidor/procesos.txt"));
		System.out.println("Servidor Administracion en http://localhost:" + servidor.getPuerto());
	}

	// Reads every map of the request and answers in its datos; errors go in mapaMsgErrores
	synchronized InfoProceso atender(InfoProceso ip) {
		Map p = new HashMap();
		List datos = ip.getDatos();
		for (int i = 0; i < datos.size(); i++) {
			if (datos.get(i) != null) {
				p.putAll((Map) datos.get(i));
			}
		}
		datos.clear();
		String accion = ip.getProceso() + "/" + ip.getAccion();
		try {
			if (!"ADM".equals(ip.getModulo()) || !"MANT_PROCESOS_AUTOMATICOS".equals(ip.getClave())) {
				throw new Exception("Servicio desconocido: " + ip.getModulo() + "/" + ip.getClave());
			}
			if (accion.equals("MANT_PROC_AUTOM/ACCION_LISTAR_TRAB")) {
				datos.addAll(filtrar(procesos.values(), p));
			} else if (accion.equals("MANT_PROC_AUTOM/ACCION_ESTADO_PDOR")) {
				datos.add(Boolean.valueOf(planificador.isStarted() && !planificador.isInStandbyMode()));
			} else if (accion.equals("MANT_PROC_AUTOM/ACCION_ACTIVAR_PDOR")) {
				planificador.start();
			} else if (accion.equals("MANT_PROC_AUTOM/ACCION_DETENER_PDOR")) {
				planificador.standby();
			} else if (accion.equals("MANT_PROC_AUTOM/ACCION_DETENER_PROC")) {
				if (!planificador.interrupt(proceso(p))) {
					throw new Exception("El proceso no está en ejecución");
				}
			} else if (accion.equals("PROC_BATCH_MAN/null")) {
				planificador.triggerJob(proceso(p), origen("MANUAL"));
			} else if (accion.startsWith("CONF_PROC_AUTOM/")) {
				configurar(ip.getAccion(), p, datos);
			} else if (accion.startsWith("MANT_TEMPORIZACIONES/")) {
				temporizar(ip.getAccion(), p, datos);
			} else if (accion.equals("CONS_HIST_PROC_AUTOM/ACCION_OBTENER_HIST_TRAB")) {
				datos.addAll(filtrar(historico, p));
			} else if (accion.equals("CONS_HIST_PROC_AUTOM/ACCION_BORRAR_HIST_TRAB")) {
				for (Iterator it = historico.iterator(); it.hasNext();) {
					Map fila = (Map) it.next();
					if (fila.get("CAM_PRA_JOB_NOM").equals(p.get("CAM_PRA_JOB_NOM")) && fila.get("CAM_PRA_JOB_GRP").equals(p.get("CAM_PRA_JOB_GRP"))) {
						it.remove();
					}
				}
			} else {
				throw new Exception("Acción desconocida: " + accion);
			}
		} catch (Exception e) {
			datos.clear();
			ip.mapaMsgErrores = new HashMap();
			ip.mapaMsgErrores.put("ERROR", e.getMessage());
		}
		return ip;
	}

	private void configurar(String accion, Map p, List datos) throws Exception {
		JobKey trabajo = proceso(p);
		String dependiente = (String) p.get("CAM_PRA_D_JOB_NOM");
		if (accion.equals("ACCION_VINCULAR_TDOR")) {
			Map temporizador = temporizador(p);
			if (enUso(temporizador)) {
				throw new Exception("El temporizador ya está en uso");
			}
			planificador.scheduleJob(construirTrigger(temporizador, trabajo));
		} else if (accion.equals("ACCION_DESVINCULAR_TDOR")) {
			planificador.unscheduleJob(new TriggerKey((String) p.get("CAM_PRA_TMP_NOM"), GRUPO_TDORES));
		} else if (accion.equals("ACCION_ANADIR_DEP")) {
			if (dependencia(dependiente, trabajo.getName()) != null) {
				throw new Exception("La dependencia ya existe");
			}
			Map fila = new HashMap(p);
			fila.put("CAM_PRA_JOB_GRP", trabajo.getGroup());
			dependencias.add(fila);
		} else if (accion.equals("ACCION_ELIMINAR_DEP")) {
			dependencias.remove(dependencia(dependiente, trabajo.getName()));
		} else if (accion.equals("ACCION_MODIFICAR_MISS")) {
			mensajeria.put(trabajo.getName(), p.get("CAM_PRA_JOB_MIS"));
		} else if (!accion.equals("ACCION_ONLOAD_CONF_PRA")) {
			throw new Exception("Acción desconocida: " + accion);
		}
		datos.add(p);
		if (dependiente != null) {
			datos.add(otrosProcesos(dependiente));
			datos.add(dependenciasDe(dependiente));
			return;
		}
		ArrayList libres = new ArrayList();
		for (Iterator it = temporizadores.values().iterator(); it.hasNext();) {
			Map temporizador = (Map) it.next();
			if (!enUso(temporizador)) {
				libres.add(temporizador.get("CAM_PRA_TMP_NOM"));
			}
		}
		ArrayList planificados = new ArrayList();
		for (Iterator it = planificador.getTriggersOfJob(trabajo).iterator(); it.hasNext();) {
			TriggerKey clave = ((Trigger) it.next()).getKey();
			if (clave.getGroup().equals(GRUPO_TDORES)) {
				planificados.add(clave.getName());
			}
		}
		datos.add(libres);
		datos.add(planificados);
		if (accion.equals("ACCION_ONLOAD_CONF_PRA")) {
			datos.add(otrosProcesos(trabajo.getName()));
			datos.add(dependenciasDe(trabajo.getName()));
			datos.add(mensajeria.get(trabajo.getName()));
		}
	}

	private void temporizar(String accion, Map p, List datos) throws Exception {
		String nombre = (String) p.get("CAM_PRA_TMP_NOM");
		TriggerKey clave = new TriggerKey(String.valueOf(nombre), GRUPO_TDORES);
		if (accion.equals("ACCION_LISTAR_TDOR")) {
			for (Iterator it = temporizadores.values().iterator(); it.hasNext();) {
				Map temporizador = (Map) it.next();
				Map fila = new HashMap(temporizador);
				fila.remove("CAM_PRA_TMP_EXP");
				fila.put("CAM_PRA_TMP_TEM", texto(temporizador.get("CAM_PRA_TMP_EXP")));
				fila.put("CAM_PRA_TMP_DIS", enUso(temporizador) ? "FALSE" : "TRUE");
				datos.add(fila);
			}
		} else if (accion.equals("ACCION_ALTA_TDOR") || accion.equals("ACCION_MODIFICAR_TDOR")) {
			if (nombre == null) {
				throw new Exception("Falta el nombre del temporizador");
			}
			if (accion.equals("ACCION_ALTA_TDOR") && temporizadores.containsKey(nombre)) {
				throw new Exception("Ya existe un temporizador " + nombre);
			}
			if (accion.equals("ACCION_MODIFICAR_TDOR")) {
				temporizador(p);
			}
			Trigger anterior = planificador.getTrigger(clave);
			Trigger nuevo = construirTrigger(p, anterior == null ? new JobKey("ninguno") : anterior.getJobKey());
			if (anterior != null) {
				planificador.rescheduleJob(clave, nuevo);
			}
			temporizadores.put(nombre, p);
		} else if (accion.equals("ACCION_BORRAR_TDOR")) {
			temporizador(p);
			planificador.unscheduleJob(clave);
			temporizadores.remove(nombre);
		} else {
			throw new Exception("Acción desconocida: " + accion);
		}
	}

	private JobKey proceso(Map p) throws Exception {
		Map fila = (Map) procesos.get(p.get("CAM_PRA_JOB_NOM"));
		if (fila == null) {
			throw new Exception("No existe el proceso " + p.get("CAM_PRA_JOB_NOM"));
		}
		return new JobKey((String) fila.get("CAM_PRA_JOB_NOM"), (String) fila.get("CAM_PRA_JOB_GRP"));
	}

	private Map temporizador(Map p) throws Exception {
		Map temporizador = (Map) temporizadores.get(p.get("CAM_PRA_TMP_NOM"));
		if (temporizador == null) {
			throw new Exception("No existe el temporizador " + p.get("CAM_PRA_TMP_NOM"));
		}
		return temporizador;
	}

	private boolean enUso(Map temporizador) throws SchedulerException {
		return planificador.checkExists(new TriggerKey((String) temporizador.get("CAM_PRA_TMP_NOM"), GRUPO_TDORES));
	}

	private Map dependencia(String dependiente, String padre) {
		for (int i = 0; i < dependencias.size(); i++) {
			Map fila = (Map) dependencias.get(i);
			if (fila.get("CAM_PRA_D_JOB_NOM").equals(dependiente) && fila.get("CAM_PRA_JOB_NOM").equals(padre)) {
				return fila;
			}
		}
		return null;
	}

	private ArrayList dependenciasDe(String dependiente) {
		ArrayList lista = new ArrayList();
		for (int i = 0; i < dependencias.size(); i++) {
			Map fila = (Map) dependencias.get(i);
			if (fila.get("CAM_PRA_D_JOB_NOM").equals(dependiente)) {
				lista.add(new HashMap(fila));
			}
		}
		return lista;
	}

	private Map otrosProcesos(String nombre) {
		Map otros = new LinkedHashMap();
		for (Iterator it = procesos.values().iterator(); it.hasNext();) {
			Map fila = (Map) it.next();
			if (!fila.get("CAM_PRA_JOB_NOM").equals(nombre)) {
				otros.put(fila.get("CAM_PRA_JOB_NOM"), fila.get("CAM_PRA_JOB_GRP") + ". " + fila.get("CAM_PRA_JOB_NOM"));
			}
		}
		return otros;
	}

	private JobDataMap origen(String origen) {
		JobDataMap datos = new JobDataMap();
		datos.put("origen", origen);
		return datos;
	}

	// Cron: the seven fields; simple: start, end, repetitions and interval in seconds, dates in ms
	private Trigger construirTrigger(Map temporizador, JobKey trabajo) {
		TriggerBuilder constructor = TriggerBuilder.newTrigger().withIdentity((String) temporizador.get("CAM_PRA_TMP_NOM"), GRUPO_TDORES).forJob(trabajo);
		Object expresion = temporizador.get("CAM_PRA_TMP_EXP");
		if (expresion instanceof TemporizacionCron) {
			return constructor.withSchedule(CronScheduleBuilder.cronSchedule(texto(expresion))).build();
		}
		TemporizacionSimple simple = (TemporizacionSimple) expresion;
		SimpleScheduleBuilder calendario = SimpleScheduleBuilder.simpleSchedule();
		if (valor(simple.getIntervalo()) != null) {
			calendario.withIntervalInSeconds(Integer.parseInt(simple.getIntervalo()));
			calendario.repeatForever();
		}
		if (valor(simple.getRepeticiones()) != null) {
			calendario.withRepeatCount(Integer.parseInt(simple.getRepeticiones()));
		}
		constructor.startAt(new Date(Long.parseLong(simple.getFechaInicio())));
		if (valor(simple.getFechaFin()) != null) {
			constructor.endAt(new Date(Long.parseLong(simple.getFechaFin())));
		}
		return constructor.withSchedule(calendario).build();
	}

	// What the client reads back: the cron fields split by spaces, or inicio%fin%repeticiones%intervalo
	private String texto(Object expresion) {
		if (expresion instanceof TemporizacionCron) {
			TemporizacionCron cron = (TemporizacionCron) expresion;
			return marca(cron.getSegundos()) + " " + marca(cron.getMinutos()) + " " + marca(cron.getHoras()) + " " + marca(cron.getDiames())
					+ " " + marca(cron.getMes()) + " " + marca(cron.getDiasemana()) + " " + marca(cron.getAno());
		}
		TemporizacionSimple simple = (TemporizacionSimple) expresion;
		return marca(simple.getFechaInicio()) + "%" + marca(simple.getFechaFin()) + "%" + marca(simple.getRepeticiones()) + "%" + marca(simple.getIntervalo());
	}

	private String valor(String valor) {
		return valor == null || valor.equals("") || valor.equals("?") ? null : valor;
	}

	private String marca(String valor) {
		return valor(valor) == null ? "?" : valor;
	}

	private List filtrar(Collection filas, Map filtros) {
		List lista = new ArrayList();
		for (Iterator it = filas.iterator(); it.hasNext();) {
			Map fila = (Map) it.next();
			boolean cumple = true;
			for (Iterator f = filtros.entrySet().iterator(); f.hasNext() && cumple;) {
				Map.Entry filtro = (Map.Entry) f.next();
				cumple = cumple(String.valueOf(fila.get(filtro.getKey())), ((String) filtro.getValue()).trim());
			}
			if (cumple) {
				lista.add(new HashMap(fila));
			}
		}
		return lista;
	}

	// " LIKE '%x%'", ">=123", " <= 123 ", "=2", "='x'"
	private boolean cumple(String valor, String filtro) {
		if (filtro.startsWith("LIKE")) {
			String patron = filtro.substring(filtro.indexOf('\'') + 1, filtro.lastIndexOf('\''));
			// As in SQL, a quote inside the text is written twice; a single one would end it
			if (patron.replace("''", "").indexOf('\'') >= 0) {
				throw new IllegalArgumentException("Filtro no válido: " + filtro);
			}
			return valor.matches("\\Q" + patron.replace("''", "'").replace("%", "\\E.*\\Q") + "\\E");
		}
		if (filtro.startsWith(">=") || filtro.startsWith("<=")) {
			if (!valor.matches("\\d+")) {
				return false;
			}
			long diferencia = Long.parseLong(valor) - Long.parseLong(filtro.substring(2).trim());
			return filtro.startsWith(">=") ? diferencia >= 0 : diferencia <= 0;
		}
		if (filtro.startsWith("=")) {
			return valor.equals(filtro.substring(1).trim().replaceAll("^'|'$", ""));
		}
		throw new IllegalArgumentException("Filtro no válido: " + filtro);
	}

	public String getName() {
		return "historico";
	}

	public synchronized void jobToBeExecuted(JobExecutionContext ctx) {
		JobKey trabajo = ctx.getJobDetail().getKey();
		TriggerKey disparador = ctx.getTrigger().getKey();
		String inicio = String.valueOf(System.currentTimeMillis());
		Map fila = new HashMap();
		fila.put("CAM_PRA_JOB_NOM", trabajo.getName());
		fila.put("CAM_PRA_JOB_GRP", trabajo.getGroup());
		fila.put("CAM_PRA_TMP_NOM", disparador.getGroup().equals(GRUPO_TDORES) ? disparador.getName() : ctx.getMergedJobDataMap().getString("origen"));
		fila.put("CAM_PRA_JOB_EST", "2");
		fila.put("CAM_PRA_TIN_ACT", inicio);
		fila.put("CAM_PRA_TIN_ACT_MS", inicio);
		fila.put("CAM_PRA_HIS_FIN", "?");
		fila.put("CAM_PRA_HIS_FIN_MS", "?");
		historico.add(fila);
		ctx.put("fila", fila);
		Map proceso = (Map) procesos.get(trabajo.getName());
		proceso.put("CAM_PRA_JOB_EST", "2");
		proceso.put("CAM_PRA_TIN_ACT", inicio);
	}

	public void jobExecutionVetoed(JobExecutionContext ctx) {
	}

	// Ends the run's row and launches the processes that depend on it (after an error, only those with CAM_PRA_DEP_ERR)
	public synchronized void jobWasExecuted(JobExecutionContext ctx, JobExecutionException error) {
		String estado = error == null ? "3" : "4";
		String fin = String.valueOf(System.currentTimeMillis());
		Map fila = (Map) ctx.get("fila");
		fila.put("CAM_PRA_JOB_EST", estado);
		fila.put("CAM_PRA_HIS_FIN", fin);
		fila.put("CAM_PRA_HIS_FIN_MS", fin);
		String nombre = ctx.getJobDetail().getKey().getName();
		((Map) procesos.get(nombre)).put("CAM_PRA_JOB_EST", estado);
		for (int i = 0; i < dependencias.size(); i++) {
			Map dependencia = (Map) dependencias.get(i);
			if (dependencia.get("CAM_PRA_JOB_NOM").equals(nombre) && (error == null || "TRUE".equals(dependencia.get("CAM_PRA_DEP_ERR")))) {
				try {
					planificador.triggerJob(new JobKey((String) dependencia.get("CAM_PRA_D_JOB_NOM"), (String) dependencia.get("CAM_PRA_D_JOB_GRP")), origen("DEPENDENCIA"));
				} catch (SchedulerException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
