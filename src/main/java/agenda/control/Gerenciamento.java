/*
 * Runs a scheduling loop on its own thread that decides when each agenda or historico (an Agenda
 * with isEh_historico true) gets executed. It loads every Agenda in status AGENDADO, ANDAMENTO or
 * INTERROMPIDO, expands each into its pending execution timestamps, sorts them by time and splits
 * them into an agenda queue and a historico queue. On each pass it drops dates the DAO reports as
 * already executed, then hands at most one due entry per queue to ExecucaoManager, within its
 * concurrency limits. The queues are rebuilt when the shared bancoMudou flag is set or the day
 * changes. finalizarGerenciamento asks the loop to stop, and isFinalizado reports when run has
 * returned.
 */
package agenda.control;

import agenda.beans.dominio.Agenda;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAOExecucoesJDBC;
import agenda.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Objects;

/**
 * Classe responsável por criar uma thread de gerenciamento, assim ele pega uma agenda ou histórico e coloca pra ser executada.
 * 
 */
public class Gerenciamento implements Runnable {

	/**
	 * Volatile because finalizarGerenciamento sets it from another thread while run reads it on
	 * every loop pass.
	 */
	private volatile boolean pararGerenciamento = false;
	private boolean finalizouGerenciamento = false;
	private Agendamento agendamento;
	private ExecucaoManager execMngr = new ExecucaoManager();

	/**
	 * Static list shared by all instances; addAgendas and getAgendasEmAndamento lock on
	 * Gerenciamento.class while touching it, and setListaDeAgendas replaces the reference
	 * outright.
	 */
	private static ArrayList<Agenda> listaDeAgendas = new ArrayList<Agenda>();
	/**
	 * Absolute deadline in epoch milliseconds (now plus 30 minutes), refreshed on every loop pass
	 * and checked by isThreadWaitingToLong through ExecucaoManager.
	 */
	private long tempoEsperaMaximaWait = 0;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms.
	 */
	private long _30MINUTOS_ = 1000 * 60 * 30; // 30 minutos em millisegundos

	private DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();
	private DAOExecucoesJDBC daoExecucao = new DAOExecucoesJDBC();
	/**
	 * Every pending (timestamp, agenda) pair sorted by time; listaExecucaoAgendas and
	 * listaExecucaoHistorico hold its split by type.
	 */
	private ArrayList<DataExecucao> listaTotalExecucaoAgendasHistorico = new ArrayList<DataExecucao>();
	private ArrayList<DataExecucao> listaExecucaoAgendas = new ArrayList<DataExecucao>();
	private ArrayList<DataExecucao> listaExecucaoHistorico = new ArrayList<DataExecucao>();
	/**
	 * Static and volatile so any thread can request a reload; run clears it just before reloading,
	 * and a failed load sets it again to force a retry.
	 */
	private static volatile boolean bancoMudou = false;
	/**
	 * Recently dispatched (agenda, timestamp) pairs, capped at 50, so a rebuilt queue does not
	 * offer the same period again.
	 */
	private ArrayList<DataExecucao> listaPeriodosExecutados = new ArrayList<DataExecucao>();

	private ArrayList<Agenda> agendasEmExecucao = new ArrayList<Agenda>();

	/**
	 * True when the last executaDatas pass dispatched from that queue; run sleeps only when both
	 * are false.
	 */
	private boolean proximaAgendaPodeExecutar = false;
	private boolean proximoHistoricoPodeExecutar = false;

	public static ArrayList<Agenda> getListaDeAgendas() {
		return listaDeAgendas;
	}

	public static void setListaDeAgendas(ArrayList<Agenda> listaDeAgendas) {
		Gerenciamento.listaDeAgendas = listaDeAgendas;
	}

	public Gerenciamento(Agendamento agendamento) {
		super();
		this.agendamento = agendamento;
		// Starts the watchdog deadline at construction, before run has made its first pass.
		tempoEsperaMaximaWait = System.currentTimeMillis() + _30MINUTOS_;
	}

	/**
	 * Retorna o objeto Agendamento.
	 */
	public Agendamento getAgendamento() {
		return agendamento;
	}

