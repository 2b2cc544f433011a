/*
 * Declares the RMI contract for reading, saving and deleting report configurations keyed by
 * report, report type and profile ids; extending Remote makes each method throw RemoteException.
 */
package agenda.facade;

import agenda.beans.dominio.RelatoriosCfg;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface IManutencaoRelatorio extends Remote {
	/**
	 * This name is implicitly static final and differs from the agenda service's name, so both
	 * services can be registered separately.
	 */
	public static final String nomeRMI = "ManutencaoRelatorio";
	

	RelatoriosCfg buscar(int idRelatorio, int idTipoRelatorio, int idPerfil) throws RemoteException;
	
	RelatoriosCfg buscar(int idRelatorio, int idTipoRelatorio, int idPerfil, String nomeRelatorio) throws RemoteException;

	public List<RelatoriosCfg> buscarTudo() throws RemoteException;
	
	public boolean salvarOuAtualizar(RelatoriosCfg relatorio) throws RemoteException;

	public boolean deletar(int idRelatorio, int idTipoRelatorio, int idPerfil) throws RemoteException;

	public boolean ping() throws RemoteException;


}
