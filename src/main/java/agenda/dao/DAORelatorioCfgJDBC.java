/*
 * Reads and writes report-configuration rows of the Relatorios_cfg table over JDBC, joining host,
 * Perfil, Tipo_Relatorio and Agenda so each lookup returns a RelatoriosCfg with its Perfil, Host,
 * TipoRelatorio and Agenda filled in; the deprecated single-id lookup goes through Hibernate
 * instead. Most operations first resolve a Host by IP through buscarHost, usually with the IP from
 * ConfigXml. They then resolve a Perfil through the lazily created DAOPerfilJDBC for that host,
 * and the SQL uses that Perfil's id. Errors raised in the SQL steps are logged rather than
 * propagated: lookups return what they had built so far, the list lookup returns null, and writes
 * return false. Within this class, getNewId (MAX plus one) is called only from salvarOuAtualizar,
 * inside its class-level lock.
 */
package agenda.dao;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Host;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoBanco;
import agenda.hibernate.HibernateUtil;
import agenda.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * <p><b>Classe que implementa o padr&atilde;o DAO para a entidade <code>Relatorios_cfg</code>.</b></p>
 * <p>Os registros da tabela Relatorios_cfg s&atilde;o identificados por tr&ecirc;s atributos: 
 * <code>Relatorios_cfg.id_relatorio_cfg</code>, <code>Relatorios_cfg.id_tipo_relatorio</code> e
 * <code>Relatorios_cfg.id_perfil</code>.</p>
 * */
public class DAORelatorioCfgJDBC {
	/**
	 * Shared by every method of this instance; each method creates it on first use, so no
	 * constructor setup is needed.
	 */
	private DAOPerfilJDBC daoPerfil = null;
	
