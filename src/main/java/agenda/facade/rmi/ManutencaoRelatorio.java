package agenda.facade.rmi;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.dao.DAOPerfilJDBC;
import agenda.dao.DAORelatorioCfgJDBC;
import agenda.dao.DAOTipoRelatorioJDBC;
import agenda.facade.IManutencaoRelatorio;
import agenda.util.Log;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Fachada RMI dos relatorios configurados (Relatorios_cfg) do host corrente.
 * O id de perfil recebido do cliente e o id do perfil no CDRview (id_perfilcdrview),
 * como nos DAOs.
 */
public class ManutencaoRelatorio implements IManutencaoRelatorio {

	private DAORelatorioCfgJDBC daoRelatorioCfg = null;
	private DAOPerfilJDBC daoPerfil = null;
	private DAOTipoRelatorioJDBC daoTipoRelatorio = null;
	private ManutencaoAgenda manutencaoAgenda = null;

	public ManutencaoRelatorio(DAORelatorioCfgJDBC relatorioCfgDao, DAOPerfilJDBC perfilDao,
			DAOTipoRelatorioJDBC tipoRelatorioDao, ManutencaoAgenda manutencaoAgenda) throws RemoteException {
		this.daoRelatorioCfg = relatorioCfgDao;
		this.daoPerfil = perfilDao;
		this.daoTipoRelatorio = tipoRelatorioDao;
		this.manutencaoAgenda = manutencaoAgenda;
	}

	public RelatoriosCfg buscar(int idRelatorio, int idTipoRelatorio, int idPerfil) throws RemoteException {
		return this.daoRelatorioCfg.buscar(idRelatorio, idTipoRelatorio, idPerfil);
	}

	/**
	 * Busca o relatorio pela chave composta e o devolve somente se o nome tambem confere.
	 * O ServCli pode reaproveitar o id de um relatorio excluido para outro relatorio; o
	 * cliente, que conhece o relatorio pelo nome, nao deve receber a configuracao de outro.
	 */
	public RelatoriosCfg buscar(int idRelatorio, int idTipoRelatorio, int idPerfil, String nomeRelatorio) throws RemoteException {
		RelatoriosCfg rel = this.daoRelatorioCfg.buscar(idRelatorio, idTipoRelatorio, idPerfil);
		// A missing key and a different name both return null. Only the log tells them apart.
		if (rel != null && !rel.getNome().equals(nomeRelatorio)) {
			Log.escreveInfo("ServAgenda", "Relatorio (id:" + idRelatorio + ") tem outro nome: " + rel.getNome());
			return null;
		}
		return rel;
	}

	public List<RelatoriosCfg> buscarTudo() throws RemoteException {
		return this.daoRelatorioCfg.buscarTudo();
	}

	/**
	 * Grava o perfil e o tipo do relatorio, insere a agenda ainda nao gravada e salva o relatorio.
	 */
	public boolean salvarOuAtualizar(RelatoriosCfg relatorio) throws RemoteException {
		Perfil perfil = relatorio.getPerfil();
		// The DAOs key a perfil by its CDRview id, so a perfil without one takes its own idPerfil.
		if (perfil.getIdPerfilCDRview() == null) {
			perfil.setIdPerfilCDRview(perfil.getIdPerfil());
		}
		// Perfil, then tipo, then agenda, then report. A false from a later step returns without
		// undoing the saves already made.
		if (!this.daoPerfil.salvarOuAtualizar(perfil)) {
			return false;
		}
		TipoRelatorio tipo = relatorio.getTipoRelatorio();
		// The tipo is saved under the report's id, so that id must already be set on the report.
		tipo.setIdRelatorio(relatorio.getIdRelatorioCfg());
		if (!this.daoTipoRelatorio.salvarOuAtualizar(tipo)) {
			return false;
		}
		Agenda agenda = relatorio.getAgenda();
		// Only an agenda without an id is inserted; one that already has an id is not updated
		// here. The back-reference is set first so the insert sees its report.
		if (agenda != null && agenda.getIdAgenda() == null) {
			agenda.setRelatoriosCfg(relatorio);
			agenda = this.manutencaoAgenda.inserir(agenda);
			if (agenda == null) {
				return false;
			}
		}
		return this.daoRelatorioCfg.salvarOuAtualizar(relatorio);
	}

	/**
	 * Exclui o relatorio e retira do agendamento a sua agenda.
	 */
	public boolean deletar(int idRelatorio, int idTipoRelatorio, int idPerfil) throws RemoteException {
		RelatoriosCfg rel = this.daoRelatorioCfg.buscar(idRelatorio, idTipoRelatorio, idPerfil);
		if (rel == null) {
			return false;
		}
		// The agenda is removed before the report, and the result of that removal is ignored. The
		// return value reflects only the report deletion.
		if (rel.getAgenda() != null) {
			this.manutencaoAgenda.deletar(rel.getAgenda().getIdAgenda());
		}
		return this.daoRelatorioCfg.deletar(idRelatorio, idTipoRelatorio, idPerfil);
	}

	/**
	 * The return is always true. A client learns that the server is unreachable through the
	 * RemoteException.
	 */
	public boolean ping() throws RemoteException {
		return true;
	}
}
