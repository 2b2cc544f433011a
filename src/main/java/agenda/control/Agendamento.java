/*
 * Polls the database in a background loop and turns each agenda's Quartz triggers into stored
 * execution timestamps. carregaAgendas resets agendas left in ANDAMENTO to INTERROMPIDO and
 * reschedules them, then moves AGENDADO agendas back to ESPERA. run then repeatedly picks up
 * ESPERA agendas, builds a scheduler for each through QuartzManager, expands the trigger fire
 * times within one year, inserts them and marks the agenda AGENDADO. Schedulers are kept in
 * mapScheduler by agenda id, and update, called by an observed Execucao, marks an agenda
 * PROCESSADO once its last date has run.
 */
package agenda.control;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.PERIODICIDADE;
import agenda.beans.dominio.Agenda.STATUS;
import agenda.beans.dominio.Agenda.STATUS_INFINITO;
import agenda.beans.outros.ConfigXml;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAOExecucoesJDBC;
import agenda.util.Log;
import agenda.util.QuartzManager;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

public class Agendamento implements Observer, Runnable {

	/**
	 * Read once per pass of the run loop and set only by finalizarAgendamento, so a stop request
	 * takes effect after the current pass and its sleep.
	 */
	private boolean pararAgendamento = false;

	private boolean verificaNovoAno = true;

	/**
	 * Becomes true as the last step of run, after the loop has exited.
	 */
	private boolean finalizouAgendamento = false;

	/**
	 * One Scheduler per agenda id; configuraParaExecutar overwrites any earlier entry for the same
	 * id and removeSchedulerDeAgendaDeletada removes it.
	 */
	private HashMap<Integer, Scheduler> mapScheduler = new HashMap<Integer, Scheduler>();

	private DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();

	private DAOExecucoesJDBC daoExecucoes = new DAOExecucoesJDBC();