	/**
	 * Busca o relat&oacute;rio pela chave composta, usando o perfil do host atual
	 * (identificado pelo IP da configura&ccedil;&atilde;o).
	 * */
	public RelatoriosCfg buscar(int idRelatorioCfg, int idTipoRelatorio, int idPerfil) {
		Log.escreveDebug("ServAgenda", "Relatorio buscar(0) - Buscando registro no banco");
		RelatoriosCfg relatorioCfg = null;
		Connection con = null;
		if(daoPerfil == null) daoPerfil = new DAOPerfilJDBC();
		String ip = ConfigXml.getInstance().getIp();
		// Host and Perfil are resolved before the try block, so an exception thrown by
		// daoPerfil.buscar is not caught by this method.
		Host h = this.buscarHost(ip);
		Perfil p = null;
		p = daoPerfil.buscar(idPerfil, h);
		PreparedStatement pst = null;
		try {
			
			con = ConexaoBanco.getConnection();
			// The host row is matched only by h.ip = ?, not through r.id_host, so each host row
			// with that IP adds one more result row for the same report; the three key columns in
			// WHERE select the report itself.
			String sql = " SELECT "
				+" "+" r.nome, " 
				+" h.id_host, h.nome, h.ip, "
				+" t.nome, "
				+" p.nome, p.id_perfilcdrview, p.permissao, "
				+" r.id_agenda, a.nome, "
				+" a.periodicidade, a.status, a.progresso, a.infinito, a.inicio, a.termino, "
				+" a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade "
				+" "+" FROM "
				+" "+" Relatorios_cfg "+" r INNER JOIN"
				+" "+" host "+" h ON h.ip = ? INNER JOIN"
				+" "+" Perfil "+" p ON p.id_perfil = r.id_perfil INNER JOIN"
				+" "+" Tipo_Relatorio "+" t ON t.id_tipo_relatorio = r.id_tipo_relatorio "
				+" INNER JOIN "+" Agenda "+" a ON a.id_agenda = r.id_agenda "
				+" WHERE r.id_relatorio_cfg = ? AND r.id_perfil = ? AND r.id_tipo_relatorio = ?";
			pst = con.prepareStatement(sql);
			// Placeholders are numbered in text order, and the IP comes first because its
			// placeholder sits in the JOIN before the WHERE clause.
			pst.setString(1, ip);
			pst.setInt(2, idRelatorioCfg);
			// The profile id bound here is the one on the Perfil returned by daoPerfil.buscar, not
			// the idPerfil argument; if that lookup returned null, the resulting
			// NullPointerException is caught below and the method returns null.
			pst.setInt(3, p.getIdPerfil().intValue());
			pst.setInt(4, idTipoRelatorio);
			
			pst.execute();
			ResultSet rs = pst.getResultSet();
			
			// Each row overwrites relatorioCfg, so when several rows match, the last one wins;
			// with no rows the result stays null.
			while(rs.next()) {
				relatorioCfg = new RelatoriosCfg(idRelatorioCfg, idTipoRelatorio, p.getIdPerfil().intValue(), rs.getString("r.nome"));
				
//				Objeto Perfil reescrito a partir desse ponto				
				p = new Perfil(p.getIdPerfil(), rs.getString("p.nome"), new Integer(rs.getInt("p.id_perfilcdrview")), new Integer(rs.getInt("p.permissao")));
//				Objeto Host reescrito a partir desse ponto
				h = new Host(rs.getInt("h.id_host"), rs.getString("h.nome"), ip );
				
				// The type id comes from the argument; only the type's name is read from the row.
				TipoRelatorio tR = new TipoRelatorio(Integer.valueOf(idTipoRelatorio), rs.getString("t.nome"));
					
				relatorioCfg.setPerfil(p);
				relatorioCfg.setHost(h);
				relatorioCfg.setTipoRelatorio(tR);
				// Gerar Objeto Agenda abaixo
				Agenda agenda = new Agenda(
						Integer.valueOf(rs.getInt("r.id_agenda")), rs.getString("a.nome"), rs.getString("a.periodicidade"), rs.getString("a.status"), 
						rs.getFloat("a.progresso"), rs.getShort("a.infinito"), rs.getTimestamp("a.inicio"), rs.getTimestamp("a.termino"), 
						rs.getInt("a.latencia"), rs.getInt("a.periodo"));
				agenda.setHoraInicio(rs.getTimestamp("a.horaInicio"));
				agenda.setHoraTermino(rs.getTimestamp("a.horaTermino"));
				agenda.setDiasDaSemana(rs.getString("a.dias_da_semana"));
				agenda.setDiasDoMes(rs.getString("a.dias_do_mes"));
				agenda.setSemanasDeOcorrencia(rs.getString("a.semanas_de_ocorrencia"));
				agenda.setExecutadoEm(rs.getTimestamp("a.executado_em"));
				agenda.setUltimaExec(rs.getTimestamp("a.ultima_exec"));
				agenda.setEh_historico(rs.getBoolean("a.eh_historico"));
				agenda.setReprocessarUltimasHoras(rs.getInt("a.reprocessarUltimasHoras"));
				agenda.setExportacao(rs.getShort("a.exportacao"));
				agenda.setUsuario(rs.getString("a.usuario"));
				agenda.setPrivacidade(rs.getInt("a.privacidade"));
				relatorioCfg.setAgenda(agenda); 
			}
			String nomeRel = null; String nomePerfil = null; String nomeAgenda = null; 
			// The summary is logged only when a row was found, which avoids dereferencing a null
			// result.
			if(relatorioCfg != null) {
				nomeRel = relatorioCfg.getNome();
				nomePerfil = relatorioCfg.getPerfil().getNome();
				nomeAgenda = relatorioCfg.getAgenda().getNome();
				
				Log.escreveDebug("ServAgenda", "\nResgatado Relatorio ----"+
								"\n"+
								"\n"+"-------------------------------------"+
								"\n"+"-\tNome Perfil: "+ nomePerfil +
								"\n"+"-\tNome Relatorio: "+nomeRel+
								"\n"+"-\tNome Agenda: "+nomeAgenda+
								"\n"+"-\tId Relatorio: "+ relatorioCfg.getIdRelatorioCfg().intValue() +
								"\n"+"-\tHost: "+ relatorioCfg.getHost().getIp() +
								"\n"+"-------------------------------------"+
								"\n"
						);
			}
			
			pst.close();
			if(rs != null) rs.close();
			return relatorioCfg;
		} catch (Exception e) {
			// If the failure happens after relatorioCfg was assigned, for example while mapping a
			// later column, the return below hands back that partly filled object instead of null.
			Log.escreveError("ServAgenda", "Erro ao buscar relatorio no banco: "+e.getMessage(), e);
			Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
		}
		return relatorioCfg;
	}
	
