/*
 * Drives the agenda server by hand: it looks up the agenda and report services over RMI, prints
 * what they return and writes records back. main sets up logging, runs the Quartz cron experiment
 * in mesmoHorario, then links fetched report configurations to agendas and inserts a new agenda
 * with its own report configuration. mapT is a static map that mesmoHorario reads but this class
 * never writes.
 */
package agenda.main;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.PeriodosExecutados;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.beans.outros.ConfigXml;
import agenda.control.JobInit;
import agenda.facade.IManutencaoAgenda;
import agenda.facade.IManutencaoRelatorio;
import agenda.util.Log;

import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class Teste {
	/**
	 * Maps a key to recorded job execution contexts; mesmoHorario only reads the first entry under
	 * "rel1".
	 */
	public static HashMap<String, ArrayList<JobExecutionContext>> mapT = new HashMap<String, ArrayList<JobExecutionContext>>();
	
	public static void testaIncludePeriodo(){
		try {
			IManutencaoAgenda interfAgenda;

			// The RMI name is the fixed service path with the configured IP value appended, so the
			// lookup succeeds only if the server bound under that exact name.
			interfAgenda = (IManutencaoAgenda)Naming.lookup("rmi://localhost/ManutencaoAgenda" + ConfigXml.getInstance().getIp());

			if (interfAgenda.ping()){
				List<Agenda> tmp = interfAgenda.buscar(false);
				Set<PeriodosExecutados> per;
				for (Agenda agenda2 : tmp) {
					System.out.println(agenda2.getIdAgenda());
					PeriodosExecutados pe;
					per = agenda2.getPeriodosExecutados();

					for (PeriodosExecutados pee : per) {
						System.out.println(pee.getData().toString());
					}

					// Only agendas with no recorded periods get two new ones, both stamped with
					// the current time and each pointed back at the agenda, so both sides of the
					// link are set.
					if (per.size() == 0){
						per = new HashSet<PeriodosExecutados>();
						pe = new PeriodosExecutados(new GregorianCalendar().getTime());
						
						PeriodosExecutados pe2 = new PeriodosExecutados(new GregorianCalendar().getTime());
						
						per.add(pe);
						per.add(pe2);
						pe.setAgenda(agenda2);
						pe2.setAgenda(agenda2);
						
						agenda2.setPeriodosExecutados(per);
					}

					interfAgenda.atualizar(agenda2);

					// Reassigning tmp does not disturb the outer loop, whose iterator still walks
					// the first list; the fresh list is only printed, giving a full dump after
					// each update.
					tmp = interfAgenda.buscar(false);

					for (Agenda agenda3 : tmp) {
						System.out.println(agenda3.getIdAgenda());
						per = agenda3.getPeriodosExecutados();

						for (PeriodosExecutados pee : per) {
							System.out.println(pee.getData().toString());
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * Returns null when Quartz cannot create the scheduler, after logging it as fatal, so callers
	  * must expect null.
	  */
	 private static Scheduler novoScheduler(){
		Scheduler sched = null;
		Log.escreveInfo(Log.LoggerAgenda, "Criando Scheduler");
		SchedulerFactory sf = new StdSchedulerFactory();

		try {
			sched = sf.getScheduler();
			Log.escreveInfo(Log.LoggerAgenda, "Scheduler criado");
		} catch (SchedulerException e) {
			Log.escreveFatal(Log.LoggerAgenda, "Scheduler não foi criado: " + e.getMessage());
			e.printStackTrace();
		}
		return sched;
	}
	
	public static void mesmoHorario(){
		try{
			Scheduler sched = novoScheduler();
			Scheduler sched2 = novoScheduler();
			Scheduler sched3 = novoScheduler();

			JobDataMap jdmap = new JobDataMap();
			jdmap.put("teste", "rel1");
			JobDataMap jdmap2 = new JobDataMap();
			jdmap2.put("teste", "rel2");
			JobDataMap jdmap3 = new JobDataMap();
			jdmap3.put("teste", "rel3");

			JobDetail jd = JobBuilder.newJob(JobInit.class).withIdentity("rel123").usingJobData(jdmap).build();

			JobDetail jd2 = JobBuilder.newJob(JobInit.class).withIdentity("rel245").usingJobData(jdmap2).build();

			JobDetail jd3 = JobBuilder.newJob(JobInit.class).withIdentity("rel367").usingJobData(jdmap3).build();

			// Passing true lets each call overwrite a job already stored under the same key
			// instead of throwing.
			sched.addJob(jd, true);
			sched2.addJob(jd2, true);
			sched3.addJob(jd3, true);

			// Calendar months are zero-based, so 6 and 7 are the seventh and eighth months; this
			// start and end bound ct and ct2 only.
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(2013, 6, 18, 15, 00, 0);
			GregorianCalendar gcf = new GregorianCalendar();
			gcf.set(2013, 7, 31, 15, 00, 0);

			// Quartz cron fields are seconds, minutes, hours, day of month, month, day of week and
			// year, so this fires at 14:15:00 every day, only within the year in the last field.
			String cron = "0 15 14 ? * * 2013";
			
			// The start is at 15:00 and the cron time is 14:15, so the first fire falls on the day
			// after the start day; ct3 has no start or end, leaving only the cron year as its
			// limit.
			CronTrigger ct = (CronTrigger) TriggerBuilder
					.newTrigger()
					.withIdentity("rel123")
					.withSchedule(CronScheduleBuilder.cronSchedule(cron))
					.forJob(jd)
					.startAt(new Date(gc.getTimeInMillis()))
					.endAt(new Date(gcf.getTimeInMillis()))
							.build();

			CronTrigger ct2 = (CronTrigger) TriggerBuilder
					.newTrigger()
					.withIdentity("rel245")
					.withSchedule(CronScheduleBuilder.cronSchedule(cron))
					.forJob(jd2)
					.startAt(new Date(gc.getTimeInMillis()))
					.endAt(new Date(gcf.getTimeInMillis()))
							.build();
			CronTrigger ct3 = (CronTrigger) TriggerBuilder
					.newTrigger()
					.withIdentity("rel367")
					.withSchedule(CronScheduleBuilder.cronSchedule(cron))
					.forJob(jd3)
					.build();

			// scheduleJob with a trigger only links it to a job already stored through forJob,
			// which is why the addJob calls come first.
			sched.scheduleJob(ct);
			sched.scheduleJob(ct2);
			sched.scheduleJob(ct3);

			Teste.imprimeDisparos(sched, "rel123");
			boolean para = true;
			
			if (mapT.containsKey("rel1")) {
				System.out.println(mapT.get("rel1").get(0).getTrigger().getStartTime());
				System.out.println(mapT.get("rel1").get(0).getTrigger().getNextFireTime());
				System.out.println(mapT.get("rel1").get(0).getTrigger().getPreviousFireTime());
			}
			
			Teste.imprimeDisparos(sched, "rel123");

			sched.start();
			para = true;
			// mantém a thread viva enquanto o scheduler executa
			while (para){
				try {
					Thread.sleep(1000);
				} catch (Exception e) {}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Walks each trigger of the named job from its start time by repeated getFireTimeAfter until
	 * it returns null, so the printout ends with a null line; for ct that happens after the last
	 * 14:15 before its end time. Any exception is swallowed without output.
	 */
	private static void imprimeDisparos(Scheduler sched, String nome){
		try {
			List<Trigger> triggers = (List<Trigger>) sched.getTriggersOfJob(JobKey.jobKey(nome));

			for (Trigger trigger : triggers) {
				System.out.println(trigger.getJobKey().getName());
				System.out.println(trigger.getStartTime());
				Date param = trigger.getStartTime();

				while (param != null){
					param = trigger.getFireTimeAfter(param);
					System.out.println(param);
				} 
				System.out.println(trigger.getNextFireTime());
			}
		} catch (Exception e){

		}
		
		
	}

	public static void main(String[] args) {
		try {

			// Sets the base path before any ConfigXml.getInstance call below, all of which read
			// that configuration.
			ConfigXml.inicializaPath("E:/Desenvolvimento/ServAgenda/Projeto/");
			
			Log.criarLog("teste", ConfigXml.getInstance().getDirLog() + "/" + Log.LoggerAgenda, ConfigXml.getInstance().getLogger());
			
			// Adds a console appender to the root logger, so messages written through
			// Log.LoggerAgenda, which gets no appender of its own here, still reach the console.
			BasicConfigurator.configure();
			
			// Returns only if something inside it throws; otherwise its wait loop holds this
			// thread while the scheduler runs.
			mesmoHorario();
			
			IManutencaoRelatorio m;
			m = (IManutencaoRelatorio)Naming.lookup("rmi://localhost/ManutencaoRelatorio" + ConfigXml.getInstance().getIp());

			m.buscar(1,14,25);
			List<RelatoriosCfg> rels = m.buscarTudo();
			for (RelatoriosCfg relatoriosCfg : rels) {
				System.out.println(relatoriosCfg.getNome());
				// Profile and type are set only on the fetched objects; nothing in this loop sends
				// them back to the server.
				Perfil perfil1 = new Perfil();
				perfil1.setIdPerfil(1);
				perfil1.setNome("ADMIN");
				relatoriosCfg.setPerfil(perfil1);
				
				TipoRelatorio tipoRelatorio = new TipoRelatorio();
				tipoRelatorio.setIdTipoRelatorio(1);
				tipoRelatorio.setNome("DESEMPENHO");
				relatoriosCfg.setTipoRelatorio(tipoRelatorio);
				IManutencaoAgenda interfAgenda;
				
				interfAgenda = (IManutencaoAgenda)Naming.lookup("rmi://localhost/ManutencaoAgenda" + ConfigXml.getInstance().getIp());

				if (interfAgenda.ping()){
					List<Agenda> tmp = interfAgenda.buscar(true);
					Set<PeriodosExecutados> per;
					for (Agenda agenda2 : tmp) {
						System.out.println(agenda2.getIdAgenda());
						per = agenda2.getPeriodosExecutados();

						for (PeriodosExecutados pee : per) {
							System.out.println(pee.getData().toString());
						}
						
						// Each agenda overwrites the previous one, so the configuration ends up
						// linked to the last agenda in the list.
						relatoriosCfg.setAgenda(agenda2);
					}
				}
			}
			// Builds a new agenda with the field values as they stand, attached to the report
			// configuration assembled next.
			Agenda ro = new Agenda();
			ro.setPeriodicidade(Agenda.PERIODICIDADE.MINUTO_15);
			ro.setStatus(Agenda.STATUS.CANCELADO);
			ro.setLatencia(0);
			ro.setPeriodo(9);
			//CONFIGURANDO UM OBJETO RELATORIO
			RelatoriosCfg rel = new RelatoriosCfg();
			rel.setNome("REL_AGN_HIST");
			rel.setIdRelatorioCfg(5);
			Perfil perfil = new Perfil();
			perfil.setIdPerfil(1);
			perfil.setNome("ADMIN");
			rel.setPerfil(perfil);
			
			TipoRelatorio tipoRelatorio = new TipoRelatorio();
			tipoRelatorio.setIdTipoRelatorio(2);
			tipoRelatorio.setNome("DETALHE CHAMADAS");
			rel.setTipoRelatorio(tipoRelatorio);
			ro.setRelatoriosCfg(rel);
			IManutencaoAgenda interfAgenda;
			
			interfAgenda = (IManutencaoAgenda)Naming.lookup("rmi://localhost/ManutencaoAgenda" + ConfigXml.getInstance().getIp());

			if (interfAgenda.ping()){
				// inserir returns the stored agenda, which replaces the local one; the listing
				// runs only when it is non-null.
				ro = interfAgenda.inserir(ro);
				
				if (ro != null){
					List<Agenda> tmp = interfAgenda.buscarTudo(null, false, false);
					for (Agenda agenda2 : tmp) {
						System.out.println(agenda2.getIdAgenda());
					}
				}
			}
			//FIM DA CONFIGURACAO
			rel.setAgenda(ro);
			// Saves the configuration now linked to the agenda from inserir, then rereads all
			// configurations and prints their names.
			m.salvarOuAtualizar(rel);
			rels = m.buscarTudo();
			for (RelatoriosCfg relatoriosCfg : rels) {
				System.out.println(relatoriosCfg.getNome());
			}
		} catch (Exception e) {

			System.out.println();
			System.out.println("Exception: " + e.toString());
			e.printStackTrace();
		}
	}
}