	// Registra no log a memória usada pelo processo
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {

			// Heap in use is total minus free, logged in kilobytes; for example 64 MB total with
			// 40 MB free logs 24576K.
			long memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

			Log.escreveDebug("ServAgenda", " \n>>>> MEMORIA USADA NA VERIFICACAO DE AGENDAMENTO DE NOVAS AGENDAS " + (memory / 1024L) + "K\n");
		}
	};

	/**
	 * A daemon Timer, so its thread does not keep the JVM alive.
	 */
	Timer timerMem = new Timer(true);

	public void finalizarAgendamento() {

		Log.escreveInfo("ServAgenda", "Solicitação de finalização de AGENDAMENTO realizada");

		pararAgendamento = true;
	}

	public boolean isFinalizado() {

		return finalizouAgendamento;
	}

	/**
	 * Returns null when no scheduler has been created for this agenda id.
	 */
	public Scheduler getScheduler(Agenda agenda) {

		return mapScheduler.get(agenda.getIdAgenda());
	}

	/**
	 * Returns true both when a job was removed and when there was nothing to remove; false only
	 * when an exception is raised. The job key is the report name, an underscore and the id, e.g.
	 * R_12.
	 */
	public boolean removeSchedulerDeAgendaDeletada(int idAgenda) {

		Scheduler scheduler = mapScheduler.get(idAgenda);

		try {

			if (scheduler != null) {

				// The entry leaves the map before the database lookup, so it is gone even if
				// buscar or deleteJob then throws.
				mapScheduler.remove(idAgenda);

				Agenda ag = daoAgenda.buscar(idAgenda);

				if (ag.getRelatoriosCfg() != null) {

					String nome = ag.getRelatoriosCfg().getNome();

					// Quartz deleteJob returns false when no job with this key exists, which only
					// produces the log line below.
					if (scheduler.deleteJob(new JobKey(nome + "_" + idAgenda))) {

						Log.escreveInfo("ServAgenda", "## Removendo o JOB: " + nome + " do Servidor de Agendas");

					} else
						Log.escreveInfo("ServAgenda", "## O JOB: " + nome + " nao foi removido.");
				}
			}

			return true;

		} catch (Exception e) {

			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Verifica as agendas que foi iniciado a execução, interrompida por qualquer
	 * motivo.
	 */
	private void verificandoAgendasEmAndamento() {

		List<Agenda> listaAgendas = daoAgenda.buscarPorStatus(Agenda.STATUS.ANDAMENTO, false);

		if (listaAgendas != null && listaAgendas.size() > 0) {

			Log.escreveInfo("ServAgenda", "Reiniciando relatorios interropidos.");

			for (Agenda agenda : listaAgendas) {

				Log.escreveInfo("ServAgenda", "## RELATORIO PENDENTE: " + agenda.getRelatoriosCfg().getNome());
				Log.escreveDebug("ServAgenda", "## ID RELATORIO: " + agenda.getRelatoriosCfg().getIdRelatorioCfg());

				// Marked INTERROMPIDO first; configuraParaExecutar sets AGENDADO only on success,
				// so an agenda left INTERROMPIDO shows its rescheduling failed.
				agenda.setStatus(STATUS.INTERROMPIDO);

				daoAgenda.atualizar(agenda);

				configuraParaExecutar(agenda);
			}
		}

		if (listaAgendas != null && !listaAgendas.isEmpty()) {
			listaAgendas.clear();
		}

		// Fetched after the loop above, so agendas just rescheduled from ANDAMENTO are now
		// AGENDADO and are returned to ESPERA here as well, to be picked up by
		// verificandoAgendasEmEspera.
		listaAgendas = daoAgenda.buscarPorStatus(Agenda.STATUS.AGENDADO, false);

		if (listaAgendas != null) {

			Log.escreveInfo("ServAgenda", "Agendas com status AGENDADO, mudando para ESPERA.");

			for (Agenda agenda : listaAgendas) {

				agenda.setStatus(STATUS.ESPERA);

				daoAgenda.atualizar(agenda);
			}
		}

		if (listaAgendas != null) {
			listaAgendas.clear();
			listaAgendas = null;

			System.gc();
		}
	}

	/**
	 * Busca as agendas com status ESPERA.
	 */
	private void verificandoAgendaEmEsperaPassado() {

		ArrayList<STATUS> listaStatus = new ArrayList<STATUS>();

		listaStatus.add(Agenda.STATUS.ESPERA);

		// The fetched list is only cleared; no agenda in it is changed in this method.
		List<Agenda> listaAgendas = daoAgenda.buscarTudo(listaStatus, false, false);

		if (listaAgendas != null) {
			listaAgendas.clear();
			listaAgendas = null;

			System.gc();
		}
	}

	/**
	 * Verifica agendas para serem executadas
	 */
	private void verificandoAgendasEmEspera() {

		List<Agenda> listaAgendas = daoAgenda.buscarPorStatus(Agenda.STATUS.ESPERA, true);

		// If new-year executions were inserted for any agenda, the list is fetched again so the
		// loop works on current rows.
		if (verificaAgendasNovoAno(listaAgendas)) {

			listaAgendas.clear();

			listaAgendas = daoAgenda.buscarPorStatus(Agenda.STATUS.ESPERA, true);
		}

		if (listaAgendas != null) {

			for (Agenda agenda : listaAgendas) {

				// An agenda without a report configuration is cancelled instead of scheduled,
				// because configuraParaExecutar reads getRelatoriosCfg without a null check.
				if (agenda.getRelatoriosCfg() == null) {

					Log.escreveInfo("ServAgenda", "### AGENDA EM ESPERA de id(" + agenda.getIdAgenda()
							+ ") NAO ESTA ASSOCIADO A NENHUM RELATORIO! -- CANCELANDO A AGENDA.");

					agenda.setStatus(STATUS.CANCELADO);

					daoAgenda.atualizar(agenda);

				} else {
					if (agenda.isEh_historico()) {

						Log.escreveInfo("ServAgenda", "## RELATORIO DE HISTORICO EM ESPERA: " + agenda.getRelatoriosCfg().getNome());
					} else {

						Log.escreveInfo("ServAgenda", "## RELATORIO EM ESPERA: " + agenda.getRelatoriosCfg().getNome());
					}

					Log.escreveDebug("ServAgenda", "## ID RELATORIO: " + agenda.getRelatoriosCfg().getIdRelatorioCfg());

					configuraParaExecutar(agenda);
				}

			}
		}
		if (listaAgendas != null) {
			listaAgendas.clear();
			listaAgendas = null;
		}
	}

	/**
	 * Cria novas datas de execução do ano corrente para as agendas em andamento
	 * cuja última data a executar é de um ano anterior.
	 */
	private void criaNovasDatasDeExecucoes() {

		Log.escreveInfo("ServAgenda", "## Verificando se o ano mudou para gerar as novas datas de execucao ## ");

		GregorianCalendar gcComp = new GregorianCalendar();
		gcComp.setTime(new Date());

		GregorianCalendar gcRef = new GregorianCalendar();

		List<Agenda> listaAgendas = daoAgenda.buscarPorStatus(Agenda.STATUS.ANDAMENTO, false);

		if (listaAgendas != null) {

			for (Agenda agenda : listaAgendas) {

				Timestamp ts = daoExecucoes.buscaUltimaDataParaExecutar(agenda);

				gcRef.setTimeInMillis(ts.getTime());

				// For example, a last stored date in year Y-1 while the current year is Y
				// regenerates the dates with anoReferencia Y.
				if (gcRef.get(Calendar.YEAR) < gcComp.get(Calendar.YEAR)) {
					configuraParaExecutar(agenda, gcComp.get(Calendar.YEAR));
				}
			}
		}
	}

	/**
	 * Configura a agenda para ser executada
	 */
	public void configuraParaExecutar(Agenda agenda) {

		// -1 tells the overload to use each trigger's own start year.
		configuraParaExecutar(agenda, -1);
	}

	/**
	 * Configura a agenda para ser executada
	 */
	public void configuraParaExecutar(Agenda agenda, int anoReferencia) {

		Log.escreveDebug("ServAgenda",
				" ------ RELATORIO id  " + agenda.getRelatoriosCfg().getIdRelatorioCfg() + " Associado a agenda sera configurado para ser executado " + agenda.getIdAgenda().intValue());

		Scheduler sched = null;

		Log.escreveDebug("ServAgenda", "Criando o scheduler da agenda :" + agenda.getIdAgenda().intValue());

		sched = QuartzManager.criaScheduler(agenda);

		// Stored before the dates are built, so if a later step fails the map still holds the new
		// scheduler while the agenda status stays unchanged.
		mapScheduler.put(agenda.getIdAgenda(), sched);

		Log.escreveInfo("ServAgenda", "criando as datas a serem executadas pela agenda/historico de id(" + agenda.getIdAgenda() + ")");

		try {

			ArrayList<Timestamp> datasExecucoes = new ArrayList<Timestamp>();
			ArrayList<Timestamp> datasExecucoesAux = new ArrayList<Timestamp>();

			// Triggers do job da agenda
			List<Trigger> triggers = (List<Trigger>) sched.getTriggersOfJob(JobKey.jobKey(QuartzManager.nomeJobs));

			for (Trigger trigger : triggers) {

				Date dataDisparo = trigger.getStartTime();

				int ano = 0;

				// Date.getYear counts from 1900, so a reference year Y becomes Y-1900 to compare
				// with the fire dates below.
				if (anoReferencia == -1)
					ano = dataDisparo.getYear();
				else
					ano = anoReferencia - 1900; // getYear() conta os anos a partir de 1900

				// CERTIFICANDO QUE AGENDAMENTO PARA A PRIMEIRA DATA E VALIDA.
				if ((agenda.getPeriodicidade() == PERIODICIDADE.SEMANA) || (agenda.getPeriodicidade() == PERIODICIDADE.MES)) {

					GregorianCalendar aux = new GregorianCalendar();

					aux.setTime(dataDisparo);
					aux.add(Calendar.HOUR, -1);

					Date dataverificar = trigger.getFireTimeAfter(aux.getTime());

					if (dataverificar.getTime() == dataDisparo.getTime()) {

						datasExecucoes.add(new Timestamp(dataDisparo.getTime()));
					}
				} else {
					datasExecucoes.add(new Timestamp(dataDisparo.getTime()));
				}
				// TERMINA CERTIFICACAO DA PRIMEIRA DATA.

				// ADICIONA DEMAIS DATAS
				while (dataDisparo != null) {

					dataDisparo = trigger.getFireTimeAfter(dataDisparo);

					if (dataDisparo != null) {

						int anoN = dataDisparo.getYear();

						if (anoN > ano)
							break;

						if (anoN == ano) {
							datasExecucoes.add(new Timestamp(dataDisparo.getTime()));
						}
					}
				}

			}

			Timestamp aux = null;

			// After sorting, only strictly increasing values are kept, which drops instants
			// produced by several triggers; for example 10,10,20 becomes 10,20.
			Collections.sort(datasExecucoes);

			for (Timestamp data : datasExecucoes) {

				if (aux == null) {

					aux = data;

					datasExecucoesAux.add(data);

				} else {
					if (data.getTime() > aux.getTime()) {
						aux = data;
						datasExecucoesAux.add(data);
					}
				} // fim if/else

			} // fim for

			// Ajustando a lista de datas para nao passar de uma base historica
			if ((agenda.isEh_historico()) && datasExecucoesAux.size() > 0) {

				while (datasExecucoesAux.size() > 0
						&& datasExecucoesAux.get(datasExecucoesAux.size() - 1).getTime() > agenda.getTermino().getTime()) {

					datasExecucoesAux.remove(datasExecucoesAux.size() - 1);
				}
			}
			// Fim - Ajusta a lista de datas para nao passar de uma base historica

			Log.escreveInfo("ServAgenda",
					"Inserir no banco as datas a serem executadas pela agenda/historico de id(" + agenda.getIdAgenda() + ")");

			// Executions are inserted, then the status becomes AGENDADO, then Gerenciamento is
			// notified; an exception in any step skips the rest and is only logged.
			daoExecucoes.insereExecucoes(agenda, datasExecucoesAux);

			Log.escreveDebug("ServAgenda", "atualizando status para agendado ");

			agenda.setStatus(STATUS.AGENDADO);

			daoAgenda.atualizar(agenda);

			Log.escreveDebug("ServAgenda", "atualizado!!!  ");

			// Este método avisa ao Servidor de Gerenciamento
			// que uma agenda foi atualizada ou cadastrada
			Gerenciamento.ouveMudancaNoBD();

		} catch (Exception e) {

			Log.escreveError("ServAgenda", "ERROR ao fazer agendamento --- id(" + agenda.getIdAgenda() + ") -- ", e);
		}
	}

	/**
	 * Carrega da base todos os agendamentos, para serem agendados.
	 */
	public void carregaAgendas() {

		Log.escreveInfo("ServAgenda", "Verificando se tem agenda com execução interrompida");

		verificandoAgendasEmAndamento();
	}

	public void run() {

		int tempoSleep = 0;

		try {

			Log.escreveDebug("ServAgenda", "Configurando o tempo de sleep de leitura do banco");

			tempoSleep = ConfigXml.getInstance().getTempoSleepBuscaBD();

		} catch (Exception e) {

			// Falls back to 5 seconds when the configuration cannot be read.
			tempoSleep = 5;

			Log.escreveError("ServAgenda", "Erro na configuração do tempo de sleep de leitura do banco, valor padrão configurado: [" + tempoSleep + "] segundos | Erro: " + e.getMessage());
		}

		Log.escreveInfo("ServAgenda", "Verificando se tem agenda em ESPERA que já passou o tempo de ser executada");

		verificandoAgendaEmEsperaPassado();

		// Holds the day last seen; only DAY_OF_YEAR is compared, so any day change calls
		// criaNovasDatasDeExecucoes, which acts only on agendas whose last date is in an earlier
		// year.
		GregorianCalendar cgRefData = new GregorianCalendar();

		cgRefData.setTime(new Date());

		GregorianCalendar cgCompData = new GregorianCalendar();

		GregorianCalendar cg = new GregorianCalendar();

		GregorianCalendar cgDiaAtual = new GregorianCalendar();

		// Marks 23:59:00 today; once cg passes it, past executions are purged and the mark moves
		// forward one day.
		cgDiaAtual.set(cgDiaAtual.get(Calendar.YEAR), cgDiaAtual.get(Calendar.MONTH), cgDiaAtual.get(Calendar.DAY_OF_MONTH), 23, 59, 00);

		while (!pararAgendamento) {

			// cg starts at now and advances one minute each time the clock passes it, so with a
			// sleep under a minute the search message is logged about once per minute.
			if (System.currentTimeMillis() > cg.getTimeInMillis()) {

				Log.escreveInfo("ServAgenda", " >>>> Procurando novas agendas... <<<< ");

				// soma 1 minuto à hora de referência
				cg.add(Calendar.MINUTE, 1);
			}

			try {

				// Verifica se o dia mudou para gerar as novas datas de execucao
				cgCompData.setTimeInMillis(System.currentTimeMillis());

				if (cgCompData.get(Calendar.DAY_OF_YEAR) != cgRefData.get(Calendar.DAY_OF_YEAR)) {
					
					cgRefData.setTime(new Date());
					
					criaNovasDatasDeExecucoes();
				}
					

				// Compared with cg rather than the clock, so the purge runs once cg has been
				// advanced beyond the mark.
				if (cg.getTime().after(cgDiaAtual.getTime())) {

					// exclui as execuções passadas
					daoExecucoes.limpaExecucoesPassada();

					cgDiaAtual.add(Calendar.DAY_OF_MONTH, 1);

				}

				verificandoAgendasEmEspera();

			} catch (Exception e) {

				// An error in one pass is logged and the loop continues with the next pass.
				Log.escreveError("ServAgenda", "Erro no verificandoAgendasEmEspera: " + e.getMessage(), e);
			}

			try {
				// A configured value of zero or less also becomes 5; seconds are multiplied by
				// 1000 for Thread.sleep.
				Thread.sleep((tempoSleep > 0 ? tempoSleep : 5) * 1000);
			} catch (InterruptedException e) {
				Log.escreveError("ServAgenda", "Erro no sleep: " + e.getMessage(), e);
			}
		}

		finalizouAgendamento = true;

	}

	public void update(Observable o, Object arg) {

		// Serializes notifications from several executions on this instance.
		synchronized (this) {
			try {
				// A notifier that is not an Execucao causes a ClassCastException, which is caught
				// and logged below.
				Execucao exe = (Execucao) o;
				Agenda agenda = exe.getAgenda();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				Log.escreveInfo("ServAgenda", "Processou o periodo:" + sdf.format(agenda.getDataParaExecutar()) + " da agenda (id:" + agenda.getIdAgenda() + ")" + "com STATUS ("
						+ agenda.getStatus().toString() + ")");

				// Infinite historical agendas and every-month-and-year agendas never become
				// PROCESSADO.
				if ((agenda.getInfinito() != STATUS_INFINITO.HISTORICO_INFINITO.ordinal()) && (agenda.getInfinito() != (STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal()))) {

					Timestamp ts = daoExecucoes.buscaUltimaDataParaExecutar(agenda);

					// PROCESSADO only when the date just processed equals the last stored date to
					// execute, i.e. after the final execution.
					if (agenda.getDataParaExecutar().getTime() == ts.getTime()) {
						agenda.setStatus(Agenda.STATUS.PROCESSADO);

						daoAgenda.atualizar(agenda);
					} // fim
				} // fim if
			} catch (Exception e) {

				Log.escreveError("ServAgenda", "Erro: " + e.getMessage(), e);

			} // fim catch
		} // fim sincronize
	} // fim update

	/**
	 * Retorna verdadeiro e atualiza o banco de dados com as execuções nas datas
	 * e/ou horários não cobertas ainda no ano corrente na tabela de agendas,
	 * conforme execuções já realizadas e periodicidades configuradas para as
	 * agendas, caso o ano da última execução da agenda seja anterior ao ano
	 * corrente.
	 * 
	 * @param listaAgendas
	 *            Lista de agendas para serem verificadas as novas datas do ano.
	 * @return Verdadeiro e atualiza o banco de dados com as execuções nas datas
	 *         e/ou horários não cobertas ainda no ano corrente na tabela de agendas
	 */
	protected boolean verificaAgendasNovoAno(List<Agenda> listaAgendas) {

		// Returns true when at least one agenda received new-year executions; an empty list
		// returns false at once.
		boolean isNewYear = false;

		if (listaAgendas.isEmpty()) {

			return isNewYear;
		}

		GregorianCalendar gcDataUltimaExec = new GregorianCalendar();

		GregorianCalendar gcDataAnoAtual = new GregorianCalendar();

		gcDataAnoAtual.setTimeInMillis(System.currentTimeMillis());

		ArrayList<Agenda> agendasVerificadas = new ArrayList<Agenda>();

		int anoUltimaExec = 0, anoAtual = 0;

		for (Agenda agenda : listaAgendas) {

			// Guards against inserting twice when the same agenda, by equals, appears more than
			// once in the list.
			if (!agendasVerificadas.contains(agenda)) {

				Timestamp ultimaExec = agenda.getUltimaExec();

				// Agendas with no recorded last execution are skipped.
				if (ultimaExec != null) {

					gcDataUltimaExec.setTimeInMillis(ultimaExec.getTime());

					anoUltimaExec = gcDataUltimaExec.get(Calendar.YEAR);
					anoAtual = gcDataAnoAtual.get(Calendar.YEAR);

					if (anoUltimaExec < anoAtual) {

						isNewYear = true;

						daoExecucoes.insereAgendaNovoAno(agenda);

						agendasVerificadas.add(agenda);
					}
				}
			}
		}

		return isNewYear;
	}

}
