/*
 * Remote facade over schedule (Agenda) records: reads go straight to DAOAgendaJDBC, and writes
 * persist through the DAO and then call Gerenciamento.ouveMudancaNoBD() to signal the change.
 * Cancelling removes the scheduler entry through Agendamento, and cancelling a running execution
 * also goes through ExecucaoManager. Process facts such as start time, memory and PID come from
 * InfoProcessServAGN. All collaborators are set only by the four-argument constructor, so every
 * method except ping needs an instance built that way.
 */
package agenda.facade.rmi;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.STATUS;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.control.Agendamento;
import agenda.control.ExecucaoManager;
import agenda.control.Gerenciamento;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAORelatorioCfgJDBC;
import agenda.facade.IManutencaoAgenda;
import agenda.util.InfoProcessServAGN;
import agenda.util.Log;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManutencaoAgenda implements IManutencaoAgenda {

	private DAOAgendaJDBC daoAgenda = null;
	private DAORelatorioCfgJDBC daoRelatorioCfg = null;
	private Agendamento agendamento = null;
	private Gerenciamento gerenciamento = null;
	private ExecucaoManager execucaoManager = null;
	private InfoProcessServAGN informacaoServAgn;

	private static final long serialVersionUID = 1L;

	public ManutencaoAgenda() throws RemoteException{
	}
	
	public ManutencaoAgenda(DAOAgendaJDBC agendaDao,
			DAORelatorioCfgJDBC relatorioCfgDao, Gerenciamento gerenciamento,
			InfoProcessServAGN informacao) throws RemoteException{
		this.daoAgenda = agendaDao;
		this.daoRelatorioCfg = relatorioCfgDao;
		this.gerenciamento = gerenciamento;
		// Agendamento and ExecucaoManager are taken from gerenciamento rather than passed in, so
		// gerenciamento must be non-null and this facade shares its instances.
		this.agendamento = gerenciamento.getAgendamento();
		execucaoManager = gerenciamento.getExecucaoManager();
		informacaoServAgn = informacao;
	}

	public Agenda buscar(int idAgenda) throws RemoteException {
		return this.daoAgenda.buscar(idAgenda);
	}
	
	public ArrayList<Agenda> buscarTudo(ArrayList<STATUS> listaStatus, boolean buscaTudo, boolean isHistorico)
			throws RemoteException {
		return this.daoAgenda.buscarTudo(listaStatus, buscaTudo, isHistorico);
	}
	
	public ArrayList<Agenda> buscar(ArrayList<STATUS> listaStatus, int idPerfil, boolean isHistorico)
					throws RemoteException {
		return this.daoAgenda.buscar(listaStatus, idPerfil, isHistorico);
	}
	
	public ArrayList<Agenda> buscarAgendasStandBy(int idPerfilCdrview) throws RemoteException {
		return this.daoAgenda.buscarAgendasStandBy(idPerfilCdrview);
	}

	/**
	 * Stamps executadoEm with the current time only when the caller left it null, inserts, then
	 * signals the change; it returns the Agenda the DAO gives back.
	 */
	public Agenda inserir(Agenda agenda) throws RemoteException {
		if(agenda.getExecutadoEm() == null)
			agenda.setExecutadoEm(new Timestamp(System.currentTimeMillis()));
		Agenda ag = this.daoAgenda.inserir(agenda);
		Gerenciamento.ouveMudancaNoBD();
		return ag;
	}
	
	/**
	 * Ajusta as datas de execucao conforme o novo status da agenda.
	 * @param agenda
	 */
	private void configuraMudancaStatusAgenda(Agenda agenda) {
		// ESPERA restarts the dates: executadoEm becomes now and ultimaExec is cleared. CANCELADO
		// clears both dates. Any other status leaves the dates untouched.
		if(agenda.getStatus() == STATUS.ESPERA){
			agenda.setExecutadoEm(new Timestamp(System.currentTimeMillis()));
			agenda.setUltimaExec(null);
		}else if(agenda.getStatus() == STATUS.CANCELADO){
			agenda.setExecutadoEm(null);
			agenda.setUltimaExec(null);
		}
	}

	public boolean atualizar(Agenda agenda) throws RemoteException {
		// The date rule runs before persisting, so an agenda set to ESPERA is always saved with a
		// fresh executadoEm.
		configuraMudancaStatusAgenda(agenda);
		boolean ret = this.daoAgenda.atualizar(agenda);
		Gerenciamento.ouveMudancaNoBD();
		return ret;
	}

	/**
	 * Returns false when no agenda has that id. Otherwise it goes through atualizar(Agenda), so
	 * the date rule and the change signal both apply.
	 */
	public boolean atualizar(int idAgenda, Agenda.STATUS status)
			throws RemoteException {
		Agenda agenda = this.buscar(idAgenda);
		if (agenda != null) {
			agenda.setStatus(status);
			return this.atualizar(agenda);
		}
		return false;
	}

	public boolean deletar(int idAgenda) throws RemoteException {
		// Apenas remove o agendamento; o registro no banco e mantido
		this.agendamento.removeSchedulerDeAgendaDeletada(idAgenda);
		// Returns true without checking whether a scheduler entry existed for the id.
		return true;
	}
	
	@Deprecated
	@Override
	public boolean cancelarAgenda(int idRelatorio) throws RemoteException {
		// Unlike the three-argument overload, this version does not attach the RelatoriosCfg to
		// the agenda and does not signal the change after updating.
		RelatoriosCfg rel = this.daoRelatorioCfg.buscar(idRelatorio);
		this.agendamento.removeSchedulerDeAgendaDeletada(rel.getAgenda()
				.getIdAgenda());
		rel.getAgenda().setStatus(STATUS.CANCELADO);
		return this.daoAgenda.atualizar(rel.getAgenda());
	}
	
	@Override
	public boolean cancelarAgenda(int idRelatorio, int idTipoRelatorio, int idPerfil)
			throws RemoteException {
		RelatoriosCfg rel = this.daoRelatorioCfg.buscar(idRelatorio, idTipoRelatorio, idPerfil);
		// The scheduler entry is removed before the CANCELADO status is written. The update goes
		// straight to the DAO, so configuraMudancaStatusAgenda is not applied and the execution
		// dates are kept as loaded.
		this.agendamento.removeSchedulerDeAgendaDeletada(rel.getAgenda().getIdAgenda());
		// Links the loaded configuration back onto its agenda before the update, so the DAO
		// receives the agenda together with its RelatoriosCfg.
		rel.getAgenda().setRelatoriosCfg(rel);
		rel.getAgenda().setStatus(STATUS.CANCELADO);
		boolean retorno = this.daoAgenda.atualizar(rel.getAgenda());
		
		Gerenciamento.ouveMudancaNoBD();
		return retorno;
	}

	public ArrayList<Agenda> getAgendasEmAndamento() throws RemoteException {
		return this.gerenciamento.getAgendasEmAndamento();
	}

	public ArrayList<Agenda> getAgendasEmExecucao() throws RemoteException {
		return this.gerenciamento.getExecucaoManager().getAgendasEmExecucao();
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public ArrayList<Agenda> buscar(STATUS status) throws RemoteException {
		// The single status is passed as all three arguments of the deprecated DAO overload.
		return this.daoAgenda.buscar(status, status, status);
	}

	@Override
	public ArrayList<Agenda> buscar(boolean historico, boolean distinct)
			throws RemoteException {
		return this.daoAgenda.buscar(historico, distinct);
	}

	@Override
	public List<Agenda> buscar(boolean historico) throws RemoteException {
		return this.daoAgenda.buscar(historico);
	}
	
	/**
	 * Cancela a execucao de um relatorio que esta sendo executado.
	 */
	@Override
	public boolean cancelarExecucaoRelatorio(Agenda agenda) throws RemoteException {
		Log.escreveInfo("ServAgenda","A agenda está  de id = " + agenda.getIdAgenda().intValue()+"deve ser cancelada, pois foi solicitado o cancelamento da execucao do relatorio pelo CLIENTE JAVA");
		// The running execution is stopped first and the scheduler entry is dropped after. No
		// database write or change signal happens here, and the result is always true.
		this.execucaoManager.cancelaExecucaoAgenda(agenda);
		this.agendamento.removeSchedulerDeAgendaDeletada(agenda.getIdAgenda());
		return true;
	}

	/**
	 * Cancela a execucao de um relatorio que esta sendo executado.
	 */
	@Override
	public boolean cancelarExecucaoRelatorio(int idAgenda) throws RemoteException {
		Log.escreveInfo("ServAgenda","A agenda está  de id " + idAgenda+"deve ser cancelada, pois foi solicitado o cancelamento da execucao do relatorio pelo CLIENTE JAVA");
		// Same order as the Agenda overload, but the execution is found by id.
		this.execucaoManager.cancelaExecucaoAgenda(idAgenda);
		this.agendamento.removeSchedulerDeAgendaDeletada(idAgenda);
		return true;
	}
	
	@Override
	public boolean verificaAgendaParouExecutar(int idAgenda) throws RemoteException {
		// The answer comes entirely from ExecucaoManager's in-memory tracking, not from the
		// database.
		return execucaoManager.agendaParou(idAgenda);
	}

	@Override
	public boolean ping() throws RemoteException {
		// Always true, so a caller learns reachability from whether the remote call succeeds or
		// throws RemoteException.
		return true;
	}

	@Override
	public Date getHorarioDeInicio() throws RemoteException {
		// Start time, memory and PID are read from the InfoProcessServAGN passed at construction.
		return informacaoServAgn.getDataInicioProcesso();
	}
	@Override
	public long getMemoriaEmUso() throws RemoteException {
		return informacaoServAgn.getMemoria();
	}
	@Override
	public int getPID() throws RemoteException {
		return informacaoServAgn.getPid();
	}
	
	@Override
	public List<String> buscarAgendasProcessadas(int idRelatorio,
			int idTipoRelatorio, int idPerfil) throws RemoteException {
		// The processed-agenda queries and their deletion go straight to the DAO with no change
		// signal.
		return this.daoAgenda.buscarAgendasProcessadas(idRelatorio, idTipoRelatorio, idPerfil);
	}
	
	@Override
	public boolean excluiAgendasProcessadas(String nomeArquivoAgenda)
			throws RemoteException {
		return this.daoAgenda.excluiAgendasProcessadas(nomeArquivoAgenda);
	}
	
	@Override
	public Date buscarUltimaAgendaProcessada(int idRelatorio,
			int idTipoRelatorio, int idPerfil) throws RemoteException {
		return this.daoAgenda.buscarUltimaAgendaProcessada(idRelatorio, idTipoRelatorio, idPerfil);
	}
}
