package agenda.control;

import agenda.beans.dominio.Agenda;
import agenda.dao.DAOAgendaJDBC;
import agenda.main.Teste;
import agenda.util.Log;
import agenda.util.QuartzManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobInit implements Job {

	public boolean DEBUG = false;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public void execute(JobExecutionContext execContext) throws JobExecutionException {

		try {

			JobDataMap jmap = execContext.getJobDetail().getJobDataMap();

			// para agendas de teste utilizar map local de agendas
			if (DEBUG) {

				String teste = (String) jmap.get("teste");

				System.out.println(execContext.getTrigger().getDescription());
				System.out.println(execContext.getTrigger().getCalendarName());
				System.out.println(execContext.getTrigger().getStartTime());
				System.out.println(execContext.getTrigger().getNextFireTime());
				System.out.println(execContext.getTrigger().getPreviousFireTime());
				System.out.println(execContext.getTrigger().getFireTimeAfter(execContext.getTrigger().getStartTime()));
				Date d = execContext.getTrigger().getStartTime();
				do {
					d = execContext.getTrigger().getFireTimeAfter(d);
					System.out.println(d);
				} while (d != null);

				Log.escreveInfo("ServAgenda", " ## Iniciando a execucao do relatorio, agenda: " + teste);

				// In DEBUG mode, contexts are only collected per "teste" key and nothing is
				// executed.
				if (!Teste.mapT.containsKey(teste)) {
					ArrayList<JobExecutionContext> vec = new ArrayList<JobExecutionContext>();
					vec.add(execContext);
					Teste.mapT.put(teste, vec);
				} else {
					ArrayList<JobExecutionContext> vec = Teste.mapT.get(teste);
					vec.add(execContext);
				}
				return;
			} else {

				Agenda agenda = (Agenda) jmap.get("agenda");

				Log.escreveInfo("ServAgenda", " ## \n\n -- Iniciando a execucao do relatorio, agenda: " + agenda.getIdAgenda() + " . --\n");

				// agendas de historico sao recarregadas do banco
				if (agenda.isEh_historico()) {

					DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();
					// The id is kept because agenda becomes null if the lookup fails, and the
					// retry needs it.
					int id = agenda.getIdAgenda();

					Log.escreveDebug("ServAgenda", ">>>>>> indo no banco buscar agenda: " + id);
					agenda = daoAgenda.buscar(agenda.getIdAgenda());
					if (agenda == null) {
						Log.escreveDebug("ServAgenda", ">>>>>> hibernate bugou Agenda veio NULL");
						agenda = daoAgenda.buscar(id);
						if (agenda == null) {
							Log.escreveError("ServAgenda", "Historico id(" + id + ") nao encontrado no banco. Nao sera executado.");
							return;
						}
					}
				}

				if (agenda.isEh_historico()) {

					// Job threads share the static mapAgendaTrigger, so reads and updates are
					// serialized on the class.
					synchronized (JobInit.class) {

						if (QuartzManager.mapAgendaTrigger.containsKey(agenda.getIdAgenda())) {

							ArrayList<ListaExecucao> vec = QuartzManager.mapAgendaTrigger.get(agenda.getIdAgenda());

							// remove os jobExecContext já que já foram executados
							ArrayList<ListaExecucao> vecAux = new ArrayList<ListaExecucao>();
							for (ListaExecucao listaExecucao : vec) {
								if (listaExecucao.isProcessou())
									vecAux.add(listaExecucao);
							}

							// Processed entries are dropped before appending, so the list keeps
							// only contexts not yet processed.
							vec.removeAll(vecAux);

							// insere na lista o trigger que acabou de ser executado
							ListaExecucao le = new ListaExecucao(execContext, false);
							vec.add(le);

						} else {

							ArrayList<ListaExecucao> vec = new ArrayList<ListaExecucao>();
							ListaExecucao le = new ListaExecucao(execContext, false);
							vec.add(le);

							QuartzManager.mapAgendaTrigger.put(agenda.getIdAgenda(), vec);
						}
					}

				} else {

					// data do disparo anterior do trigger
					Date dataStartAgenda = execContext.getTrigger().getPreviousFireTime();
					Date dataQueDeveriaStartar = procuraHoraCertaFireJob(execContext);

					// zerar segundos
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(dataStartAgenda);
					// Seconds are dropped so a firing a few seconds late still matches its slot,
					// e.g. 10:00:37 becomes 10:00:00 and equals a 10:00:00 slot, so it runs.
					gc.set(Calendar.SECOND, 0);
					dataStartAgenda = gc.getTime();

					String cronTrigger = (String) execContext.getTrigger().getJobDataMap().get("expressao");

					// 4a ocorrencia de um dia da semana: se houver tambem expressao "L" (ultimo) para o mesmo dia,
					// so executa quando estiver na ultima semana do mes
					int pos = cronTrigger.indexOf("#");
					if (pos != -1) {
						// Reads single digits around '#', e.g. "6#4" gives dia 6 and ocorrencia 4.
						int ocorrencia = Integer.parseInt(cronTrigger.charAt(pos + 1) + "");
						int dia = Integer.parseInt(cronTrigger.charAt(pos - 1) + ""); // significa o dia da semana

						if (ocorrencia == 4) {
							@SuppressWarnings("unchecked")
							Vector<String> vecExpressoes = (Vector<String>) jmap.get("vecExpressao");
							String procurar = dia + "L";
							for (String expressoes : vecExpressoes) {
								if (expressoes.indexOf(procurar) != -1) {
									GregorianCalendar gi = new GregorianCalendar();
									gi.setTime(dataQueDeveriaStartar);

									GregorianCalendar gf = new GregorianCalendar();
									gf.setTime(dataQueDeveriaStartar);
									// If the date a week later is in another month, this 4th
									// occurrence is also the last one. It then returns without
									// running when an expression with "<dia>L" exists.
									gf.add(Calendar.DAY_OF_YEAR, 7);

									if (gf.get(Calendar.MONTH) != gi.get(Calendar.MONTH))
										return;
								}
							}
						}
					}

					// A previous fire time later than the slot this firing belongs to means the
					// firing is treated as past and is skipped.
					if (dataStartAgenda.getTime() > dataQueDeveriaStartar.getTime()) {
						Log.escreveInfo("ServAgenda", " ## Agenda com data passada: (" + agenda.getIdAgenda() + " | relatorio: "
								+ agenda.getRelatoriosCfg().getNome() + "). Nao sera executada." + " data-hora Execucao:" + sdf.format(dataQueDeveriaStartar)
								+ " data-hora Atual:" + sdf.format(dataStartAgenda));
						// se nao vai mais startar, cancelar!
						if (execContext.getTrigger().getNextFireTime() == null && !agenda.isNextScheduler()) {
							try {
								Log.escreveInfo("ServAgenda", " ## vai cancelar agenda(" + agenda.getIdAgenda() + ")");
								agenda.setStatus(Agenda.STATUS.CANCELADO);
								DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();
								daoAgenda.atualizar(agenda);
							} catch (Exception e) {
								Log.escreveError("ServAgenda", " ## erro ao atualizar status da agenda (id:" + agenda.getIdAgenda() + ") para INTERROMPIDO. "
										+ e.getMessage(), e);
							}
						}

						return;
					}
				}

				// A failure while building this log line must not stop the agenda from being
				// queued below.
				try {
					Log.escreveInfo("ServAgenda", " ## Enviando a agenda: (" + agenda.getIdAgenda() + " | relatorio: " + agenda.getRelatoriosCfg().getNome()
							+ ") para ser executado.");
				} catch(Exception e){
					e.printStackTrace();
				}
				Gerenciamento.addAgendas(agenda);

				Log.escreveDebug("ServAgenda", "Job parando...");
				return;
			}


		} catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro ao executar agenda no disparo do Quartz: " + e.getMessage(), e);
			// Rethrown wrapped so Quartz records the execution as failed.
			throw new JobExecutionException(e);
		}
	}

	/**
	 * Percorre os disparos do trigger a partir do inicio e retorna o ultimo anterior ao proximo disparo.
	 **/
	private Date procuraHoraCertaFireJob(JobExecutionContext execContext) {

		Date next = execContext.getTrigger().getNextFireTime();
		Date start = execContext.getTrigger().getStartTime();

		Date aux = null;

		// Walks the fire times from the start time until reaching the next fire time, so the value
		// returned is the slot just before it, the one now firing. It returns null if the start
		// time already equals the next fire time. With no next fire time, it returns the last slot
		// the trigger has.
		while ((next != null) ? start.getTime() != next.getTime() : start != next) {
			aux = start;
			start = execContext.getTrigger().getFireTimeAfter(start);
		}

		return aux;
	}

}