	/**
	 * Retorna referencia do ExecucaoManager para adicionar execucao
	 * 
	 * @return ExecucaoManager
	 */
	public ExecucaoManager getExecucaoManager() {
		return execMngr;
	}

	/**
	 * Retorna V se o maximo de agendas e o maximo de historicos em execucao foram atingidos.
	 */
	public boolean isEsperandoLiberarConexao() {
		// True only when both limits are reached at once; one saturated queue alone returns false.
		if (execMngr.isMaximoAgendasEmExecucao() && execMngr.isMaximoHistoricosEmExecucao()) {
			return true;
		}
		return false;
	}

	public void finalizarGerenciamento() {
		Log.escreveInfo("ServAgenda", "Solicitação de finalização de GERENCIAMENTO realizada");
		pararGerenciamento = true;
	}

	/**
	 * Retorna V, se a finalizacao do Gerenciamento terminou.
	 */
	public boolean isFinalizado() {
		return finalizouGerenciamento;
	}

	public ArrayList<Agenda> getAgendasEmAndamento() {
		synchronized (Gerenciamento.class) {
			// Returns a copy taken under the lock, so callers can iterate it without holding the
			// lock.
			return new ArrayList<Agenda>(listaDeAgendas);
		}
	}

	public static void addAgendas(Agenda agenda) {
		if (!agenda.isEh_historico()) {
			Log.escreveInfo("ServAgenda", "## Recebendo Agenda Id: " + agenda.getIdAgenda().intValue() + " para adicionar na fila de execucao do gerenciamento");
		} else {
			Log.escreveInfo("ServAgenda", "## Recebendo Historico Id: " + agenda.getIdAgenda().intValue() + " para adicionar na fila de execucao do gerenciamento");
		}
		// Deduplicates by id with a linear scan: adding an Agenda whose id is already queued only
		// logs and returns, so enqueuing id 7 twice keeps a single entry.
		synchronized (Gerenciamento.class) {
			Iterator<Agenda> it = listaDeAgendas.iterator();
			while (it.hasNext()) {
				Agenda a = it.next();
				if (Objects.equals(a.getIdAgenda(), agenda.getIdAgenda())) {
					Log.escreveInfo("ServAgenda", "##Agenda " + agenda.getNome() + " - " + agenda.getIdAgenda() + " duplicada.");
					return;
				}
			}
			listaDeAgendas.add(agenda);
			if (!agenda.isEh_historico()) {
				Log.escreveInfo("ServAgenda", " Agenda Id: " + agenda.getIdAgenda().intValue() + " enfileirada para execucao.");
			} else {
				Log.escreveInfo("ServAgenda", " Historico Id: " + agenda.getIdAgenda().intValue() + " enfileirada para execucao.");
			}
		}
	}

	/**
	 * Retorna o tempo maximo de espera da thread de dentro do gerenciamento.
	 */
	public long getTempoEsperaMaximo() {
		return tempoEsperaMaximaWait;
	}

	/**
	 * Retorna verdadeiro se a thread chegou a um tempo de espera MAXIMA.
	 * @return V se tempo de espera maximo foi atingido.
	 */
	public boolean isThreadWaitingToLong() {
		return execMngr.isThreadWaiting(tempoEsperaMaximaWait);
	}

	/**
	 * Método que ouve quando o banco mudou, assim a gente recarrega as agendas/historicos novamente.
	 */
	public static void ouveMudancaNoBD() {
		// Only raises the flag; the reload happens inside run after the current pass has
		// dispatched.
		bancoMudou = true;
	}

