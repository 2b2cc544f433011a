/*
 * Declares the Java RMI contract for managing agenda entries. It covers lookups by id, status,
 * history flags or report and profile ids; insert, update, delete and cancellation; and process
 * probes for PID, start time and memory. Because it extends Remote, every method declares
 * RemoteException. Non-remote Agenda arguments and results are serialized across the call, so
 * callers work on copies.
 */
package agenda.facade;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.STATUS;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface IManutencaoAgenda extends Remote {
	/**
	 * As an interface field this is implicitly public static final, so implementations and clients
	 * can share this one string as the service's RMI name.
	 */
	public static final String nomeRMI = "ManutencaoAgenda";

	Agenda buscar(int idAgenda) throws RemoteException;

	List<Agenda> buscar(Agenda.STATUS status)
			throws RemoteException;

	List<Agenda> buscar(boolean historico, boolean distinct)
			throws RemoteException;

	List<Agenda> buscar(boolean historico) throws RemoteException;

	ArrayList<Agenda> buscarAgendasStandBy(int idPerfilCdrview)
			throws RemoteException;

	/**
	 * These parameters are typed ArrayList rather than List, so a caller holding another List
	 * implementation must copy it into an ArrayList first.
	 */
	List<Agenda> buscarTudo(ArrayList<STATUS> listaStatus, boolean buscaTudo, boolean isHistorico)throws RemoteException;
	
	List<Agenda> buscar(ArrayList<STATUS> listaStatus, int idPerfil, boolean isHistorico)
					throws RemoteException;

	List<String> buscarAgendasProcessadas(int idRelatorio, int idTipoRelatorio, int idPerfil)
			throws RemoteException;
	
	boolean excluiAgendasProcessadas(String nomeArquivoAgenda)
			throws RemoteException;
	
	Date buscarUltimaAgendaProcessada(int idRelatorio, int idTipoRelatorio, int idPerfil)
			throws RemoteException;
	
	Agenda inserir(Agenda agenda) throws RemoteException;

	boolean atualizar(Agenda agenda) throws RemoteException;

	boolean atualizar(int idAgenda, STATUS status)
			throws RemoteException;

	boolean deletar(int idAgenda) throws RemoteException;

	boolean cancelarAgenda(int idRelatorio) throws RemoteException;

	boolean cancelarAgenda(int idRelatorio, int idTipoRelatorio, int idPerfil)
			throws RemoteException;

	List<Agenda> getAgendasEmAndamento()
			throws RemoteException;

	List<Agenda> getAgendasEmExecucao()
			throws RemoteException;

	boolean cancelarExecucaoRelatorio(Agenda agenda)
			throws RemoteException;

	boolean cancelarExecucaoRelatorio(int idAgenda) throws RemoteException;

	boolean verificaAgendaParouExecutar(int idAgenda)
			throws RemoteException;

	/**
	 * A call that reaches the server returns a value, while an unreachable server surfaces as
	 * RemoteException.
	 */
	boolean ping() throws RemoteException;

	int getPID() throws RemoteException;

	Date getHorarioDeInicio() throws RemoteException;

	long getMemoriaEmUso() throws RemoteException;
}