	/**
	 * Busca o relat&oacute;rio pela chave composta, usando o perfil do host com o IP informado.
	 * */
	public RelatoriosCfg buscar(int idRelatorioCfg, int idTipoRelatorio, int idPerfil, String ip) {
		Log.escreveDebug("ServAgenda", "Relatorio buscar(0) - Buscando registro no banco");
		RelatoriosCfg relatorioCfg = null;
		Connection con = null;
		if(daoPerfil == null) daoPerfil = new DAOPerfilJDBC();
		// Same steps as the overload above, except the host and the JOIN use the IP passed in
		// rather than the one from ConfigXml.
		Host h = this.buscarHost(ip);
		Perfil p = null;
		p = daoPerfil.buscar(idPerfil, h);
		PreparedStatement pst = null;
		try {
			
			con = ConexaoBanco.getConnection();
			String sql = " SELECT "
				+" "+" r.nome, " 
				+" h.id_host, h.nome, h.ip, "
				+" t.nome, "
				+" p.nome, p.id_perfilcdrview, p.permissao, "
				+" r.id_agenda, a.nome, "
				+" a.periodicidade, a.status, a.progresso, a.infinito, a.inicio, a.termino, "
				+" a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade "
				+" "+" FROM "
				+" "+" Relatorios_cfg "+" r INNER JOIN"
				+" "+" host "+" h ON h.ip = ? "
				+" INNER JOIN "+" Perfil "+" p ON p.id_perfil = r.id_perfil INNER JOIN"
				+" "+" Tipo_Relatorio "+" t ON t.id_tipo_relatorio = r.id_tipo_relatorio "
				+" INNER JOIN "+" Agenda "+" a ON a.id_agenda = r.id_agenda "
				+" WHERE r.id_relatorio_cfg = ? AND r.id_perfil = ? AND r.id_tipo_relatorio = ? ";
			pst = con.prepareStatement(sql);
			pst.setString(1, ip);
			pst.setInt(2, idRelatorioCfg);
			// As in the other overload, a null Perfil from daoPerfil.buscar fails here, is caught,
			// and yields a null result.
			pst.setInt(3, p.getIdPerfil().intValue());
			pst.setInt(4, idTipoRelatorio);
			
			pst.execute();
			ResultSet rs = pst.getResultSet();
			
			// With several matching host rows for the IP, the last row's data is kept.
			while(rs.next()) {
				relatorioCfg = new RelatoriosCfg(idRelatorioCfg, idTipoRelatorio, p.getIdPerfil().intValue(), rs.getString("r.nome"));
				
//				Objeto Perfil reescrito a partir desse ponto				
				p = new Perfil(	Integer.valueOf(p.getIdPerfil().intValue()), 
							rs.getString("p.nome"), 
							new Integer(rs.getInt("p.id_perfilcdrview")), 
							new Integer(rs.getInt("p.permissao")));
//				Objeto Host reescrito a partir desse ponto
				h = new Host(rs.getInt("h.id_host"), rs.getString("h.nome"), ip );
				
				TipoRelatorio tR = new TipoRelatorio(Integer.valueOf(idTipoRelatorio), rs.getString("t.nome"));
					
				relatorioCfg.setPerfil(p);
				relatorioCfg.setHost(h);
				relatorioCfg.setTipoRelatorio(tR);
				// Gerar Objeto Agenda abaixo
				Agenda agenda = new Agenda(
						Integer.valueOf(rs.getInt("r.id_agenda")), rs.getString("a.nome"), rs.getString("a.periodicidade"), rs.getString("a.status"), 
						rs.getFloat("a.progresso"), rs.getShort("a.infinito"), rs.getTimestamp("a.inicio"), rs.getTimestamp("a.termino"), 
						rs.getInt("a.latencia"), rs.getInt("a.periodo"));
				agenda.setHoraInicio(rs.getTimestamp("a.horaInicio"));
				agenda.setHoraTermino(rs.getTimestamp("a.horaTermino"));
				agenda.setDiasDaSemana(rs.getString("a.dias_da_semana"));
				agenda.setDiasDoMes(rs.getString("a.dias_do_mes"));
				agenda.setSemanasDeOcorrencia(rs.getString("a.semanas_de_ocorrencia"));
				agenda.setExecutadoEm(rs.getTimestamp("a.executado_em"));
				agenda.setUltimaExec(rs.getTimestamp("a.ultima_exec"));
				agenda.setEh_historico(rs.getBoolean("a.eh_historico"));
				agenda.setReprocessarUltimasHoras(rs.getInt("a.reprocessarUltimasHoras"));
				agenda.setExportacao(rs.getShort("a.exportacao"));
				agenda.setUsuario(rs.getString("a.usuario"));
				agenda.setPrivacidade(rs.getInt("a.privacidade"));
				relatorioCfg.setAgenda(agenda); 
			}
			String nomeRel = null; String nomePerfil = null; String nomeAgenda = null; 
			if(relatorioCfg != null) {
				nomeRel = relatorioCfg.getNome();
				nomePerfil = relatorioCfg.getPerfil().getNome();
				nomeAgenda = relatorioCfg.getAgenda().getNome();
				
				Log.escreveDebug("ServAgenda", "\nResgatado Relatorio ----"+
								"\n"+
								"\n"+"-------------------------------------"+
								"\n"+"-\tNome Perfil: "+ nomePerfil +
								"\n"+"-\tNome Relatorio: "+nomeRel+
								"\n"+"-\tNome Agenda: "+nomeAgenda+
								"\n"+"-\tId Relatorio: "+ relatorioCfg.getIdRelatorioCfg().intValue() +
								"\n"+"-\tHost: "+ relatorioCfg.getHost().getIp() +
								"\n"+"-------------------------------------"+
								"\n"
						);
			}
			
			pst.close();
			if(rs != null) rs.close();
			return relatorioCfg;
		} catch (Exception e) {
			// As above, an exception after the object was created returns the partly built object.
			Log.escreveError("ServAgenda", "Erro ao buscar relatorio no banco: "+e.getMessage(), e);
			Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
		}
		return relatorioCfg;
	}
	