	/**
	 * Retorna todos as agendas e historicos que estao agendados de alguma forma para execucao.
	 * Porem o metodo separa agendas e historicos para execucao.
	 */
	private ArrayList<DataExecucao> getListaExecucao() {
		try {
			// Reuses the same list object, so the reference returned here is the field itself,
			// emptied and refilled.
			listaTotalExecucaoAgendasHistorico.clear();
			// Busca todas as agendas com status agendado, em andamento ou interrompido
			ArrayList<Agenda> listaAgendas = daoAgenda.buscar(Agenda.STATUS.AGENDADO, Agenda.STATUS.ANDAMENTO, Agenda.STATUS.INTERROMPIDO);

			// A null result means nothing to execute, but the split lists are still rebuilt so
			// they come out empty rather than stale.
			if (listaAgendas == null) { // Se não encontrou agendas, então não existe agenda pra executar.
				Log.escreveDebug("ServAgenda", "Não achou agendas com status AGENDADO,ANDAMENTO,INTERROMPIDO no banco.");
				separaAgendasEhHistoricos();
				return listaTotalExecucaoAgendasHistorico;
			}
			Log.escreveDebug("ServAgenda", "Carregou [" + listaAgendas.size() + "] agendas/historicos, e vai pegar a lista de execucao de cada uma.");
			for (Agenda agenda : listaAgendas) { // Pra cada agenda, pega as datas que precisa executar
				ArrayList<Timestamp> listaDatasExecucao = daoExecucao.buscaTodasDataParaExecutar(agenda);
				Log.escreveDebug("ServAgenda", "agenda/historico [" + agenda.getIdAgenda() + "] tem uma lista de " + listaDatasExecucao.size() + " execucoes.");
				for (Timestamp tempo : listaDatasExecucao) {
					listaTotalExecucaoAgendasHistorico.add(new DataExecucao(tempo, agenda));
				}
			}
			// Ordena a lista de execucao na data pra executar.
			Collections.sort(listaTotalExecucaoAgendasHistorico, new Comparator<DataExecucao>() {
				// Orders by epoch milliseconds, earliest first; Collections.sort is stable, so
				// equal timestamps keep the order in which the loop above added them.
				public int compare(DataExecucao de1, DataExecucao de2) {
					if (de1.getDataExecutar().getTime() > de2.getDataExecutar().getTime()) {
						return 1;
					} else if (de1.getDataExecutar().getTime() < de2.getDataExecutar().getTime()) {
						return -1;
					} else {
						return 0;
					}
				}
			});
			separaAgendasEhHistoricos();
			return listaTotalExecucaoAgendasHistorico;
		} catch (Exception e) {
			// A partial load is discarded and bancoMudou is set, so run retries the whole load on
			// its next pass.
			e.printStackTrace();
			// lista incompleta: fica vazia e e recarregada na proxima volta
			listaTotalExecucaoAgendasHistorico.clear();
			bancoMudou = true;
			separaAgendasEhHistoricos();
			return listaTotalExecucaoAgendasHistorico;
		}
	}

	/**
	 * Metodo que separa em duas listas(uma de agendas e outra de historicos) a lista da execucao total(agendas e historicos misturados)
	 */
	private void separaAgendasEhHistoricos() {
		if (listaTotalExecucaoAgendasHistorico == null) {
			return;
		}
		// Both queues are emptied first, so each call rebuilds them entirely from the total list.
		listaExecucaoHistorico.clear();
		listaExecucaoAgendas.clear();
		for (DataExecucao dtEx : listaTotalExecucaoAgendasHistorico) {
			boolean pular = false;
			// Skips a pair when the same agenda id and exact timestamp were dispatched recently,
			// even if the database still lists that date.
			for (DataExecucao itAg : listaPeriodosExecutados) {
				if (Objects.equals(itAg.getAgenda().getIdAgenda(), dtEx.getAgenda().getIdAgenda()) && Objects.equals(itAg.getDataExecutar(), dtEx.getDataExecutar())) {
					pular = true;
					break;
				}
			}
			if (pular) {
				continue;
			}

			if (dtEx.getAgenda().isEh_historico()) {
				listaExecucaoHistorico.add(dtEx);
			} else {
				listaExecucaoAgendas.add(dtEx);
			}
		}
		Log.escreveDebug("ServAgenda", "agendas = " + listaExecucaoAgendas.size() + " para executar e historicos = " + listaExecucaoHistorico.size());
	}

