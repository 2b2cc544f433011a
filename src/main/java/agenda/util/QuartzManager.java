/*
 * Turns an Agenda into a started Quartz scheduler holding one durable JobInit job and one cron
 * trigger per cron expression built from the agenda's periodicity. criaScheduler runs the steps in
 * order: novoScheduler gets and starts the scheduler, criaStringsCronExpression builds the
 * expressions, and criaJob registers the job and its triggers. For historical agendas, building
 * the expressions also rewrites the agenda's start and end, shifting them by its latency in
 * seconds. Daily, weekly and monthly historical agendas do this through ajustaHoraComALatencia,
 * which may ask the executions DAO for the next run. When no trigger can ever fire, the agenda is
 * marked CANCELADO and saved.
 */
package agenda.util;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.OCORRENCIA;
import agenda.beans.dominio.Agenda.PERIODICIDADE;
import agenda.beans.dominio.Agenda.STATUS;
import agenda.beans.dominio.Agenda.STATUS_INFINITO;
import agenda.control.JobInit;
import agenda.control.ListaExecucao;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAOExecucoesJDBC;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzManager {

	public static HashMap<Integer, ArrayList<ListaExecucao>> mapAgendaTrigger = new HashMap<Integer, ArrayList<ListaExecucao>>();
	/**
	 * Shared DAO used by ajustaHoraComALatencia to look up an agenda's next execution.
	 */
	public static DAOExecucoesJDBC daoExec = new DAOExecucoesJDBC();
	/**
	 * Holds the name of the job most recently added by criaJob; each call overwrites it.
	 */
	public static String nomeJobs = "";
	/**
	 * recebe a agenda e cria o scheduler com o JOB e os triggers relacionados.
	 *
	 */
	public static Scheduler criaScheduler(Agenda agenda){

		try
		{			
			// The scheduler is started before any job exists, so triggers added later begin firing
			// as soon as they are scheduled.
			Scheduler sched = novoScheduler(agenda);

			Vector<String> vecStrCronExp = new Vector<String>();
			// A failure while building expressions is only logged; the vector stays empty and
			// criaJob then refuses to create the job.
			try{
				vecStrCronExp = criaStringsCronExpression(agenda);
			}
			catch(Exception e){
				e.printStackTrace();
				Log.escreveError("ServAgenda", "Erro ao criar CronTrigger do scheduler.");
			}
			// A false result means no job was registered, so callers receive null rather than a
			// scheduler without work.
			if (!criaJob(agenda, vecStrCronExp, sched)) {
				return null;
			}

			return sched;
		}
		catch(Throwable  e)
		{
			Log.escreveError("ServAgenda", "Erro Throwable ao criarScheduler.", e);
			return null;
		}

	}

	private static boolean criaJob(Agenda agenda, Vector<String> vecStrCronExp, Scheduler sched){
		boolean hasNextSchedule = false;
		try
		{
			// With no expressions there is nothing to trigger, so the job is not added and the
			// caller gets false.
			if(vecStrCronExp.size() == 0)
			{				
				Log.escreveInfo("ServAgenda", "## - Vector de Strings de expressões Cron está vazio - Agendamento não criado");
				return false;
			}

			Log.escreveInfo("ServAgenda", "Criando Job c/ vector de String");
			Log.escreveDebug("ServAgenda", "## Vector passado: "+vecStrCronExp);

			JobDataMap jdmap = new JobDataMap();
			// JobInit reads the agenda and the full list of expressions from this map when it
			// runs.
			jdmap.put("agenda", agenda);
			jdmap.put("vecExpressao", vecStrCronExp);
			// The job name joins the report configuration name and the agenda id, for example
			// "Rel_7" for report "Rel" and agenda 7; trigger names then append the expression's
			// index, giving "Rel_7_0", "Rel_7_1" and so on.
			String nomeJob = agenda.getRelatoriosCfg().getNome() +"_" +agenda.getIdAgenda();				

			// storeDurably is required because addJob stores the job before any trigger points to
			// it; replace=true lets a job with the same name be overwritten.
			JobDetail jd = JobBuilder.newJob(JobInit.class).withIdentity(nomeJob, null).usingJobData(jdmap).storeDurably(true).build();
			Log.escreveDebug("ServAgenda", "## JobDetail - Nome: "+ jd.getDescription());

			sched.addJob(jd, true);
			nomeJobs = nomeJob;

			for (String strTrigger : vecStrCronExp)
			{
				CronTrigger ct = null;

				// Non-historical agendas resume from the last execution if there was one,
				// otherwise from the configured start, and have no end time; each trigger also
				// carries its own expression as "expressao".
				if (!agenda.isEh_historico())
				{
					Date inicio = null;

					if (agenda.getUltimaExec() != null)
					{
						inicio = agenda.getUltimaExec();
					}
					else
					{
						inicio = agenda.getInicio();
					}

					ct = TriggerBuilder.newTrigger()
							.withIdentity(nomeJob +"_" +vecStrCronExp.indexOf(strTrigger))
							.withSchedule(CronScheduleBuilder.cronSchedule(strTrigger))
							.usingJobData("expressao", strTrigger)
							.startAt(inicio)
							.forJob(jd)
							.build();
				}	
				else if(agenda.isEh_historico())
				{
					//Se a agenda é historica, ela será infinita ou recebe o termino.
					if(agenda.getInfinito() == STATUS_INFINITO.HISTORICO_INFINITO.ordinal())
					{
						// Infinite historical agendas get an explicit null end, so the trigger
						// repeats with no end time.
						ct = TriggerBuilder.newTrigger()
								.withIdentity(nomeJob +"_" +vecStrCronExp.indexOf(strTrigger))
								.withSchedule(CronScheduleBuilder.cronSchedule(strTrigger))
								.startAt(agenda.getInicio())
								.endAt(null)
								.forJob(jd)
								.build();
					}
					else
					{
						// Finite historical agendas stop at the termino already shifted by latency
						// in criaStringsCronExpression.
						ct = TriggerBuilder.newTrigger()
								.withIdentity(nomeJob +"_" +vecStrCronExp.indexOf(strTrigger))
								.withSchedule(CronScheduleBuilder.cronSchedule(strTrigger))
								.startAt(agenda.getInicio())
								.endAt(agenda.getTermino())
								.forJob(jd)
								.build();
					}
				}

				try
				{
					sched.scheduleJob(ct);
				}
				catch (SchedulerException e)
				{
					// Only a scheduling error whose message contains "will never fire" skips
					// counting this trigger; any other SchedulerException is logged and the loop
					// goes on to count it as scheduled.
					Log.escreveDebug("ServAgenda", "Erro SchedulerException: "+e.getMessage(), e);
					//Agendamento foi descartado pois nunca será disparado
					if (e.getMessage().indexOf("will never fire") > -1)
					{
						try
						{
							Log.escreveDebug("ServAgenda", "Agenda com inicio " + agenda.getInicio()+ 
									" Com CronExpression " + ct.getCronExpression() +
									"Não pode ser agendada");
							// continue skips setting hasNextSchedule, so a trigger with no future
							// firing does not keep the agenda alive.
							continue;
						}
						catch(Exception ex)
						{
							Log.escreveDebug("ServAgenda", " ## erro ao atualizar status da agenda (id:"+agenda.getIdAgenda()+") para INTERROMPIDO. " + ex.getMessage(), ex);
						}
					}
				}

				// One trigger that schedules is enough to mark the agenda as having a future run.
				hasNextSchedule = true;
				Log.escreveInfo("ServAgenda", "## CronTrigger(" +vecStrCronExp.indexOf(strTrigger) +") -" +" Nome: "+agenda.getNome() + " | Job: " +ct.getJobKey().getName() +  " | Expression: " +ct.getCronExpression() + " | Inicio: "+ ct.getStartTime() + " | Termino: "+ ct.getEndTime());
			}
			// Records on the agenda whether at least one trigger was scheduled.
			agenda.setNextScheduler(hasNextSchedule);
			
			//Se não existem próximos agendamentos atualiza o status para cancelado.
			if (!hasNextSchedule)
			{
				// Persisting CANCELADO marks the agenda as having no future run, but the job stays
				// stored and the method still reports success.
				agenda.setStatus(STATUS.CANCELADO);
				new DAOAgendaJDBC().atualizar(agenda);
			}
			
			return true;

		}
		catch(Exception e){
			Log.escreveError("ServAgenda", "Erro ao criar Job: " +" " +e.getMessage(), e);
		}catch (Throwable  e){
			Log.escreveError("ServAgenda", "Erro Throwable ao criar Job: "+" "+e.getMessage(), e);
		}
		return false;
	}

	private static Scheduler novoScheduler(Agenda agenda){
		Scheduler sched = null;
		Log.escreveInfo("ServAgenda", "Criando Scheduler");
		// getScheduler on a default StdSchedulerFactory returns the scheduler configured by the
		// Quartz properties; on failure the error is logged and null is returned.
		SchedulerFactory sf = new StdSchedulerFactory();
		try{
			sched = sf.getScheduler();
			sched.start();
			Log.escreveInfo("ServAgenda", "Scheduler criado");
		}catch (SchedulerException e){
			Log.escreveError("ServAgenda", "Scheduler não foi criado: "+e.getMessage(), e);
		}

		return sched;
	}

	/**
	 * Retorna as strings de CronExpression da agenda.
	 */
	private static Vector<String> criaStringsCronExpression(Agenda agenda){

		// Expressions use the Quartz field order seconds, minutes, hours, day of month, month, day
		// of week and optional year; the leading spaces are harmless separators.
		Vector<String> vecCronTrigger = new Vector<String>();
		try{
			String strCron = "";

			if(!agenda.isEh_historico()){
				// One-time agendas fire at the start's exact minute, hour, day and month;
				// GregorianCalendar months are zero-based, hence the +1. A start at 14:30 on day 5
				// of the fourth month gives " 0 30 14 5 4 ?" followed by the start's year or by
				// "*".
				if(agenda.getPeriodicidade() == PERIODICIDADE.UMA_VEZ)
				{
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(agenda.getInicio());

					strCron += " 0 " + gc.get(GregorianCalendar.MINUTE);
					strCron+= " "+ gc.get(GregorianCalendar.HOUR_OF_DAY);
					strCron+= " "+ gc.get(GregorianCalendar.DAY_OF_MONTH);
					strCron+= " "+ (gc.get(GregorianCalendar.MONTH)+1);
					strCron+= " " + "?";
					
					//se infinito significa que vai executar todos os anos no mesmo dia, mes e hora
					if (agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_ANOS.ordinal())
					{
						// The "*" year makes the one-time schedule repeat every year on the same
						// day and time.
						strCron += " " +"*" + " ";
					}
					else
					{
						strCron += " "+ gc.get(GregorianCalendar.YEAR); 
					}

					Log.escreveDebug("ServAgenda", "##(AGENDA-UMA_VEZ) String Cron: "+strCron);
					vecCronTrigger.add(strCron);
					return vecCronTrigger;
				}
				else if(agenda.getPeriodicidade() == PERIODICIDADE.SEMANA)
				{
					// One expression is produced for each pair of weekday and week of the month,
					// so 2 weekdays with 2 occurrences give 4 expressions and 4 triggers.
					for (String sem : agenda.getDiasDaSemana().split(",")) {

						for (String semanaDoMes : agenda.getSemanasDeOcorrencia().split(",")) 
						{
							GregorianCalendar gc = new GregorianCalendar();
							gc.setTime(agenda.getInicio());

							strCron = " 0 " + gc.get(GregorianCalendar.MINUTE);
							strCron+= " "+ gc.get(GregorianCalendar.HOUR_OF_DAY);
							// Day of month is "?" because the day-of-week field selects the day.
							strCron+=  " " + "?";

							//se infinito significa que vai executar todos os meses na hora, minuto e dia da semana do inicio da agenda
							if (agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_MESES.ordinal() || 
									agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal())
							{
								strCron += " " +"*" + " ";
							}
							else
							{
								strCron+= " "+ (gc.get(GregorianCalendar.MONTH)+1)  + " ";
							}

							// Day of week is the SEMANA ordinal plus one, followed either by "L"
							// for the last such weekday of the month or by "#" and the OCORRENCIA
							// ordinal plus one. Ordinals 1 and 2 give "2#3", the third such
							// weekday; ULTIMA with ordinal 1 gives "2L".
							if (OCORRENCIA.valueOf(semanaDoMes) == OCORRENCIA.ULTIMA)
							{
								strCron+= " "+ (Agenda.SEMANA.valueOf(sem).ordinal()+1) + "L";
							}
							else
							{
								strCron+= " "+ (Agenda.SEMANA.valueOf(sem).ordinal()+1) + "#" + (Agenda.OCORRENCIA.valueOf(semanaDoMes).ordinal()+1);
							}

							//se infinito significa que vai executar todos os anos
							if (agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_ANOS.ordinal() || 
									agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal())
							{
								strCron += " " +"*" + " ";
							}
							else
							{
								strCron+= " "+ gc.get(GregorianCalendar.YEAR);
							}

							Log.escreveDebug("ServAgenda", "##(AGENDA-SEMANAL) String Cron: "+strCron);
							vecCronTrigger.add(strCron);
						}

					}

					return vecCronTrigger;
				}
				else if(agenda.getPeriodicidade() == PERIODICIDADE.MES)
				{
					// Rejoins the split day list with commas, so "1,15" stays "1,15" while
					// trailing empty entries from split are dropped; it becomes the day-of-month
					// field.
					String dias = "";
					String[] listaDias = agenda.getDiasDoMes().split(",");
					for(int i =0;i < listaDias.length;i++)
					{
						dias +=listaDias[i];
						if (i < listaDias.length - 1){
							dias +=",";
						}
					}
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(agenda.getInicio());

					strCron = " 0 " + gc.get(GregorianCalendar.MINUTE);
					strCron+= " "+ gc.get(GregorianCalendar.HOUR_OF_DAY)+ " ";
					strCron += dias;

					//se infinito significa que vai executar todos os meses nos dias do mes, minuto e hora do inicio da agenda
					if (agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_MESES.ordinal() || 
							agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal())
					{
						strCron += " " +"*" + " ";
					}
					else
					{
						strCron+= " "+ (gc.get(GregorianCalendar.MONTH)+1)  + " ";
					}

					// Day of week is "?" here because day of month carries the selection, as
					// Quartz requires one of the two to be "?".
					strCron+= "? ";

					if (agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_ANOS.ordinal() ||
							agenda.getInfinito() == STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal())
					{
						strCron += "* ";
					}
					else
					{
						strCron += gc.get(GregorianCalendar.YEAR);
					}

					Log.escreveDebug("ServAgenda", "##(AGENDA-MENSAL) String Cron: "+strCron);
					vecCronTrigger.add(strCron);
					return vecCronTrigger;
				}
			}

			//tratamento para agendamentos de historicos
			else
			{
				// Historical agendas use fixed-interval or daily, weekly and monthly expressions;
				// a periodicity without a case here leaves the vector empty.
				if(agenda.isEh_historico())
				{

					switch (agenda.getPeriodicidade())
					{
					case MINUTO_15:
					{
						Log.escreveInfo("ServAgenda", "Periodicidade: 15 MINUTOS");
						GregorianCalendar gc = new GregorianCalendar();
						// The interval start is the last execution, or the start if it never ran,
						// plus the latency with seconds cleared. A last run at 10:00:00 with
						// latency 90 becomes 10:01:30 and then 10:01:00.
						if (agenda.getUltimaExec() != null)
						{
							gc.setTime(agenda.getUltimaExec());
						}
						else
						{
							gc.setTime(agenda.getInicio());
						}

						gc.add(GregorianCalendar.SECOND, agenda.getLatencia());

						gc.set(GregorianCalendar.SECOND, 0);

						agenda.setInicio(new Timestamp(gc.getTime().getTime()));

						GregorianCalendar gcf = new GregorianCalendar();
						// The end is shifted by the same latency, so the window keeps its length.
						gcf.setTime(agenda.getTermino());
						gcf.add(GregorianCalendar.SECOND, agenda.getLatencia());

						gcf.set(GregorianCalendar.SECOND, 0);

						agenda.setTermino(new Timestamp(gcf.getTime().getTime())); 

						// Fires at minutes 0, 15, 30 and 45 of every hour; startAt and endAt in
						// criaJob limit the window.
						strCron = " 0 0/15 * * * ?";	
						Log.escreveDebug("ServAgenda", "##(HISTORICO-15 MIM) String Cron: "+strCron);
						vecCronTrigger.add(strCron);	

						break;
					}
					case MINUTO_30:
					{
						Log.escreveInfo("ServAgenda", "Periodicidade: 30 MINUTOS");
						GregorianCalendar gc = new GregorianCalendar();
						if (agenda.getUltimaExec() != null)
						{
							gc.setTime(agenda.getUltimaExec());
						}
						else
						{
							gc.setTime(agenda.getInicio());
						}

						gc.add(GregorianCalendar.SECOND, agenda.getLatencia());

						gc.set(GregorianCalendar.SECOND, 0);

						agenda.setInicio(new Timestamp(gc.getTime().getTime()));

						GregorianCalendar gcf = new GregorianCalendar();
						gcf.setTime(agenda.getTermino());
						gcf.add(GregorianCalendar.SECOND, agenda.getLatencia());

						gcf.set(GregorianCalendar.SECOND, 0);

						agenda.setTermino(new Timestamp(gcf.getTime().getTime())); 

						// Fires at minutes 0 and 30 of every hour.
						strCron = " 0 0/30 * * * ?";	
						Log.escreveDebug("ServAgenda", "##(HISTORICO-30 MIM) String Cron: "+strCron);
						vecCronTrigger.add(strCron);	
						break;
					}
					case HORA:
					{
						Log.escreveInfo("ServAgenda", "Periodicidade: 1 HORA");
						GregorianCalendar gc = new GregorianCalendar();
						if (agenda.getUltimaExec() != null)
						{
							gc.setTime(agenda.getUltimaExec());
						}
						else
						{
							gc.setTime(agenda.getInicio());
						}

						gc.add(GregorianCalendar.SECOND, agenda.getLatencia());

						gc.set(GregorianCalendar.SECOND, 0);

						agenda.setInicio(new Timestamp(gc.getTime().getTime()));

						GregorianCalendar gcf = new GregorianCalendar();
						gcf.setTime(agenda.getTermino());
						gcf.add(GregorianCalendar.SECOND, agenda.getLatencia());

						gcf.set(GregorianCalendar.SECOND, 0);

						agenda.setTermino(new Timestamp(gcf.getTime().getTime())); 

						// Fires at minute 0 of every hour.
						strCron = " 0 0 0/1 * * ?";	
						Log.escreveDebug("ServAgenda", "##(HISTORICO-1 HORA) String Cron: "+strCron);
						vecCronTrigger.add(strCron);	

						break;
					}
					case DIA:
					{
						Log.escreveInfo("ServAgenda", "Periodicidade: DIÁRIO");			
						// The time of day comes from the adjusted start: a start hour of 08:00
						// with latency 300 gives 08:05 and " 0 5 8 * * ?", firing every day.
						GregorianCalendar gc = ajustaHoraComALatencia(agenda);

						strCron = " 0 " + gc.get(GregorianCalendar.MINUTE);
						strCron+= " "+ gc.get(GregorianCalendar.HOUR_OF_DAY);
						strCron +=  " " + "*";
						strCron +=  " " + "*";
						strCron +=  " " + "?";

						Log.escreveDebug("ServAgenda", "##(HISTORICO-DIARIO) String Cron: "+strCron);
						vecCronTrigger.add(strCron);

						break;
					}
					case SEMANA:
					{				
						Log.escreveInfo("ServAgenda", "Periodicidade: SEMANAL");			
						GregorianCalendar gc = ajustaHoraComALatencia(agenda);		

						for (String sem : agenda.getDiasDaSemana().split(",")) {

							for (String semMes : agenda.getSemanasDeOcorrencia().split(",")) 
							{
								// The same time is reused for every weekday and occurrence pair;
								// unlike the non-historical case, month and year are always "*".
								strCron = " 0 " + gc.get(GregorianCalendar.MINUTE);
								strCron+= " "+ gc.get(GregorianCalendar.HOUR_OF_DAY);
								strCron+=  " " + "?";
								strCron +=  " " + "*";

								if (OCORRENCIA.valueOf(semMes) == OCORRENCIA.ULTIMA)
								{
									strCron+= " "+ (Agenda.SEMANA.valueOf(sem).ordinal()+1) + "L";
								}
								else
								{
									strCron+= " "+ (Agenda.SEMANA.valueOf(sem).ordinal()+1) + "#" + (Agenda.OCORRENCIA.valueOf(semMes).ordinal()+1);
								}
								strCron += " *";

								Log.escreveDebug("ServAgenda", "##(HISTORICO-SEMANAL) String Cron: "+strCron);
								vecCronTrigger.add(strCron);
							}
						}

						break;
					}
					case MES:
					{
						Log.escreveInfo("ServAgenda", "Periodicidade: MENSAL");
						String dias = "";
						String[] listaDias = agenda.getDiasDoMes().split(",");
						for(int i =0;i < listaDias.length;i++)
						{
							dias +=listaDias[i];
							if (i < listaDias.length - 1){
								dias +=",";							
							}
						}
						// Called after the day list is built; the adjusted start supplies the
						// minute and hour of the monthly expression.
						GregorianCalendar gc = ajustaHoraComALatencia(agenda);

						strCron = " 0 " + gc.get(GregorianCalendar.MINUTE);
						strCron+= " "+ gc.get(GregorianCalendar.HOUR_OF_DAY);
						strCron+=  " " + dias;
						strCron+=  " " + "*";
						strCron +=  " " + "?";

						Log.escreveDebug("ServAgenda", "##(HISTORICO-MENSAL) String Cron: "+strCron);
						vecCronTrigger.add(strCron);	

						break;
					}
					}
				}

			}
			return vecCronTrigger;
		}
		catch(Exception e){
			Log.escreveError("ServAgenda", "Erro na criaStringCronExpression. ", e);
		}
		return vecCronTrigger;		
	}

	private static GregorianCalendar ajustaHoraComALatencia(Agenda agenda)
	{
		// Stays null and is returned as null if any step below throws.
		GregorianCalendar gcNovoInicio = null;

		try
		{
			//ajuste referente ao INICIO com a latencia
			int diaInteiroSeg = 86400;
			GregorianCalendar gcf = new GregorianCalendar();
			// Only the hour and minute of getHoraInicio are used; the date part comes from the
			// chosen base date.
			gcf.setTime(agenda.getHoraInicio());

			gcNovoInicio = new GregorianCalendar();

			if (agenda.getUltimaExec() != null)
			{			
				Timestamp dataProxExec = null;
				//buscar data da proxima execução
				if ( agenda.getPeriodicidade().equals(PERIODICIDADE.DIA) ||
						agenda.getPeriodicidade().equals(PERIODICIDADE.MES)	||
						agenda.getPeriodicidade().equals(PERIODICIDADE.SEMANA) )
				{
					dataProxExec = daoExec.recuperaProximaExecucao(agenda);

					if (dataProxExec != null)
					{
						gcNovoInicio.setTimeInMillis(dataProxExec.getTime());
					}
					else
					{
						// Without a next execution, termino is given the last run's time of day so
						// that only the dates differ when the two are compared.
						GregorianCalendar gcFinal   = new GregorianCalendar();
						GregorianCalendar gcUltimoExec  = new GregorianCalendar();

						gcFinal.setTimeInMillis(agenda.getTermino().getTime());
						gcUltimoExec.setTimeInMillis(agenda.getUltimaExec().getTime());

						gcFinal.set(GregorianCalendar.HOUR_OF_DAY, (gcUltimoExec.get(GregorianCalendar.HOUR_OF_DAY)));
						gcFinal.set(GregorianCalendar.MINUTE, (gcUltimoExec.get(GregorianCalendar.MINUTE)));
						gcFinal.set(GregorianCalendar.SECOND, (gcUltimoExec.get(GregorianCalendar.SECOND)));

						gcFinal.set(GregorianCalendar.MILLISECOND, 0);
						gcUltimoExec.set(GregorianCalendar.MILLISECOND, 0);

						//Se a ultima execução é anterior ao termino, busca novamente a proxima execução
						if (gcUltimoExec.before(gcFinal)) 
						{
							dataProxExec = daoExec.recuperaProximaExecucao(agenda);
						}
						if (dataProxExec != null)
						{
							gcNovoInicio.setTime(dataProxExec);
						}
						else
						{
							gcNovoInicio.setTime(agenda.getUltimaExec());
						}
					}
				}
				else
				{
					// For other periodicities the last run is the base date.
					gcNovoInicio.setTime(agenda.getUltimaExec());
				}
			}
			else
			{
				// An agenda that never ran starts from its configured start.
				gcNovoInicio.setTime(agenda.getInicio());
			}

			// Puts the configured time of day on the chosen base date, clears the seconds, and
			// then adds latency; a latency of 90 turns 08:00 into 08:01:30.
			gcNovoInicio.set(GregorianCalendar.HOUR_OF_DAY, gcf.get(GregorianCalendar.HOUR_OF_DAY));
			gcNovoInicio.set(GregorianCalendar.MINUTE, gcf.get(GregorianCalendar.MINUTE));

			//remove segundos que intefere na ordem de priorização de execução da ultima executação da agenda
			gcNovoInicio.set(GregorianCalendar.SECOND, 0);
			gcNovoInicio.add(GregorianCalendar.SECOND, agenda.getLatencia());		

			gcNovoInicio.add(GregorianCalendar.MILLISECOND, 0);

			//ajuste referente ao TERMINO com a latencia
			GregorianCalendar gcHoraT = new GregorianCalendar();
			gcHoraT.setTime(agenda.getTermino());

			// The end gets the same time of day plus latency, so the last firing falls inside the
			// window.
			gcHoraT.set(GregorianCalendar.HOUR_OF_DAY, gcf.get(GregorianCalendar.HOUR_OF_DAY));
			gcHoraT.set(GregorianCalendar.MINUTE, gcf.get(GregorianCalendar.MINUTE));

			//remove segundos que intefere na ordem de priorização de execução da ultima executação da agenda
			gcHoraT.set(GregorianCalendar.SECOND, 0);
			gcHoraT.add(GregorianCalendar.SECOND, agenda.getLatencia());

			gcHoraT.add(GregorianCalendar.MILLISECOND, 0);

			//Só troca a data se houver ultima execução
			if ( (agenda.getUltimaExec() != null ) || 
					//OU se houver latencia
					agenda.getLatencia() > 0)
			{
				agenda.setInicio(new Timestamp(gcNovoInicio.getTimeInMillis()));
			}

			//Só ajusta o termino se a latencia for menor que um dia.
			if (agenda.getLatencia() < diaInteiroSeg)
			{
				agenda.setTermino(new Timestamp(gcHoraT.getTimeInMillis()));
			}

			return gcNovoInicio;
		}
		catch(Exception e){
			Log.escreveError("ServAgenda", "Erro em ajustaHoraComALatencia." +e.getMessage(), e);		
		}

		return null;	
	}	


}