	/** Busca o relat&oacute;rio pelo id via Hibernate.
	 * @deprecated consulta direta &agrave; tabela Relatorios_cfg
	 * */
	@Deprecated
	public RelatoriosCfg buscar(int idRelatorioCfg) {
		Log.escreveDebug("ServAgenda", "Relatorio deprecated - Buscando registro no banco");
		RelatoriosCfg relatorioCfg = null;
		Session session = null;
		try {
			session = HibernateUtil.getSession();
			
			// HQL over the mapped entity RelatoriosCfg and its property idRelatorioCfg, with one
			// positional parameter at index 0.
			String sql =" FROM "+
						" "+" RelatoriosCfg relatorioCfg " +
						" "+" WHERE "+
						" "+" relatorioCfg.idRelatorioCfg = ? ";
			Query query = session.createQuery(sql);
			query.setInteger(0,idRelatorioCfg);
			
			// uniqueResult gives null when no row matches; more than one match throws, which the
			// catch turns into a null result.
			relatorioCfg = (RelatoriosCfg) query.uniqueResult();
			session.flush();
		} catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e, e);
			// Any partial result is discarded, so callers see only null on failure.
			relatorioCfg = null;
		}
		return relatorioCfg;
	}
	
    /**
     * Retorna todos os relatórios do host atual. Se não houver nada cadastrado, retorna um ArrayList vazio;
     * em caso de erro, retorna null.
     * @return <code>ArrayList<RelatoriosCfg></code>
     * */
	public ArrayList<RelatoriosCfg> buscarTudo() {
    	Log.escreveDebug("ServAgenda", "Relatorio buscartudo(0) - Buscando todos os registros do banco do host");
		RelatoriosCfg relatorioCfg = null;
		Connection con = null;
		PreparedStatement pst = null;
		if(daoPerfil == null) daoPerfil = new DAOPerfilJDBC();
		// Reports are filtered by the IP from ConfigXml, so only the current host's configurations
		// are listed.
		String ip = ConfigXml.getInstance().getIp();
        try {           
            
            con = ConexaoBanco.getConnection();
            // Unlike buscar, the host is joined through r.id_host and then filtered by h.ip, so
            // each report appears once per matching host row.
            String sql = " SELECT "
				+" "+" r.id_relatorio_cfg, r.nome, r.id_agenda, r.id_host, r.id_perfil, r.id_tipo_relatorio, " 
				+" "+" h.id_host, h.nome, h.ip, "
				+" "+" t.nome, "
				+" "+" p.nome, p.id_perfilcdrview, p.permissao, "
				+" "+" a.nome, "
				+" a.periodicidade, a.status, a.progresso, a.infinito, a.inicio, a.termino, "
				+" a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade "
				+" "+" FROM "
				+" "+" Relatorios_cfg "+" r INNER JOIN"
				+" "+" host "+" h ON h.id_host = r.id_host INNER JOIN"
				+" "+" Perfil "+" p ON p.id_perfil = r.id_perfil INNER JOIN"
				+" "+" Tipo_Relatorio "+" t ON t.id_tipo_relatorio = r.id_tipo_relatorio "
				+" INNER JOIN "+" Agenda "+" a ON a.id_agenda = r.id_agenda "
				+" "+" WHERE "
				+" "+" h.ip = ?";
            pst = con.prepareStatement(sql);
            pst.setString(1, ip);
            pst.execute();            
	        ResultSet rs = pst.getResultSet();
	        // The list is created before the loop, so a query with no rows returns an empty list,
	        // while a failure returns null.
	        ArrayList<RelatoriosCfg> lista = new ArrayList<>();
	        while(rs.next()) {
				// Every id comes from the row itself, because this method has no key arguments.
				relatorioCfg = new RelatoriosCfg(rs.getInt("r.id_relatorio_cfg"), rs.getInt("r.id_tipo_relatorio"), rs.getInt("r.id_perfil"), rs.getString("r.nome"));
				Perfil p = new Perfil(	Integer.valueOf(rs.getInt("r.id_perfil")), 
									rs.getString("p.nome"), 
									new Integer(rs.getInt("p.id_perfilcdrview")), 
									new Integer(rs.getInt("p.permissao")));
				// The host IP is set from the configuration value, which equals h.ip because of
				// the WHERE filter.
				Host h = new Host(rs.getInt("h.id_host"), rs.getString("h.nome"), ip );
				TipoRelatorio tR = new TipoRelatorio(Integer.valueOf(rs.getInt("r.id_tipo_relatorio")), rs.getString("t.nome"));
				
				relatorioCfg.setPerfil(p);
				relatorioCfg.setHost(h);
				relatorioCfg.setTipoRelatorio(tR);
				Agenda agenda = new Agenda(
						Integer.valueOf(rs.getInt("r.id_agenda")), rs.getString("a.nome"), rs.getString("a.periodicidade"), rs.getString("a.status"), 
						rs.getFloat("a.progresso"), rs.getShort("a.infinito"), rs.getTimestamp("a.inicio"), rs.getTimestamp("a.termino"), 
						rs.getInt("a.latencia"), rs.getInt("a.periodo"));
				agenda.setHoraInicio(rs.getTimestamp("a.horaInicio"));
				agenda.setHoraTermino(rs.getTimestamp("a.horaTermino"));
				agenda.setDiasDaSemana(rs.getString("a.dias_da_semana"));
				agenda.setDiasDoMes(rs.getString("a.dias_do_mes"));
				agenda.setSemanasDeOcorrencia(rs.getString("a.semanas_de_ocorrencia"));
				agenda.setExecutadoEm(rs.getTimestamp("a.executado_em"));
				agenda.setUltimaExec(rs.getTimestamp("a.ultima_exec"));
				agenda.setEh_historico(rs.getBoolean("a.eh_historico"));
				agenda.setReprocessarUltimasHoras(rs.getInt("a.reprocessarUltimasHoras"));
				agenda.setExportacao(rs.getShort("a.exportacao"));
				agenda.setUsuario(rs.getString("a.usuario"));
				agenda.setPrivacidade(rs.getInt("a.privacidade"));
				relatorioCfg.setAgenda(agenda);
	        	lista.add(relatorioCfg);
	        }
	        pst.close();
	        if(rs != null) rs.close();
	        return lista;
        } catch(Exception e) {
            Log.escreveError("ServAgenda", "Erro ao buscar todos os relatorios salvos em banco: "+e.getMessage(), e);
            Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
            // Null on error lets callers tell a failed query apart from a host with no reports.
            return null;
        }
    }
                             
    /**
     * Salva o relatório em banco. Se o id do relatório for nulo, um novo id é gerado;<br/>
     * se o registro já existir, nome e agenda são atualizados na tabela <code>Relatorios_cfg</code>.
     * */
    public boolean salvarOuAtualizar(RelatoriosCfg relatorio) {
    	Log.escreveDebug("ServAgenda", "Relatorio - Salvando ou atualizando Relatorio no banco\n");
    	Connection con = null;
		if(daoPerfil == null) daoPerfil = new DAOPerfilJDBC();
    	int idRelatorio = -1;
    	boolean isNovo = false;
    	PreparedStatement pst = null;
    	// Sincronizado para que gravações simultâneas não recebam o mesmo novo id.
    	synchronized (DAORelatorioCfgJDBC.class) {
    		try {
    			con = ConexaoBanco.getConnection();
    			// The caller's object is changed before the write: its Host becomes the current
    			// host and its Perfil is replaced by the one resolved from its id_perfilcdrview,
    			// even if a later step fails.
    			Host host = buscarHost(ConfigXml.getInstance().getIp() ); // host corrente.
    			Perfil perf = daoPerfil.buscar(relatorio.getPerfil().getIdPerfilCDRview(), host); 
    			relatorio.setHost(host); 
    			relatorio.setPerfil(perf);
    			
    			String sql = null;
				// A null id marks a new record; an existing id leads to the same INSERT, which the
				// duplicate-key clause turns into an update.
				isNovo = (relatorio.getIdRelatorioCfg() == null);
    			
				// MySQL upsert: if the given id already collides with a key, only nome and
				// id_agenda change, while type, profile and host keep their stored values.
				sql = " INSERT INTO "
					+" Relatorios_cfg "
					+" (id_relatorio_cfg, nome, id_agenda, id_tipo_relatorio , id_perfil, id_host ) "
					+" VALUES "
					+" (?,?,?,?,?,?) "
					+" ON DUPLICATE KEY UPDATE nome = ?, id_agenda = ? ;"; 
				
				pst = con.prepareStatement(sql);
				if(isNovo) {
					// The generated id is bound only to the statement and is not written back into
					// relatorio, so the caller's object keeps its null id.
					idRelatorio = getNewId(); // gera o id para o relatório novo
					// Returns false before anything is written when getNewId failed.
					if(idRelatorio == -1) return false;
				}
				else {
					idRelatorio = relatorio.getIdRelatorioCfg().intValue();
				}
				pst.setInt(1, idRelatorio);
				pst.setString(2, relatorio.getNome());
				pst.setInt(3, relatorio.getAgenda().getIdAgenda().intValue());
				pst.setInt(4, relatorio.getTipoRelatorio().getIdTipoRelatorio().intValue());
				pst.setInt(5, relatorio.getPerfil().getIdPerfil().intValue());
				pst.setInt(6, relatorio.getHost().getIdHost());
				
				// Parameters 7 and 8 repeat the name and agenda values for the ON DUPLICATE KEY
				// UPDATE part.
				pst.setString(7, relatorio.getNome());
				pst.setInt(8, relatorio.getAgenda().getIdAgenda().intValue());
				
				// The affected-row count is ignored, so true means the statement ran, whether it
				// inserted or updated.
				pst.executeUpdate();
				pst.close();
    			return true;
    		} catch(Exception e) {
    			Log.escreveError("ServAgenda", "Erro ao conectar no Banco: "+e.getMessage(), e);
    			Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
    			return false;
    		}
    	}
    }
    
    /**
     * Atualiza nome e agenda do relatório identificado pela chave composta
     * (id do relatório, tipo de relatório e perfil).
     * */
    public boolean atualizar(RelatoriosCfg relatorio) {
    	Log.escreveDebug("ServAgenda", "Relatorio - Atualizando registro no banco");
    	Connection con = null;
		if(daoPerfil == null) daoPerfil = new DAOPerfilJDBC();
    	PreparedStatement pst = null;
    	
    	try {
    		
    		con = ConexaoBanco.getConnection();
    		// The resolved host is stored on the object but is not used in the UPDATE; the profile
    		// lookup follows the same rule as salvarOuAtualizar.
    		Host host = buscarHost(ConfigXml.getInstance().getIp() ); // host corrente.
			Perfil perf = daoPerfil.buscar(relatorio.getPerfil().getIdPerfilCDRview(), host); 
			relatorio.setHost(host);
			relatorio.setPerfil(perf);
    		
    		
    		String sql =" UPDATE "
    					+" Relatorios_cfg "
    					+" SET "
    					+" nome = ? , id_agenda = ? "
    					+" WHERE id_relatorio_cfg = ? "
    					+" AND id_tipo_relatorio = ? "
    					+" AND id_perfil = ?";
    		
    		pst = con.prepareStatement(sql);
    		pst.setString(1, relatorio.getNome());
    		pst.setInt(2, relatorio.getAgenda().getIdAgenda().intValue());
    		// The composite key is report id, type id, and the id of the Perfil resolved just
    		// above, not the one originally on the object.
    		pst.setInt(3, relatorio.getIdRelatorioCfg().intValue());
    		pst.setInt(4, relatorio.getTipoRelatorio().getIdTipoRelatorio().intValue());
    		pst.setInt(5, relatorio.getPerfil().getIdPerfil().intValue());
    		
    		// The affected-row count is ignored, so a key that matches no row still returns true.
    		pst.executeUpdate();
			pst.close();
    	}catch (Exception e) {
    		Log.escreveError("ServAgenda", "Erro ao atualizar relatorio no banco: "+e.getMessage(), e);
    		if(pst != null) {
    			Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
    		}
    		return false;
    	}
    	return true;
    }

    /**
     * Deleta um relatório do banco de dados.
     * */
    public boolean deletar(int idRelatorioCfg, int idTipoRelatorio, int idPerfil) {
    	Log.escreveDebug("ServAgenda", "Relatorio - Deletando registro do banco");
    	String sql = "";
		Connection con = null;
		if(daoPerfil == null) daoPerfil = new DAOPerfilJDBC();
		String ip = ConfigXml.getInstance().getIp();
		Host h = this.buscarHost(ip);
		Perfil p = null;
		// The profile is resolved from idPerfil and the current host; its id, not the argument,
		// selects the row to delete.
		p = daoPerfil.buscar(idPerfil, h);
		PreparedStatement pst = null;
		try {
			
			con = ConexaoBanco.getConnection();
			sql = " DELETE FROM "
				+" Relatorios_cfg "
				+" WHERE id_relatorio_cfg = ? "
				+" AND id_tipo_relatorio = ?" 
				+" AND id_perfil = ?";
			pst = con.prepareStatement(sql);
			pst.setInt(1, idRelatorioCfg);
			pst.setInt(2, idTipoRelatorio);
			// A null Perfil makes this line throw; the catch logs it and returns false.
			pst.setInt(3, p.getIdPerfil().intValue());
			// Returns true even when no row matched the key.
			pst.executeUpdate();
			pst.close();
			return true;
		} catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro ao conectar no Banco: "+e.getMessage(), e);
			Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
			return false;
		}
    }
    
    /**
     * Busca o host cadastrado com o IP informado.<br/>
     * Retorna null se o host não estiver cadastrado ou em caso de erro.
     * */
	public Host buscarHost(String ip) {
    	Log.escreveDebug("ServAgenda", "Relatorio - Buscando Host no banco");
    	Host host = null;
        String sql = "";
        Connection con = null;
        PreparedStatement pst = null;
        try 
        {
            con = ConexaoBanco.getConnection();
            sql = " SELECT"
            	+" "+" h.id_host, h.nome"
            	+" "+" FROM" 
            	+" "+" host "+" h WHERE h.ip = ?";
            pst = con.prepareStatement(sql);
            pst.setString(1, ip);
            pst.execute();
            ResultSet rs = pst.getResultSet();
            // If the IP appears in several host rows, the last one read is returned.
            while(rs.next())
            {
                host = new Host(rs.getInt("h.id_host"), rs.getString("h.nome"), ip );                              
            }
            if (host == null) {
            	// Host não cadastrado: apenas registra o erro e retorna null.
            	Log.escreveError("ServAgenda", "ATENCAO - O HOST:("+ip+") NAO ESTA CADASTRADO NO BANCO.");
            	Log.escreveError("ServAgenda", "SQL QUERY: "+pst);
			}
            // On the not-registered path the statement is still closed and null is returned
            // without an exception.
            pst.close();
            if(rs != null) rs.close();
            return host;
        } 
        catch(Exception e) 
        {
            // Errors go to standard output as well as to the log before null is returned.
            System.out.println("Log: "+e.getMessage());
            Log.escreveError("ServAgenda", "Erro ao buscar host: "+e.getMessage(), e);
            return null;
        }                                                
    }
    
    /**
     * Retorna o maior id de Relatorios_cfg mais um, ou -1 em caso de erro.
     * */
    public int getNewId() {
        Connection con = null;
		int lastId = -1;
		String sql = null;
		try {
			con = ConexaoBanco.getConnection();
			// MAX gives the highest id, for example 41, so the method returns 42; on an empty
			// table MAX is SQL NULL, getInt reads it as 0, and the new id is 1.
			sql = "SELECT MAX(id_relatorio_cfg) FROM  Relatorios_cfg ";
			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			// An aggregate query without GROUP BY yields exactly one row, so the loop body runs
			// once.
			while(rs.next()) {
				lastId = rs.getInt(1)+1;
			}
			stat.close();
			if(rs != null) rs.close();
			return lastId;
		} catch(Exception e) {
			Log.escreveError("ServAgenda", "Erro ao tentar associar um novo id para um relatorio: "+e.getMessage(), e);
			Log.escreveError("ServAgenda", "SQL QUERY: "+sql);
			// lastId is still -1 if the failure came before the row was read; if closing the
			// statement or result set fails afterward, the computed id is returned instead.
			return lastId;
		}
    }
}