	/**
	 * Metodo que verifica se uma determinada agenda/historico ja foi executada naquela data(a agenda de fato ja foi executada naquela data).
	 * Se ja foi, remove ela da lista de execucao. 
	 */
	private void validaDatas(ArrayList<DataExecucao> listaExec) {
		// Matches are collected first and removed afterwards, because removing from listExec
		// inside the for-each would throw ConcurrentModificationException; DataExecucao does not
		// override equals, so removeAll drops exactly these objects.
		ArrayList<DataExecucao> listaDataExecutadas = new ArrayList<DataExecucao>();
		for (DataExecucao dataExecucao : listaExec) {
			if (daoExecucao.isDataExecutada(dataExecucao.getDataExecutar(), dataExecucao.getAgenda())) {
				listaDataExecutadas.add(dataExecucao);
			}
		}
		listaExec.removeAll(listaDataExecutadas);
	}

	/**
	 * Metodo que manda o ExecucaoManager executar a primeira agenda/historico da lista que ainda nao esta em execucao,
	 * se a data dela ja passou.
	 * 
	 */
	private void executaDatas(ArrayList<DataExecucao> listaExec, boolean isAgenda) {
		// Scans for the first entry whose agenda id is not already running; index stops there. For
		// [A running, B, C] index ends at 1 and B is considered, while if every entry is running
		// jaEstaExecutando stays true and nothing is dispatched.
		agendasEmExecucao = execMngr.getAgendasEmExecucao();
		int index = 0;
		boolean jaEstaExecutando = false;
		for (int i = 0; i < listaExec.size(); i++) {
			jaEstaExecutando = false;
			DataExecucao ex = listaExec.get(i);
			Agenda agendaProx = ex.getAgenda();
			index = i;
			for (int k = 0; k < agendasEmExecucao.size(); k++) {
				Agenda ag = agendasEmExecucao.get(k);
				if (ag.getIdAgenda().equals(agendaProx.getIdAgenda())) {
					jaEstaExecutando = true;
					Log.escreveInfo("ServAgenda", (agendaProx.isEh_historico() ? "O historico " : "A agenda ") + " id=" + agendaProx.getIdAgenda() + " ja esta na lista de execucao. Vai pegar o proximo objeto...");
					for (int y = 0; y < agendasEmExecucao.size(); y++) {
						Log.escreveInfo("ServAgenda", ">>> " + (agendaProx.isEh_historico() ? "O historico " : "A agenda ") + " id=" + agendaProx.getIdAgenda() + " esta executando...");
					}
					break;
				}
			}
			if (jaEstaExecutando) {
				continue;
			} else {
				break;
			}
		}
		// Dispatches only when the chosen entry's timestamp is already in the past; a future entry
		// leaves the queue untouched.
		if (listaExec.size() > 0 && !jaEstaExecutando && listaExec.get(index).getDataExecutar().getTime() < System.currentTimeMillis()) {
			DataExecucao dataExec = listaExec.get(index);
			Agenda agenda = dataExec.getAgenda();
			if (agenda.isEh_historico()) {
				Log.escreveInfo("ServAgenda", "Mandando executar o Historico (id:" + agenda.getIdAgenda() + "), do relatorio: " + agenda.getRelatoriosCfg().getNome());
			} else {
				Log.escreveInfo("ServAgenda", "Mandando executar a Agenda (id:" + agenda.getIdAgenda() + "),  do relatorio: " + agenda.getRelatoriosCfg().getNome());
			}
			if (agenda.isEh_historico()) {
				// When the limit is reached the entry stays in the queue and the flag goes false,
				// so it is retried on a later pass after the 30-second sleep.
				if (execMngr.isMaximoHistoricosEmExecucao()) {
					Log.escreveInfo("ServAgenda", "Historico nao vai executar por que chegou ao maximo de historicos permitidos.");
					proximoHistoricoPodeExecutar = false;
					return;
				}
			} else {
				if (execMngr.isMaximoAgendasEmExecucao()) {
					Log.escreveInfo("ServAgenda", "Agenda nao vai executar por que chegou ao maximo de agendas permitidas.");
					proximaAgendaPodeExecutar = false;
					return;
				}
			}
			agenda.setDataParaExecutar(dataExec.getDataExecutar());
			int cont = 0;
			int execucoesRestantes = 0;
			// Counts queue entries whose id compares == to this agenda's id; the dispatched entry
			// shares this Agenda object, so it always counts.
			for (DataExecucao dataExecucao : listaExec) {
				if (dataExecucao.getAgenda().getIdAgenda() == agenda.getIdAgenda()) {
					execucoesRestantes++;
				}
			}
			// Setting the flag makes run skip its sleep and start the next pass immediately.
			if (agenda.isEh_historico()) {
				proximoHistoricoPodeExecutar = true;
			} else {
				proximaAgendaPodeExecutar = true;
			}

			// With a single pending entry for the agenda this is its last period; with two pending
			// dates the first dispatch sends false.
			agenda.setExecutouTodosPeriodos(execucoesRestantes <= 1);
			// Retries executa every 60 seconds and gives up after 15 failed waits, about 15
			// minutes; an exception during the sleep is logged and the retry continues without
			// counting. In either case the entry is then recorded and removed below.
			while (!execMngr.executa(agenda, agendamento)) {
				try {
					Log.escreveInfo("ServAgenda", "Nao conseguiu uma instancia de Servcli com o ServCtrl. Vai tentar executar a agenda id(" + agenda.getIdAgenda() + ") novamente...");
					Thread.sleep(60000);
					cont = cont + 1;
					if (cont != 15) {
						continue;
					}
					Log.escreveInfo("ServAgenda", "Nao conseguiu uma instancia de Servcli com o ServCtrl. Saindo da espera ocupada...");
					break;
				} catch (Exception e) {
					Log.escreveError("ServAgenda", "Erro no gerenciamento: " + e, e);
				}
			}
			// Se a agenda ficou com status PROCESSADO, removo os registros de execucao dela.
			if (agenda.getStatus() == Agenda.STATUS.PROCESSADO) {
				daoExecucao.removeExecucoes(agenda);
			}
			// Keeps the history at 50 entries by dropping the oldest before adding.
			if (listaPeriodosExecutados.size() == 50) {
				listaPeriodosExecutados.remove(0);
			}
			listaPeriodosExecutados.add(dataExec);
			// index still points at the dispatched entry, because listExec has not changed since
			// the scan.
			listaExec.remove(index);
			if (agenda.isEh_historico()) {
				Log.escreveDebug("ServAgenda", "   >>>> Retirando da fila o historico (id:" + agenda.getIdAgenda() + ") que retornou do " + "metodo de execucao");
			} else {
				Log.escreveDebug("ServAgenda", "   >>>> Retirando da fila a agenda (id:" + agenda.getIdAgenda() + ") que retornou do " +
								"metodo de execucao");
			}
		} else {
			// Nothing was dispatched: an empty queue clears the flag chosen by isAgenda, otherwise
			// the flag that matches the type of the entry at index.
			if (listaExec.size() == 0) {
				if (isAgenda) {
					proximaAgendaPodeExecutar = false;
				} else {
					proximoHistoricoPodeExecutar = false;
				}
			} else {
				if (listaExec.get(index).getAgenda().isEh_historico()) {
					proximoHistoricoPodeExecutar = false;
				} else {
					proximaAgendaPodeExecutar = false;
				}

			}
		}
	}

	public void run() {
		// Initial load also fills both split queues through separaAgendasEhHistoricos.
		listaTotalExecucaoAgendasHistorico = getListaExecucao();

		GregorianCalendar dataLogsAcompanhamento = new GregorianCalendar();
		GregorianCalendar dataConferencia = new GregorianCalendar();
		GregorianCalendar dataRef = new GregorianCalendar();
		dataRef.setTime(new Date());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Log.escreveInfo("ServAgenda", "Listagem inicial da Agenda/Historico ");		
		for (DataExecucao execs : listaTotalExecucaoAgendasHistorico) {
			Log.escreveInfo("ServAgenda", "Agenda/Historico id(" + (execs.getAgenda()).getIdAgenda() + ") - nome:" + (execs.getAgenda()).getNome() + " data para executar: [ " + sdf.format(execs.getDataExecutar()) + " ]");
		}
		while (!pararGerenciamento) {
			try {
				// Order per pass: drop executed dates, dispatch one agenda, dispatch one
				// historico, then decide on a reload.
				validaDatas(listaExecucaoAgendas);
				validaDatas(listaExecucaoHistorico);
				executaDatas(listaExecucaoAgendas, true);
				executaDatas(listaExecucaoHistorico, false);

				dataConferencia.setTimeInMillis(System.currentTimeMillis());

				// Recarrega a lista quando o banco mudou ou quando virou o dia
				if (bancoMudou || dataRef.get(Calendar.YEAR) < dataConferencia.get(Calendar.YEAR)
						|| dataRef.get(Calendar.DAY_OF_YEAR) < dataConferencia.get(Calendar.DAY_OF_YEAR)) {
					// The reload also fires on day rollover, for example day-of-year 120 against
					// 121, or a later year; dataRef is reset afterwards so it fires once per day.
					bancoMudou = false;
					listaTotalExecucaoAgendasHistorico.clear();
					listaTotalExecucaoAgendasHistorico = getListaExecucao();
					dataRef.setTime(new Date());
				}

				// Throttles the queue dump to at most once a minute by pushing
				// dataLogsAcompanhamento 60 seconds ahead.
				if (dataLogsAcompanhamento.getTimeInMillis() < dataConferencia.getTimeInMillis()) {
					dataLogsAcompanhamento.setTimeInMillis(System.currentTimeMillis() + 1000 * 60); // 60 segundos a mais
					Log.escreveDebug("ServAgenda", "Agendas na Fila pra executar.");
					for (DataExecucao execs : listaExecucaoAgendas) {
						Log.escreveInfo("ServAgenda", "Agenda id(" + (execs.getAgenda()).getIdAgenda() + ") - nome:" + (execs.getAgenda()).getNome() + " data para executar: [ " + sdf.format(execs.getDataExecutar()) + " ]");
					}
					for (DataExecucao execs : listaExecucaoHistorico) {
						Log.escreveInfo("ServAgenda", "Historico id(" + (execs.getAgenda()).getIdAgenda() + ") - nome:" + (execs.getAgenda()).getNome() + " data para executar: [ " + sdf.format(execs.getDataExecutar()) + " ]");
					}
				}

				try {
					// Refreshing the deadline each pass lets isThreadWaitingToLong report a loop
					// that has stopped cycling for 30 minutes.
					tempoEsperaMaximaWait = System.currentTimeMillis() + _30MINUTOS_;
					Log.escreveInfo("ServAgenda", " -------------> Gerenciamento monitorando ... <-------------");
					// Sleeps 30 seconds only when neither queue dispatched; otherwise the loop
					// runs again at once to drain due entries.
					if (!proximaAgendaPodeExecutar && !proximoHistoricoPodeExecutar) {
						Thread.sleep(1000 * 30);
					}
				} catch (Exception e) {
					Log.escreveError("ServAgenda", "Erro no gerenciamento: " + e, e);
				}
			} catch (Throwable e) {
				Log.escreveError("ServAgenda", "Erro no gerenciamento: " + e, e);
			}
		}
		// Set only after the loop sees pararGerenciamento, so isFinalizado turns true once run has
		// finished its last pass.
		finalizouGerenciamento = true;
	}

	/**
	 * Pairs one execution timestamp with its Agenda; several instances may share the same Agenda,
	 * one per pending date.
	 */
	class DataExecucao {
		private Timestamp dataExecutar;
		Agenda agenda;

		public DataExecucao() {
		}

		public DataExecucao(Timestamp dataEx, Agenda ag) {
			this.dataExecutar = dataEx;
			this.agenda = ag;
		}

		public Timestamp getDataExecutar() {
			return dataExecutar;
		}

		public void setDataExecutar(Timestamp dataExecutar) {
			this.dataExecutar = dataExecutar;
		}

		public Agenda getAgenda() {
			return agenda;
		}

		public void setAgenda(Agenda agenda) {
			this.agenda = agenda;
		}
	}

}
