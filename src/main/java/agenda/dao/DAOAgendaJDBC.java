/*
 * Loads and stores scheduled report entries (Agenda rows) over JDBC, and rebuilds each Agenda
 * together with its report configuration, host, profile and report type from joined columns. Most
 * reads limit results to the host whose IP comes from ConfigXml, resolved through
 * DAORelatorioCfgJDBC.buscarHost. Each loaded Agenda then gets its executed periods from
 * recuperaPeriodosExecutados, which runs one more query per agenda. The insert and update paths,
 * and atualizaPeriodosExecutados, lock on the class object, so within one JVM they run one at a
 * time across all instances. salvarOuAtualizar chooses between atualizar and inserir by whether
 * the stored report configuration already points to an agenda. Errors are logged through Log and
 * come back as null or false rather than as exceptions.
 */
package agenda.dao;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Host;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.PeriodosExecutados;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoBanco;
import agenda.hibernate.HibernateUtil;
import agenda.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Realiza o acesso a tabela Agenda utilizando JDBC
 */
public class DAOAgendaJDBC {

    /**
     * Shared helper for report configuration access: it resolves the current host from the
     * configured IP, finds the stored report configuration in salvarOuAtualizar, and persists the
     * configuration after atualizar writes the Agenda row.
     */
    private DAORelatorioCfgJDBC daoRelatorioCfg = new DAORelatorioCfgJDBC();
    
    DAOExecucoesJDBC daoExec = new DAOExecucoesJDBC();
	
	/**
	* Busca agenda no banco, filtrando por id de Agenda
    *
    * @param  idAgenda   id da Agenda que será buscada no Banco.
    * @return Agenda buscada ou null.
	**/
	public Agenda buscar(int idAgenda){
        //Flag
        Log.escreveDebug("ServAgenda","(Agenda) Agenda:buscar(0) - Buscando registro no banco");                
        //Instancia
		Agenda agenda = null;
		// Declared outside the try so that the whole query is built in one place before any
		// statement exists.
		String sql = "";
		Connection con = null;        
		// Any exception inside this block, including a NullPointerException from a missing column
		// value or object, ends in the catch below and yields null.
		try {
			//Get Conexao Banco
			con = ConexaoBanco.getConnection();
			//Query completa
			sql =   " SELECT  a.nome,  a.periodicidade, a.status, a.progresso, a.infinito, a.inicio, a.termino, "
				 +  " a.latencia, a.periodo, a.horaInicio, a.horaTermino, ";
			// Reads below use column positions, so this list order is a contract: positions 12 to
			// 21 are the day and week rules, the history flag (15), the two execution timestamps
			// (16, 17), reprocessing hours, export, user and privacy.
			sql +=  " a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade, ";
			// Positions 22 to 26 come from the report configuration; r.nome is position 26, after
			// id_host at 25.
			sql +=  " r.id_relatorio_cfg, r.id_tipo_relatorio, r.id_perfil, r.id_host, r.nome, ";
			// Positions 27 to 33: host name and IP, report type name, profile name, cdrview
			// profile id, permission, then the execution date from the outer join.
			sql +=  " h.nome, h.ip, t.nome, p.nome, p.id_perfilcdrview, p.permissao ,d.data ";
			sql +=  " FROM  Agenda  a INNER JOIN  Relatorios_cfg  r ON r.id_agenda = a.id_agenda ";
			sql +=  " INNER JOIN  host  h ON h.id_host = r.id_host "; 
			sql +=  " INNER JOIN  Perfil  p ON p.id_perfil = r.id_perfil INNER JOIN  Tipo_Relatorio  t ON t.id_tipo_relatorio = r.id_tipo_relatorio";
            // The outer join keeps the agenda even with no executed date, leaving d.data NULL;
            // with several rows where executou = 1 the query returns one row per such date.
            sql +=  " LEFT JOIN  Datas_execucoes  d ON d.id_agenda = a.id_agenda AND d.executou = 1 ";
			// The id is an int, so it is added to the text directly as digits.
			sql +=  " WHERE a.id_agenda = " + idAgenda + ";";
			//Statement 
			Statement stat = con.createStatement();
			//executa 
			stat.execute(sql);
			//Result Set
			ResultSet rs = stat.getResultSet();

			// With no row the method returns null; with several rows (one per executed date) each
			// pass builds a fresh Agenda and overwrites the previous one, so the result reflects
			// the last row the driver returns.
			while(rs.next()){
				agenda = new Agenda(
						idAgenda,   //id_agenda
						rs.getString(1),    //nome
						rs.getString(2),    //Periodicidade -> enum
						rs.getString(3),    //Status -> enum
						rs.getFloat(4),     //Progresso
						rs.getShort(5),     //Infinito
						rs.getTimestamp(6), //Inicio
						rs.getTimestamp(7), //Termino
						rs.getInt(8),       //Latencia
						rs.getInt(9)        //Período
						);
				// Index 10 and 11 are horaInicio and horaTermino; they are read as full timestamps
				// even though only the time part is used by name.
				agenda.setHoraInicio(rs.getTimestamp(10));					  //hora inicio
				agenda.setHoraTermino(rs.getTimestamp(11));                   //hora termino
				agenda.setDiasDaSemana(rs.getString(12));                     //dias_da_semana
				agenda.setDiasDoMes(rs.getString(13));                        //dias_do_mes
				agenda.setSemanasDeOcorrencia(rs.getString(14));              //semanas_de_ocorrencia
				// executado_em is position 16 and eh_historico position 15; setters run in a
				// different order from the columns, which is harmless because every read is by
				// index.
				agenda.setExecutadoEm(rs.getTimestamp(16));                   //executado_em
				agenda.setUltimaExec(rs.getTimestamp(17));                    //ultima_exec
				agenda.setEh_historico(rs.getBoolean(15));                    //eh_historico
				agenda.setReprocessarUltimasHoras(rs.getInt(18));             //reprocessarUltimasHoras
				agenda.setExportacao(rs.getShort(19));                        //exportacao
				agenda.setUsuario(rs.getString(20));                          //Usuario
				agenda.setPrivacidade(rs.getInt(21));                         //Privacidade
				//Relatorio_Cfg 
				agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt(22),rs.getInt(23),rs.getInt(24),rs.getString(26)));
				// Host id 25, name 27 and IP 28, all taken from the joined host row, not from the
				// configuration file.
				agenda.getRelatoriosCfg().setHost((new Host(rs.getInt(25),rs.getString(27),rs.getString(28))));
				// The profile reuses id_perfil (24) and takes its name (30), cdrview id (31) and
				// permission (32); getInt gives 0 for NULL, so those Integers are never null.
				agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt(24),rs.getString(30),new Integer(rs.getInt(31)),new Integer(rs.getInt(32)))));
				// The report type reuses id_tipo_relatorio (23) and takes its name from position
				// 29.
				agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt(23)),rs.getString(29))));
                // Position 33 is d.data; it stays null when the outer join found no executed date.
                agenda.setUltimaDataVerificadaExec(rs.getTimestamp(33));
                //Recuperando Periodos Executados
                agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));
				
			}
			// Statement is closed before the result set; the reads are already done at this point.
			stat.close();
			if(rs != null) rs.close();
		} catch (Exception e) {
            // Any failure, including a missing row object or a bad column, is reported here, and
            // callers only see null, the same value they get when the id does not exist.
            Log.escreveError("ServAgenda","Erro ao buscar agenda no Banco: " + e.getMessage(),e);
			agenda = null;
		}
		return agenda;
	}

    /**
     * Atualiza o status de processamento da agenda
     * @param agenda
     * @return TRUE para sucesso e FALSE para erro
     */
	public boolean atualizaStatusProcessamento(Agenda agenda){
		// Only the processando flag is written here; every other Agenda column is left as stored.
		Log.escreveDebug("ServAgenda","Atualizar Status - Atualizando status do processamento: " + "STATUS = " + agenda.isProcessando());
		String sql = "";
		Connection con = null;
		PreparedStatement pst = null;
		try {
			
			con = ConexaoBanco.getConnection();
			sql = " UPDATE  Agenda  SET  processando = ? WHERE id_agenda = ?";
			
			// A prepared statement with two parameters, so neither value is spliced into the text.
			pst = con.prepareStatement(sql);
				
			// The boolean is stored as 1 or 0.
			pst.setInt(1 , agenda.isProcessando() 	? 1 : 0);
			pst.setInt(2 , agenda.getIdAgenda() 	);
			
			// The affected row count is only logged; an id that matches no row still leads to a
			// true return.
			int ret = pst.executeUpdate();
			pst.close();
			
			Log.escreveDebug("ServAgenda","Atualizar Status - Atualizando status do processamento: RET = " + ret);/*MENSAGEM DE DEBUG*/
			
			return true;

		} catch (SQLException e) {
			Log.escreveError("ServAgenda","Erro [atualizaStatusProcessamento(Agenda agenda)]: " + e.getMessage(),e);
			// pst is still null if preparing the statement failed, in which case the log shows the
			// text null.
			Log.escreveError("ServAgenda", "SQL QUERY: " + pst);
			return false;			
		}
		
	}
	
	/**
	 * Insere um período executado da agenda.
	 * 
	 * @param periodosExecutados - Periodo de Execução a ser inserido.
	 * @return retornará TRUE se não houver Erro na hora da Inserção no banco
	 */
	public boolean atualizaPeriodosExecutados(PeriodosExecutados periodosExecutados) {

		// Shares its debug text with atualizar, so log lines from both look the same.
		Log.escreveDebug("ServAgenda","Agenda atualizar - Atualizando registro do banco");
		String sql = "";
		Connection con = null;
		PreparedStatement pst = null;
		
		// Locks on the same class object as inserir, atualizar and salvarOuAtualizar, so these
		// writes never interleave inside one JVM, whatever DAOAgendaJDBC instance is used.
		synchronized (DAOAgendaJDBC.class) {
		
			try {
				
				con = ConexaoBanco.getConnection();
				// Only the agenda id and the execution time are written; the row id is not
				// supplied by this insert.
				sql = " INSERT INTO  Periodos_executados  (id_agenda, data_execucao )  VALUES (? , ? )";
				
				pst = con.prepareStatement(sql);					
				// Requires the period to point to an Agenda with an id; a null there throws a
				// NullPointerException, which the SQLException catch does not handle.
				pst.setInt(1, periodosExecutados.getAgenda().getIdAgenda());
				// The Date is converted to a Timestamp with the same millisecond value; a null
				// date also throws outside the catch.
				pst.setTimestamp(2,	new Timestamp(periodosExecutados.getData().getTime()));
				
				pst.executeUpdate();
				// Closed only on success; on failure the catch returns false directly.
				pst.close();
				
				return true;
			}
			catch (SQLException e) {
				Log.escreveError("ServAgenda","Erro ao atualizar agenda: " + e.getMessage(),e);
				Log.escreveError("ServAgenda", "SQL QUERY: " + pst);
				return false;			
			}
		}
		
	}

	/**
	 * Loads every Periodos_executados row of one agenda into a set, each linked back to that same
	 * Agenda object; returns an empty set when there are none and null on a SQL error. All read
	 * methods call it once per returned agenda.
	 */
	public HashSet<PeriodosExecutados> recuperaPeriodosExecutados(Agenda agenda) {
		
		String sql = "";
		Connection con = null;
		Statement stat = null;
		
		try {

			con = ConexaoBanco.getConnection();
			// Needs a non-null agenda id; intValue on null throws before the try-catch can turn it
			// into a null return.
			sql = " SELECT  p.id_periodos_executados, p.data_execucao  "
				+ "FROM  Periodos_executados  p  WHERE p.id_agenda = " + agenda.getIdAgenda().intValue();

			stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();

			// A set, so entries that PeriodosExecutados considers equal are kept once.
			HashSet<PeriodosExecutados> hsPE = new HashSet<PeriodosExecutados>();
			PeriodosExecutados pe = null;

			while (rs.next()) {

				pe = new PeriodosExecutados();

				// Values are read by alias-qualified labels instead of positions.
				pe.setData(rs.getTimestamp("p.data_execucao"));
				pe.setId(rs.getInt("p.id_periodos_executados"));
				pe.setAgenda(agenda);
				// The flag is only copied when true, so this loop can set the agenda's
				// reprocessing flag but never clears a value it already had.
				if (pe.isReprocessarUltimoPeriodo()) {
					agenda.setReprocessarUltimoPeriodo(pe
							.isReprocessarUltimoPeriodo());
				}
				// Added after linking, so each entry in the set refers to the agenda passed in.
				hsPE.add(pe);
			}

			stat.close();
			if (rs != null) {
				rs.close();
			}

			// Returned even when empty; callers store it directly on the agenda.
			return hsPE;

		} catch (SQLException e) {
			Log.escreveError("ServAgenda", "Erro ao atualizar agenda: "	+ e.getMessage(), e);

			Log.escreveError("ServAgenda", new StringBuilder("SQL QUERY: ").append(sql).toString());

			// On error the caller receives null and stores that as the agenda's executed periods.
			return null;
		}
	}
	
	/**
	* Busca as agendas do host corrente que estejam em um dos três status informados.
	*/
	public ArrayList<Agenda> buscar(Agenda.STATUS statusAgenda , Agenda.STATUS statusAgenda2 , Agenda.STATUS statusAgenda3){
		
        //Flag
        Log.escreveDebug("ServAgenda","ArrayList<agenda> Agenda:buscar(1) - Buscando registro no banco");
        //Instancia 
		String sql = "";
		// Requires a host registered for the configured IP: the log line below reads its fields
		// before the try, so a missing host throws to the caller instead of returning null.
		Connection con = null;
		
        //Recuperar o host corrente
        String ip = ConfigXml.getInstance().getIp();
		
		// The host id from this lookup filters the report configurations in the WHERE clause.
		Host h = daoRelatorioCfg.buscarHost(ip);
		
        Log.escreveDebug("ServAgenda","Buscou o Host: " +h.getIdHost() + " - " + h.getNome() + " - " + h.getIp());
		
		// Column positions here differ from buscar(int): no host IP is selected, so after r.nome
		// (26) come host name 27, type name 28, profile name 29, cdrview id 30, permission 31 and
		// status 32.
		try{
			//Get Conexao Banco
			con = ConexaoBanco.getConnection();
			//Query completa 
			sql =   " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino, "
				  + " a.latencia, a.periodo, a.horaInicio, a.horaTermino, "
				  + "a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao,a.usuario,a.privacidade,"
				  + "r.id_relatorio_cfg,r.id_tipo_relatorio, r.id_perfil,r.id_host,r.nome,h.nome,t.nome,p.nome,p.id_perfilcdrview,p.permissao, a.status "

				  + " FROM  Agenda  a "
				  + "INNER JOIN  host  h ON h.ip = \"" + ip + "\""
				  + " INNER JOIN "  + " Relatorios_cfg " + " r ON r.id_agenda = a.id_agenda  "
				  + " INNER JOIN "  + " Perfil "         + " p ON p.id_perfil = r.id_perfil "
				  + " INNER JOIN "  + " Tipo_Relatorio " + " t ON t.id_tipo_relatorio = r.id_tipo_relatorio "

				  + " WHERE "
				  + " (a.status = \"" + statusAgenda.name() +"\" "
				    + " OR " + "a.status = \"" + statusAgenda2.name() +"\" "
				    + " OR " + "a.status = \"" + statusAgenda3.name() +"\" ) "
				  + " AND "
				  + " r.id_host = " + h.getIdHost().intValue() + ";" ;
			
			//statement
			Statement stat = con.createStatement();
			
            // Logs the full SQL text at debug level before running it.
            Log.escreveDebug("ServAgenda", "SQL QUERY: " + sql);
			//Executando
			stat.execute(sql);
			//Resultado
			ResultSet rs = stat.getResultSet();
			//lista de agendas que será retornada por esse metodo
			ArrayList<Agenda> lista = new ArrayList<Agenda>();
			
			// No outer join on execution dates here, so each matching report configuration gives
			// one row and one Agenda.
			while(rs.next()){
				//nova configuração de agenda
				Agenda agenda = new Agenda(
						new Integer(rs.getInt(1)),			//id_agenda							
						rs.getString(2),					//nome
						rs.getString(3),					//Periodicidade -> enum
						"",									//Status -> enum                        
						rs.getFloat(4),						//Progresso
						rs.getShort(5),						//Infinito
						rs.getTimestamp(6),					//Inicio
						rs.getTimestamp(7),					//Termino
						rs.getInt(8),						//Latencia
						rs.getInt(9)						//Período
						);
				
				// The constructor gets an empty status and the real one is set from position 32
				// right after.
				agenda.setStatus(rs.getString(32));
				
				//hora inicio
				agenda.setHoraInicio(rs.getTimestamp(10));	
				//hora termino
				agenda.setHoraTermino(rs.getTimestamp(11));	

                //dias_da_semana
				agenda.setDiasDaSemana(rs.getString(12));			
				//dias_do_mes                                       
				agenda.setDiasDoMes(rs.getString(13));				
				//semanas_de_ocorrencia                             
				agenda.setSemanasDeOcorrencia(rs.getString(14));	
				//executado_em                                      
				agenda.setExecutadoEm(rs.getTimestamp(16));			
				//ultima_exec
				agenda.setUltimaExec(rs.getTimestamp(17));			
				//eh_historico
				agenda.setEh_historico(rs.getBoolean(15));			
				//reprocessarUltimasHoras
				agenda.setReprocessarUltimasHoras(rs.getInt(18));
				//exportacao
				agenda.setExportacao(rs.getShort(19));
				//Usuario
				agenda.setUsuario(rs.getString(20));
				//Privacidade
				agenda.setPrivacidade(rs.getInt(21));
				//RelatorioCfg
				agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt(22),rs.getInt(23),rs.getInt(24),rs.getString(26)));
                //Host
			    agenda.getRelatoriosCfg().setHost((new Host(rs.getInt(25),rs.getString(27),ip)));
                //Perfil
                agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt(24),rs.getString(29),new Integer(rs.getInt(30)),new Integer(rs.getInt(31)))));
                //Tipo Relatorio
                agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt(23)),rs.getString(28))));

                //recuperando periodos_executados
                agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));
                
				// Each Agenda also carries the periods loaded by the nested query just above.
				lista.add(agenda);             
			}
			
			//encerra as operações de leitura do banco
			stat.close();
			//se o result set estiver aberto fecha
			if(rs != null) rs.close();
			
			// An empty list means no agenda of this host has any of the three statuses; null is
			// kept for errors.
			return lista;
			
		} catch (Exception e) {			
            Log.escreveError("ServAgenda","Erro ao buscar agenda no Banco: " + e.getMessage(),e);
			//retorna null
			return null;
		}
		
	}
	
    /**
     * Recupera as agendas relativas ao host e ao histórico
     * 
     * @param historico
     * @return lista de agendas ou null em caso de erro
     */
    public ArrayList<Agenda> buscar(boolean historico){
     // Same as the two-argument form with distinct set to false: every status, ordered by profile,
     // type and agenda name.
     return this.buscar(historico, false);
    }
    
    /**
     * Recupera as agendas relativas ao host e ao histórico, agrupadas pelo nome quando distinct for verdadeiro
     * 
     * @param historico
     * @param distinct
     * @return lista de agendas ou null em caso de erro
     */
    public ArrayList<Agenda> buscar(boolean historico , boolean distinct){
        
        //Flag
        Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscar(2) - Buscando registro no banco por: historico e distinct");
        //Instancia 
        String sql = "";            
        
        //Recuperar o host corrente
        String ip = ConfigXml.getInstance().getIp();
        
        // No host id lookup here; the host is matched only by the IP text inside the join.
        Connection con = null;
        
        //Conversão de candidato
        int intHistorico = historico? 1 : 0;
        
        // Only SQLException is caught here; other runtime errors reach the caller.
        try {
            
            con = ConexaoBanco.getConnection();            
            
            //Query completa 
            if(distinct){
                
                // The distinct form leaves out CANCELADO agendas and groups by a.nome, so there is
                // one row per agenda name, ordered by name.
                sql =   " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino, "
                      + " a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade, r.id_relatorio_cfg, r.id_tipo_relatorio, r.id_perfil, r.id_host, r.nome, h.nome, t.nome, p.nome, p.id_perfilcdrview, p.permissao, a.status, d.data "

                      + " FROM  Agenda  a "
                      + "INNER JOIN  host  h ON h.ip = \"" + ip + "\""
                      + " INNER JOIN " + " Relatorios_cfg " + " r ON r.id_host = h.id_host AND r.id_agenda = a.id_agenda"
                      + " INNER JOIN "  + " Perfil "         + " p ON p.id_perfil = r.id_perfil"
                      + " INNER JOIN "  + " Tipo_Relatorio " + " t ON t.id_tipo_relatorio = r.id_tipo_relatorio"
                      
                      + " LEFT JOIN "  + " Datas_execucoes " + " d ON d.id_agenda = a.id_agenda AND d.executou = 1 "
                      
                      + " WHERE "
                      + "a.status <> 'CANCELADO' and a.eh_historico = " + intHistorico
                      + " GROUP BY " + "a.nome"
                      + " ORDER BY " + "a.nome";

            }
            else{
                
                // Without distinct every status is returned, and the outer join on executed dates
                // can give one row per executed date for the same agenda, ordered by profile name,
                // report type name and agenda name.
                sql =   " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino, "
                      + " a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade, r.id_relatorio_cfg, r.id_tipo_relatorio, r.id_perfil, r.id_host, r.nome, h.nome, t.nome, p.nome, p.id_perfilcdrview, p.permissao, a.status, d.data "

                      + " FROM  Agenda  a "
                      + "INNER JOIN  host  h ON h.ip = \"" + ip + "\""
                      + " INNER JOIN " + " Relatorios_cfg " + " r ON r.id_host = h.id_host AND r.id_agenda = a.id_agenda"
                      + " INNER JOIN "  + " Perfil "         + " p ON p.id_perfil = r.id_perfil"
                      + " INNER JOIN "  + " Tipo_Relatorio " + " t ON t.id_tipo_relatorio = r.id_tipo_relatorio"
                      
                      + " LEFT JOIN "  + " Datas_execucoes " + " d ON d.id_agenda = a.id_agenda AND d.executou = 1 "
                      
                      + " WHERE "
                      + " a.eh_historico = " + intHistorico
                      + " ORDER BY "
                      + "p.nome, t.nome, a.nome";
            }
            
            //statement 
            Statement stat = con.createStatement();
            //Executando
            stat.execute(sql);
            //Resultado
            ResultSet rs = stat.getResultSet();
            //lista de agendas que será retornada por esse metodo
            ArrayList<Agenda> lista = new ArrayList<Agenda>();
            // Columns are read by alias-qualified labels, so the SELECT order does not matter
            // here; eh_historico is not selected and is set from the parameter, which matches
            // because the WHERE clause filters on it, and d.data is null when no executed date
            // joined.
            while(rs.next()){
                //nova configuração de agenda
                Agenda agenda = new Agenda(
                        new Integer(rs.getInt("a.id_agenda")),  //id_agenda                         
                        rs.getString("a.nome"),                 //nome
                        rs.getString("a.periodicidade"),        //Periodicidade -> enum
                        rs.getString("a.status"),        //Status -> enum
                        rs.getFloat("a.progresso"),             //Progresso
                        rs.getShort("a.infinito"),              //Infinito
                        rs.getTimestamp("a.inicio"),            //Inicio
                        rs.getTimestamp("a.termino"),           //Termino
                        rs.getInt("a.latencia"),                //Latencia
                        rs.getInt("a.periodo")                  //Período
                        );
                
                //hora inicio
                agenda.setHoraInicio(rs.getTimestamp("a.horaInicio"));    
                //hora termino
                agenda.setHoraTermino(rs.getTimestamp("a.horaTermino"));  
                //dias_da_semana
                agenda.setDiasDaSemana(rs.getString("a.dias_da_semana"));            
                //dias_do_mes                                       
                agenda.setDiasDoMes(rs.getString("a.dias_do_mes"));                
                //semanas_de_ocorrencia                             
                agenda.setSemanasDeOcorrencia(rs.getString("a.semanas_de_ocorrencia"));   
                //executado_em                                      
                agenda.setExecutadoEm(rs.getTimestamp("a.executado_em"));           
                //ultima_exec
                agenda.setUltimaExec(rs.getTimestamp("a.ultima_exec"));           
                //eh_historico
                agenda.setEh_historico(historico);          
                //reprocessarUltimasHoras
                agenda.setReprocessarUltimasHoras(rs.getInt("a.reprocessarUltimasHoras"));
                //exportacao
                agenda.setExportacao(rs.getShort("a.exportacao"));
                //Usuario
                agenda.setUsuario(rs.getString("a.usuario"));
                //Privacidade
                agenda.setPrivacidade(rs.getInt("a.privacidade"));
                //RelatorioCfg
                agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt("r.id_relatorio_cfg"), rs.getInt("r.id_tipo_relatorio"), rs.getInt("r.id_perfil"), rs.getString("r.nome")));
                //Host
                agenda.getRelatoriosCfg().setHost((new Host(rs.getInt("r.id_host"), rs.getString("h.nome"), ip)));
                //Perfil
                agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt("r.id_perfil"), rs.getString("p.nome"), new Integer(rs.getInt("p.id_perfilcdrview")), new Integer(rs.getInt("p.permissao")))));
                //Tipo Relatorio
                agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt("r.id_tipo_relatorio")), rs.getString("t.nome"))));
                
                //recuperando periodos_executados
                agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));

                //Adicionando a data de execução
                agenda.setUltimaDataVerificadaExec(rs.getTimestamp("d.data"));

                //adiciona na lista
                lista.add(agenda);             
            }
            
            //encerra as operações de leitura do banco
            stat.close();
            //se o result set estiver aberto fecha
            if(rs != null) rs.close();
            
            // Empty when nothing matches; null only on a SQL error.
            return lista;
            
        } catch (SQLException e) {
            Log.escreveError("ServAgenda","Erro ao buscar agenda: " + e.getMessage(),e);
            //retorna null
            return null;
        }
        
    }
    
	//Recuperando agendas em standBY do host e do perfil cdrView
	public ArrayList<Agenda> buscarAgendasStandBy(int idPerfilCdrview){
		// Returns STANDBY agendas of the current host that belong to one profile, found by cdrview
		// id.
		Log.escreveDebug("ServAgenda","ArrayList<agenda> Agenda:buscar(1) - Buscando registro no banco");
		//Instancia 
		String sql = "";
		Connection con = null;

		//Recuperar o host corrente
		String ip = ConfigXml.getInstance().getIp();

		// Looked up before the try; a missing host or profile makes the getters below throw to the
		// caller instead of returning null.
		Host h = daoRelatorioCfg.buscarHost(ip);

		// Resolves the local profile id from the cdrview id and the host, so the query can join
		// Perfil by its own id.
		DAOPerfilJDBC daoP = new DAOPerfilJDBC();
		// The profile's id is inserted into the join condition as text.
		Perfil perfil = daoP.buscar(idPerfilCdrview , h);	
		
		// Only Agenda columns plus host and profile names are selected; no report configuration is
		// read, so the returned agendas carry no RelatoriosCfg from this method.
		try{
			//Get Conexao Banco
			con = ConexaoBanco.getConnection();
			//Query completa 
			sql =   " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino, "
				  + " a.latencia, a.periodo, a.horaInicio, a.horaTermino, "
				  + "a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao,a.usuario,a.privacidade"
				  + ", h.nome, p.nome, p.id_perfilcdrview, p.permissao " 
				  + " FROM  Agenda  a "
				  + "INNER JOIN  host  h ON h.ip = \"" + ip + "\""
				  + " INNER JOIN "  + " Perfil "         + " p ON p.id_perfil = "
				  + perfil.getIdPerfil().toString()
				  + " INNER JOIN "  + " Relatorios_cfg " + " r ON r.id_agenda = a.id_agenda AND r.id_perfil = p.id_perfil AND r.id_host = h.id_host"
				  + " WHERE "
				  + "a.status = \"" + "STANDBY" +"\""
				  + "AND "
				  + "h.id_host = " + h.getIdHost().intValue()
				  + ";" ;
			
			//statement
			Statement stat = con.createStatement();
			
            // Logs the complete query before running it.
            Log.escreveDebug("ServAgenda", "SQL QUERY: " + sql);
			//Executando
			stat.execute(sql);
			//Resultado
			ResultSet rs = stat.getResultSet();
			//lista de agendas que será retornada por esse metodo
			ArrayList<Agenda> lista = new ArrayList<Agenda>();
			// The status is fixed to STANDBY from the enum instead of read from a column, which
			// matches the WHERE filter.
			while(rs.next()){
				//nova configuração de agenda
				Agenda agenda = new Agenda(
						new Integer(rs.getInt("a.id_agenda")),        //id_agenda							
						rs.getString("a.nome"),						  //nome
						rs.getString("a.periodicidade"),	    	  //Periodicidade -> enum
						Agenda.STATUS.STANDBY.toString(),			  //Status -> enum                        
						rs.getFloat("a.progresso"),			          //Progresso
						rs.getShort("a.infinito"),			          //Infinito
						rs.getTimestamp("a.inicio"),		          //Inicio
						rs.getTimestamp("a.termino"),		          //Termino
						rs.getInt("a.latencia"),							  //Latencia
						rs.getInt("a.periodo")							  //Período
						);

				//hora inicio
				agenda.setHoraInicio(rs.getTimestamp("a.horaInicio"));					  
				//hora termino
				agenda.setHoraTermino(rs.getTimestamp("a.horaTermino"));	
                //dias_da_semana
				agenda.setDiasDaSemana(rs.getString("a.dias_da_semana"));            
				//dias_do_mes                                       
				agenda.setDiasDoMes(rs.getString("a.dias_do_mes"));				
				//semanas_de_ocorrencia                             
				agenda.setSemanasDeOcorrencia(rs.getString("a.semanas_de_ocorrencia"));	
				//executado_em                                      
				agenda.setExecutadoEm(rs.getTimestamp("a.executado_em"));			
				//ultima_exec
				agenda.setUltimaExec(rs.getTimestamp("a.ultima_exec"));			
				//eh_historico
				agenda.setEh_historico(rs.getBoolean("a.eh_historico"));			
				//reprocessarUltimasHoras
				agenda.setReprocessarUltimasHoras(rs.getInt("a.reprocessarUltimasHoras"));
				//exportacao
				agenda.setExportacao(rs.getShort("a.exportacao"));
				//Usuario
				agenda.setUsuario(rs.getString("a.usuario"));
				//Privacidade
				agenda.setPrivacidade(rs.getInt("a.privacidade"));

				//Montando o conjunto de Datas que houve execução
				agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));

				//adiciona na lista
				lista.add(agenda);             
			}
			
			//encerra as operações de leitura do banco
			stat.close();
			//se o result set estiver aberto fecha
			if(rs != null) rs.close();
			
			// Empty list when the profile has no agendas on standby here.
			return lista;
			
		} catch (Exception e) {			
            Log.escreveError("ServAgenda","ArrayList<agenda> buscar agenda por standBY" + e.getMessage(),e);
			//retorna null
			return null;
		}
		
	}
	/**
	 * Busca as agendas pelos status e pelo histórico; se buscaTudo for falso,
	 * filtra pelo IP da máquina local.
	 */
	public ArrayList<Agenda> buscarTudo(ArrayList<Agenda.STATUS> listaStatus, boolean buscaTudo , boolean ehHistorico){
		// Without buscaTudo only this machine's host, by IP, is read; with it every host is read;
		// in both cases the history flag filters the rows and a non-empty status list limits them.
		Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscarTudo(0) - Buscando todos os registros do banco");
        
        //int com representação de booleano dentro do banco
        int intEhHistorico = ehHistorico? 1:0;
        
        //String com lista de status
        String statusLista = "";
        
        // Always part of the WHERE clause, in both branches.
        String strHistorico = "a.eh_historico = " + intEhHistorico;
        
        // An empty list adds no status condition at all, rather than matching nothing.
        if (listaStatus.size() > 0){
        	
            //query de listagem de status	
            statusLista = " a.status IN(";            
            // Each status adds a quoted name and a trailing comma; the last comma is cut later.
            // Example with the single status STANDBY: " a.status IN('STANDBY'," becomes " a.status
            // IN('STANDBY') " after the cut and the closing parenthesis.
            for (Agenda.STATUS status : listaStatus) {
            	statusLista += "'" + status.name() + "',";
            }
        }    
        
        Connection con = null;

        try{
        	            
            con = ConexaoBanco.getConnection();
		    
		    // Position layout: 1 to 21 Agenda fields, 22 to 26 report configuration, 27 host name,
		    // 28 host IP, 29 type name, 30 to 32 profile fields, 33 status, 34 d.data.
		    String sql = " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino, "
		        +   "a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade, "
                + "r.id_relatorio_cfg,  r.id_tipo_relatorio, r.id_perfil, r.id_host, r.nome, h.nome, h.ip, t.nome, p.nome, p.id_perfilcdrview, p.permissao, a.status, d.data ";
            
            // The local branch filters by the IP text; the other branch has no host condition at
            // all.
            if (!buscaTudo){

				//Recuperar o host corrente
				String ip = ConfigXml.getInstance().getIp();
                // The join chain is the same in both branches; only the WHERE clause differs.
                sql +=  " FROM  Agenda  a INNER JOIN  Relatorios_cfg  r ON r.id_agenda = a.id_agenda  " ;
                sql +=  "INNER JOIN  host  h ON h.id_host = r.id_host  ";
                sql +=  "INNER JOIN  Perfil  p ON p.id_perfil = r.id_perfil  ";
                // The outer join on executed dates can repeat an agenda once per executed date.
                sql +=  "LEFT JOIN  Datas_execucoes  d ON d.id_agenda = a.id_agenda AND d.executou = 1  " ;
                sql +=  "INNER JOIN  Tipo_Relatorio  t ON t.id_tipo_relatorio = r.id_tipo_relatorio ";
                // The status condition, when present, is added after this with AND.
                sql += " WHERE h.ip = \"" + ip + "\"";
                
                //se há status na lista
                if (listaStatus.size() > 0){
                	// The status list was just appended, so the last comma in the whole query is
                	// its trailing one, and cutting there removes only that comma.
                	sql += " AND " + statusLista;
                	sql = sql.substring(0, sql.lastIndexOf(","));
                	sql += ") ";
                }
                //Historico
                sql +=" AND " + strHistorico;

            }else{
                //Query completa 
                sql +=  " FROM  Agenda  a INNER JOIN  Relatorios_cfg  r ON r.id_agenda = a.id_agenda  " ;
                // Same joins as the local branch, but without the IP filter, so agendas of every
                // host are returned.
                sql +=  "INNER JOIN  host  h ON h.id_host = r.id_host  ";
                sql +=  "INNER JOIN  Perfil  p ON p.id_perfil = r.id_perfil  ";
                sql +=  "LEFT JOIN  Datas_execucoes  d ON d.id_agenda = a.id_agenda AND d.executou = 1  " ;
                sql +=  "INNER JOIN  Tipo_Relatorio  t ON t.id_tipo_relatorio = r.id_tipo_relatorio ";
                
                //se há status na lista
                if (listaStatus.size() > 0){
                	
                	// Here the status list opens the WHERE clause, and the same last-comma cut
                	// applies.
                	sql += " WHERE " + statusLista;
                	sql = sql.substring(0, sql.lastIndexOf(","));
                	sql += ") ";
                	// The history condition follows the status list with AND.
                	sql +=" AND " + strHistorico;
                	
                }else{
					// No statuses: history is the only condition.
					sql +=" WHERE " + strHistorico; 
                }
            }//else (fecha - buscaTudo)
            
            // Logs the assembled query, which is the easiest way to check the branch that was
            // built.
            Log.escreveDebug("ServAgenda", "SQL QUERY: " + sql);
            
            //statement
            Statement stat = con.createStatement();
            
            //executa 
            stat.execute(sql);
            
            //Result Set
            ResultSet rs = stat.getResultSet();
            
            //Listagem de agendas 
            ArrayList<Agenda> lista = new ArrayList<Agenda>();

            // Status is read from position 33 and the host IP from position 28, since rows may
            // belong to any host.
            while(rs.next()){
            	
            	Agenda agenda = new Agenda(
            			new Integer(rs.getInt(1)),
            			rs.getString(2),
            			rs.getString(3),
            			rs.getString(33),
            			rs.getFloat(4),
            			rs.getShort(5),
            			rs.getTimestamp(6),
            			rs.getTimestamp(7),
            			rs.getInt(8),
            			rs.getInt(9)
            			);

            	agenda.setHoraInicio(rs.getTimestamp(10));
            	agenda.setHoraTermino(rs.getTimestamp(11));
            	agenda.setDiasDaSemana(rs.getString(12));
            	agenda.setDiasDoMes(rs.getString(13));
            	agenda.setSemanasDeOcorrencia(rs.getString(14));
            	agenda.setExecutadoEm(rs.getTimestamp(16));
            	agenda.setUltimaExec(rs.getTimestamp(17));
            	agenda.setEh_historico(rs.getBoolean(15));
            	agenda.setReprocessarUltimasHoras(rs.getInt(18));
            	agenda.setExportacao(rs.getShort(19));
            	agenda.setUsuario(rs.getString(20));
            	agenda.setPrivacidade(rs.getInt(21));
            	agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt(22),rs.getInt(23),rs.getInt(24),rs.getString(26)));
            	agenda.getRelatoriosCfg().setHost((new Host(rs.getInt(25),rs.getString(27),rs.getString(28))));
            	agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt(24),rs.getString(30),new Integer(rs.getInt(31)),new Integer(rs.getInt(32)))));
            	agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt(23)),rs.getString(29))));
                agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));

                //Adicionando a data de execução
                agenda.setUltimaDataVerificadaExec(rs.getTimestamp("d.data"));
            	
                // One Agenda per row, so an agenda with several executed dates appears several
                // times.
                lista.add(agenda); 
            } //fim while
            
            // Closed before the result set, after all rows are read.
            stat.close();
            
            if(rs != null) rs.close();
            
            return lista;

 		}catch(SQLException e){
            // Besides the log, the message is also written to standard output.
            Log.escreveError("ServAgenda"," Erro ao buscar todas as agendas no Banco: " + e.getMessage() , e);
            System.out.println(e.getMessage());
            // Null signals a SQL error; an empty list means nothing matched.
            return null;
        }
		
	}
	
	//Busca as agendas por status e perfil cdrView no host corrente
	public ArrayList<Agenda> buscar(ArrayList<Agenda.STATUS> listaStatus, int idPerfil,boolean isHistorico){
		// Filters on the profile's cdrview id (not the local id_perfil), the current host id and
		// the history flag, plus the status list when not empty.
		Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscarTudo(1) - Buscando todos os registros do banco");
        
        //int com representação de booleano dentro do banco
        int intEhHistorico = (isHistorico? 1:0);
        
        //String com lista de status
        String statusLista = "";
        
        // Appended as the last condition in both branches below.
        String strHistorico = "a.eh_historico = " + intEhHistorico;
        
        // Same status list construction as in buscarTudo, trailing comma included.
        if (listaStatus.size() > 0){
        	
            //query de listagem de status	
            statusLista = " a.status IN(";            
            for (Agenda.STATUS status : listaStatus) {
            	statusLista += "'" + status.name() + "',";
            }
        }    

        Connection con = null;
        // Declared outside the try so the catch can log the query text.
        String sql = null;

        try{
        	            
            con = ConexaoBanco.getConnection();

            // Uses the same 34-column layout as buscarTudo, so the positional reads below match
            // it.
            sql = " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino, a.latencia, a.periodo, a.horaInicio, a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao, a.usuario, a.privacidade, r.id_relatorio_cfg,  r.id_tipo_relatorio, r.id_perfil, r.id_host, r.nome, h.nome, h.ip, t.nome, p.nome, p.id_perfilcdrview, p.permissao, a.status, d.data ";
		    sql +=  " FROM  Agenda  a INNER JOIN  Relatorios_cfg  r ON r.id_agenda = a.id_agenda  " ;
			sql +=  "INNER JOIN  host  h ON h.id_host = r.id_host  ";
			sql +=  "INNER JOIN  Perfil  p ON p.id_perfil = r.id_perfil  ";
			sql +=  "LEFT JOIN  Datas_execucoes  d ON d.id_agenda = a.id_agenda AND d.executou = 1  " ;
			sql +=  "INNER JOIN  Tipo_Relatorio  t ON t.id_tipo_relatorio = r.id_tipo_relatorio ";
		    
			//Recuperar o host corrente
			Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
			
            //se há status na lista
            if (listaStatus.size() > 0){
            	
            	// The last comma in the query at this point is the trailing one of the status
            	// list, so the cut below removes only it.
            	sql += " WHERE " + statusLista;
            	sql = sql.substring(0, sql.lastIndexOf(","));
            	sql += ") ";
            	// Profile, host and history conditions follow the closing parenthesis of the
            	// status list.
            	sql +="AND " 
					+  " p.id_perfilcdrview = " + idPerfil + " "
            		+  "AND "
            		+  " h.id_host = " + host.getIdHost().intValue() + " "
            		+  "AND " + strHistorico;
            	
            }else{
				// Without statuses the same three conditions form the whole WHERE clause.
				sql += " WHERE "
					+  " p.id_perfilcdrview = " + idPerfil + " "
					+  "AND "
					+  " h.id_host = " + host.getIdHost().intValue() + " "
					+  "AND " + strHistorico; 
            }

            //statement
            Statement stat = con.createStatement();

            // Logs the query at debug level before running it.
            Log.escreveDebug("ServAgenda", "SQL QUERY: " + sql);/*MENSAGEM DE DEBUG*/
            
            //executa 
            stat.execute(sql);
            
            //Result Set
            ResultSet rs = stat.getResultSet();
            
            //Listagem de agendas 
            ArrayList<Agenda> lista = new ArrayList<Agenda>();

            // Status is passed to the constructor and then set again from the same column.
            while(rs.next()){
            	Agenda agenda = new Agenda(
            			new Integer(rs.getInt(1)),
            			rs.getString(2),
            			rs.getString(3),
            			rs.getString("a.status"),
            			rs.getFloat(4),
            			rs.getShort(5),
            			rs.getTimestamp(6),
            			rs.getTimestamp(7),
            			rs.getInt(8),
            			rs.getInt(9)
            			);
            	agenda.setStatus(rs.getString("a.status"));	

            	// Only a message on standard output; a null status does not skip the row.
            	if(agenda.getStatus() == null){
            		System.out.println("O STATUS DA AGENDA " + agenda.getIdAgenda().intValue() + " EH NULO");
            	}
            	
            	// The rest of the mapping uses the same positions as buscarTudo.
            	agenda.setHoraInicio(rs.getTimestamp(10));
            	agenda.setHoraTermino(rs.getTimestamp(11));
            	agenda.setDiasDaSemana(rs.getString(12));
            	agenda.setDiasDoMes(rs.getString(13));
            	agenda.setSemanasDeOcorrencia(rs.getString(14));
            	agenda.setExecutadoEm(rs.getTimestamp(16));
            	agenda.setUltimaExec(rs.getTimestamp(17));
            	agenda.setEh_historico(rs.getBoolean(15));
            	agenda.setReprocessarUltimasHoras(rs.getInt(18));
            	agenda.setExportacao(rs.getShort(19));
            	agenda.setUsuario(rs.getString(20));
            	agenda.setPrivacidade(rs.getInt(21));
            	agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt(22),rs.getInt(23),rs.getInt(24),rs.getString(26)));
            	agenda.getRelatoriosCfg().setHost((new Host(rs.getInt(25),rs.getString(27),rs.getString(28))));
            	agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt(24),rs.getString(30),new Integer(rs.getInt(31)),new Integer(rs.getInt(32)))));
            	agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt(23)),rs.getString(29))));
            	// One nested query per row for the executed periods.
            	agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));

                //Adicionando a data de execução
                agenda.setUltimaDataVerificadaExec(rs.getTimestamp("d.data"));
                // With several executed dates the same agenda appears once per date.
                lista.add(agenda); 
            } //fim while
            
            stat.close();
            
            if(rs != null) rs.close();
            
            return lista;

 		}catch(SQLException e){
            // Logs the failing query next to the error, then returns null.
            Log.escreveError("ServAgenda","Erro ao buscar agenda: " + e.getMessage() , e);
            Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
            return null;
        }
		
	}
    
	/**
	 * Buscar Agendas por status
	 * @param listaStatus
	 * @param isHistorico
	 * @return lista de agendas ou null em caso de erro
	 * @deprecated Não funciona
	 */
	@Deprecated
	public ArrayList<Agenda> buscarTudoERROR(ArrayList<Agenda.STATUS> listaStatus , boolean isHistorico){
		// Builds an HQL query over the mapped Agenda entity through a Hibernate session instead of
		// JDBC, using the same status list and trailing-comma cut as the JDBC methods.
		Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscarTudo(2) - Buscando todos os registros do banco");
		//Instancia
		Session session = null; 
		
		
		try{
			// pegando Session
			session = HibernateUtil.getSession();
			//Query HQL 
			String sql = "from  Agenda  agenda ";
			//se há status na lista
			if (listaStatus.size() > 0){
				// Entity property names are used here, not table columns.
				sql += " where agenda.status IN(";
				
				for (Agenda.STATUS status : listaStatus) {
					sql += "'" + status.name() + "',";
				}

				// The only comma in this HQL text comes from the status list, so the last one is
				// the trailing comma.
				sql = sql.substring(0, sql.lastIndexOf(","));
				sql += ") ";
				sql +=" and agenda.eh_historico = ?";

			} else {
				// With no statuses the history flag is the only filter.
				sql += " where agenda.eh_historico = ?";
			}
			// The query has one positional parameter, the history flag.
			Query query = session.createQuery(sql);
			//parametro boolean de historico
			query.setBoolean(0 , isHistorico);
			//Listagem de agendas
			ArrayList<Agenda> lista = (ArrayList<Agenda>) query.list();
			// Flushes the session before it is closed in the finally block.
			session.flush();
			return lista;
		} catch (Exception e) {
            Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: " + e.getMessage(),e);
			return null;
		}
		 finally {
			 // The session is closed on every path, including after an exception.
			 if(session != null)
					session.close();
		}	 		
	}

    /**
     * Buscar agenda por status Agenda
     * @param status
     * @param isEspera
     * @return lista de agendas ou null em caso de erro
     */
	public ArrayList<Agenda> buscarPorStatus(Agenda.STATUS status , boolean isEspera){
		// The isEspera flag only changes which execution rows the outer join may match, not which
		// agendas are returned.
		String sql = "";
		Connection con = null;
		
        //Recuperar o host corrente
        String ip = ConfigXml.getInstance().getIp();
		
		// Host lookup happens outside the try, so a missing host throws to the caller.
		Host h = daoRelatorioCfg.buscarHost(ip);

		// Empty by default, so without isEspera the join matches execution rows whatever their
		// executou value.
		String dataNaoExecutou = "";
		if(isEspera){
			// Placed in the ON clause of the outer join, so agendas with no waiting row are still
			// returned, with d.data NULL. Example: isEspera true appends " AND d.executou = 0 "
			// after "d.id_agenda = a.id_agenda".
			dataNaoExecutou = " AND d.executou = 0 ";
		}
		
		// Position layout: 22 to 26 report configuration, 27 host name, 28 type name, 29 profile
		// name, 30 cdrview id, 31 permission, 32 status, 33 d.data.
		try {
			
			//Get Conexao Banco
			con = ConexaoBanco.getConnection();
			
			//Query completa
			sql =   " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino,  a.latencia, a.periodo, a.horaInicio,  a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao,a.usuario,a.privacidade,"
				  + "r.id_relatorio_cfg,r.id_tipo_relatorio, r.id_perfil,r.id_host,r.nome,h.nome,t.nome,p.nome,p.id_perfilcdrview,p.permissao, a.status, d.data  "
				  + " FROM  Agenda  a INNER JOIN  Relatorios_cfg  r ON r.id_agenda = a.id_agenda  ";
			// The host is joined by IP text and also filtered by host id in the WHERE clause.
			sql +=  " INNER JOIN  host  h ON h.ip = \"" + ip + "\"";
			sql +=  " INNER JOIN " + " Perfil "         + " p ON p.id_perfil = r.id_perfil ";
			sql +=  " INNER JOIN "  + " Tipo_Relatorio " + " t ON t.id_tipo_relatorio = r.id_tipo_relatorio ";
			// Depending on isEspera, this join may yield one row per execution date of an agenda.
			sql +=  " LEFT JOIN "  + " Datas_execucoes " + " d ON d.id_agenda = a.id_agenda " + dataNaoExecutou;
			// With no % in the pattern, LIKE acts as an equality test on the enum name.
			sql +=  " WHERE "
				  + " a.status LIKE \"" + status.name() + "\"" 
			      + " AND r.id_host = " + h.getIdHost().intValue() + " ;";
			
			//statement 
			Statement stat = con.createStatement();
			//executa 
			stat.execute(sql);
			//Result Set
			ResultSet rs = stat.getResultSet();
			//Listagem de agendas 
			ArrayList<Agenda> lista = new ArrayList<Agenda>();
			// Status comes from position 32 because the host IP is not selected here.
			while(rs.next()){
				
				Agenda agenda = new Agenda(
						new Integer(rs.getInt(1)),  //id_agenda
						rs.getString(2),			//nome
						rs.getString(3),			//Periodicidade -> enum
						rs.getString(32),				//a.status
						rs.getFloat(4),				//Progresso
						rs.getShort(5),				//Infinito
						rs.getTimestamp(6),			//Inicio
						rs.getTimestamp(7),			//Termino
						rs.getInt(8),				//Latencia
						rs.getInt(9)				//Período
						);

				// Same mapping positions 10 to 21 as the other host-filtered queries.
				agenda.setHoraInicio(rs.getTimestamp(10));					  
				agenda.setHoraTermino(rs.getTimestamp(11));	
				agenda.setDiasDaSemana(rs.getString(12));
				agenda.setDiasDoMes(rs.getString(13));
				agenda.setSemanasDeOcorrencia(rs.getString(14));
				agenda.setExecutadoEm(rs.getTimestamp(16));
				agenda.setUltimaExec(rs.getTimestamp(17));
				agenda.setEh_historico(rs.getBoolean(15));
				agenda.setReprocessarUltimasHoras(rs.getInt(18));
				agenda.setExportacao(rs.getShort(19));
				agenda.setUsuario(rs.getString(20));
				agenda.setPrivacidade(rs.getInt(21));
				// Report configuration from positions 22, 23, 24 and 26.
				agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt(22), rs.getInt(23), rs.getInt(24), rs.getString(26)));
				//Host
				agenda.getRelatoriosCfg().setHost((new Host(rs.getInt(25), rs.getString(27), ip)));
				//Perfil
                agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt(24),rs.getString(29),new Integer(rs.getInt(30)),new Integer(rs.getInt(31)))));
                //Tipo Relatorio
				agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt(23)),rs.getString(28))));
                
                // Executed periods are loaded per row, so a repeated agenda loads them again.
                agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));

                //Adicionando a data de execução
                agenda.setUltimaDataVerificadaExec(rs.getTimestamp("d.data"));
				
				// One Agenda per joined row, repeated for each execution date that joined.
				lista.add(agenda);             
			}
			
			// Closed before the result set, after all rows were read.
			stat.close();
			if(rs != null) rs.close();
			// Empty list when nothing matches.
			return lista;

		} catch (Exception e) {
            // Logs the failing query as well, then returns null.
            Log.escreveError("ServAgenda","Erro ao buscar agenda , por status,  no Banco : "+ e.getMessage(),e);
            Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
			//retorna null
			return null;
			
		}
	}
	
    /**
     * Buscar agenda por status ordenada por data de início
     * @param status
     * @return lista de agendas ou null em caso de erro
     */
	public ArrayList<Agenda> buscarPorStatusOrderByDate(Agenda.STATUS status){
		// Same query as buscarPorStatus for executed dates, with the order by start date added.
		String sql = "";
		Connection con = null;
		
        //Recuperar o host corrente
        String ip = ConfigXml.getInstance().getIp();
		
		// Must find a host for the configured IP; a null here throws to the caller.
		Host h = daoRelatorioCfg.buscarHost(ip);

		// Any exception in the block, not only SQLException, ends in a null return.
		try {
			//Get Conexao Banco
			con = ConexaoBanco.getConnection();
			
			//Query completa 
			sql =   " SELECT  a.id_agenda, a.nome,  a.periodicidade, a.progresso, a.infinito, a.inicio, a.termino,  a.latencia, a.periodo, a.horaInicio,  a.horaTermino, a.dias_da_semana, a.dias_do_mes, a.semanas_de_ocorrencia, a.eh_historico, a.executado_em, a.ultima_exec, a.reprocessarUltimasHoras, a.exportacao,a.usuario,a.privacidade,"
				  + "r.id_relatorio_cfg,r.id_tipo_relatorio, r.id_perfil,r.id_host,r.nome,h.nome,t.nome,p.nome,p.id_perfilcdrview,p.permissao, a.status, d.data  "
				  + " FROM  Agenda  a INNER JOIN  Relatorios_cfg  r ON r.id_agenda = a.id_agenda  ";
			// Only the current host's configurations match, through the IP join and the host id
			// filter.
			sql +=  " INNER JOIN  host  h ON h.ip = \"" + ip + "\"";
			sql +=  " INNER JOIN " + " Perfil "         + " p ON p.id_perfil = r.id_perfil ";
			sql +=  " INNER JOIN "  + " Tipo_Relatorio " + " t ON t.id_tipo_relatorio = r.id_tipo_relatorio ";
			// Only executed rows (executou = 1) join, so d.data is the executed date or NULL.
			sql +=  " LEFT JOIN "  + " Datas_execucoes " + " d ON d.id_agenda = a.id_agenda AND d.executou = 1 ";
			// Rows come back by a.inicio ascending, so callers get the earliest scheduled agenda
			// first.
			sql +=  " WHERE "
				  + " a.status LIKE \"" + status.name() + "\"" 
				  + " AND r.id_host = " + h.getIdHost().intValue() + " "
				  + " ORDER BY "
				  + "a.inicio asc";
			
			//statement 
			Statement stat = con.createStatement();
			//executa 
			stat.execute(sql);
			
			//Result Set
			ResultSet rs = stat.getResultSet();
			//Listagem de agendas 
			ArrayList<Agenda> lista = new ArrayList<Agenda>();
			// Same 33-column layout as buscarPorStatus: status at 32, d.data at 33.
			while(rs.next()){
				Agenda agenda = new Agenda(
						new Integer(rs.getInt(1)),  //id_agenda
						rs.getString(2),			//nome
						rs.getString(3),			//Periodicidade -> enum
						rs.getString(32),				//Status -> enum                        
						rs.getFloat(4),				//Progresso
						rs.getShort(5),				//Infinito
						rs.getTimestamp(6),			//Inicio
						rs.getTimestamp(7),			//Termino
						rs.getInt(8),				//Latencia
						rs.getInt(9)				//Período
						);
				// Positions 10 to 21 are mapped as in the other host-filtered reads.
				agenda.setHoraInicio(rs.getTimestamp(10));					  //hora inicio
				agenda.setHoraTermino(rs.getTimestamp(11));	  				  //hora termino
				agenda.setDiasDaSemana(rs.getString(12));					  //dias da semana
				agenda.setDiasDoMes(rs.getString(13));						  //dias do mes
				agenda.setSemanasDeOcorrencia(rs.getString(14));			  //semanas de ocorrencia
				agenda.setExecutadoEm(rs.getTimestamp(16));					  //executado em
				agenda.setUltimaExec(rs.getTimestamp(17));					  //ultima execução
				agenda.setEh_historico(rs.getBoolean(15));					  //eh historico
				agenda.setReprocessarUltimasHoras(rs.getInt(18));	          //reprocessar ultimas horas
				agenda.setExportacao(rs.getShort(19));
				agenda.setUsuario(rs.getString(20));
				agenda.setPrivacidade(rs.getInt(21));
				// The report configuration again takes positions 22, 23, 24 and 26.
				agenda.setRelatoriosCfg(new RelatoriosCfg(rs.getInt(22), rs.getInt(23),rs.getInt(24), rs.getString(26)));
				//Host
				agenda.getRelatoriosCfg().setHost((new Host(rs.getInt(25), rs.getString(27), ip)));
				//Perfil
                agenda.getRelatoriosCfg().setPerfil((new Perfil(rs.getInt(24),rs.getString(29),new Integer(rs.getInt(30)),new Integer(rs.getInt(31)))));
                //Tipo Relatorio
				agenda.getRelatoriosCfg().setTipoRelatorio((new TipoRelatorio(new Integer(rs.getInt(23)),rs.getString(28))));

                // One extra query per row for the executed periods.
                agenda.setPeriodosExecutados(this.recuperaPeriodosExecutados(agenda));
				
                //Adicionando a data de execução
                agenda.setUltimaDataVerificadaExec(rs.getTimestamp("d.data"));
                
				// Added in query order, keeping the ascending start date order.
				lista.add(agenda);             
			}
			
			stat.close();
			
			if(rs != null) rs.close();
			
			// Empty list if no agenda of this host has the status.
			return lista;

		} catch (Exception e) {
            // The query text is logged next to the error before null is returned.
            Log.escreveError("ServAgenda","Erro ao buscar agenda no Banco, por status, ordenado pela data: "+ e.getMessage(),e);
            Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
            //retorna null
			return null;
			
		}
		
	}

	/**
	 * Atualiza a agenda se o seu relatório já possuir agenda; caso contrário, insere.
	 */
	public boolean salvarOuAtualizar(Agenda agenda) {
		
		// Returns true only if the chosen update or insert succeeded.
		Log.escreveDebug("ServAgenda","Agenda slavar ou atualizar - Atualizando registro do banco");
		
		// Holds the class lock, and atualizar and inserir take the same lock again; Java monitors
		// are reentrant, so the nested calls do not block.
		synchronized (DAOAgendaJDBC.class) {
		
			try {
                // The agenda's host is replaced by the configured one before the lookup, so the
                // search below uses the local IP.
                Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
               
                // Overwrites whatever host the caller had set.
                agenda.getRelatoriosCfg().setHost(host); 
                
				// Requires a non-null status; a null one throws and the catch returns false.
				Log.escreveDebug("ServAgenda","Atualizando agenda ("+agenda.getIdAgenda()+") status:"+agenda.getStatus().name());
				
                //Buscando o relatório da agenda
                RelatoriosCfg rel = daoRelatorioCfg.buscar(agenda.getRelatoriosCfg().getIdRelatorioCfg(), agenda.getRelatoriosCfg().getTipoRelatorio().getIdTipoRelatorio(), agenda.getRelatoriosCfg().getPerfil().getIdPerfil(),agenda.getRelatoriosCfg().getHost().getIp());
                
                // An existing configuration that already points to an agenda leads to an update; a
                // missing configuration, or one without an agenda, leads to an insert.
                if(rel != null && rel.getAgenda() != null){
                    //Atualizar
                    if(!this.atualizar(agenda)) return false;
                }else{
                    //Inserir
                    if(this.inserir(agenda) == null) return false;
                }
			}catch (Exception e) {
                // Also catches NullPointerExceptions from missing report type or profile objects
                // and reports them as a failure.
                Log.escreveError("ServAgenda","Erro ao inserir agenda no Banco: " + e.getMessage(),e);
				return false;
			}
			// Reached only when the chosen branch did not return false.
			return true;
		}
	}

	/**
	 * Realiza a inserção de um novo registro na agenda.
	 * 
	 * @param agenda - Agenda a ser inserida.
	 * @return o objeto Agenda com o id inserido, ou null em caso de erro
	 */
	public Agenda inserir(Agenda agenda) {
		
		// Returns the same Agenda object with its new id set, or null on a SQL error.
		Log.escreveDebug("ServAgenda","Agenda inserir- Inserindo registro no banco");
		
		// Used heap in bytes, logged in kilobytes by integer division: 52,428,800 bytes used gives
		// 51200 K.
		long memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Log.escreveDebug("ServAgenda"," \n >>>> MEMORIA USADA NA INSERCAO "+(memory/1024)+" K \n");
        
        // Kept for the info log after the insert; they stay empty if no report configuration is
        // present.
        String nomeRel = "";
        String nomePerfil = "";
        String nomeAgenda = "";

		//instancia
		String sql	= ""; 
		Connection con 		= null;
		Timestamp timeStamp = null;
		Time time 			= null;
		PreparedStatement pst = null;
		
		// Same class lock as the other write methods.
		synchronized (DAOAgendaJDBC.class) {
		
			try{
				//Conexão
				con = ConexaoBanco.getConnection();
				// The host may be null; the info log is skipped then, but the null is still stored
				// on the configuration and profile.
				Host h = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
				if( h != null) {
					Log.escreveInfo("ServAgenda", new StringBuilder(String.valueOf(h.getIp())).append(" - ").append(h.getNome()).append("\n").toString());
				}
                // The report configuration and its profile both get the current host before the
                // row is written.
                agenda.getRelatoriosCfg().setHost(h);
                
                agenda.getRelatoriosCfg().getPerfil().setHost(h);
                
				// 24 columns and 24 placeholders; processando is not part of this insert.
				sql =   " INSERT INTO  Agenda  ( status,  nome, periodicidade, progresso, infinito, inicio, termino, latencia, periodo, horaInicio, horaTermino, dias_da_semana, dias_do_mes, semanas_de_ocorrencia, eh_historico, executado_em, ultima_exec, reprocessarUltimasHoras, exportacao, usuario, privacidade,id_relatorio_cfg,id_tipo_relatorio,id_perfil )"
					+ 	" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                
				// Asks the driver for the generated id so it can be copied back onto the agenda.
				pst = con.prepareStatement(sql , Statement.RETURN_GENERATED_KEYS);
                
                //Setando os valores para InserT
                pst.setString(1, agenda.getStatus().name());
 				// Parameter order must follow the column list above exactly, since every bind is
 				// positional.
 				pst.setString(2, agenda.getNome());
                pst.setString(3, agenda.getPeriodicidade().name());
                pst.setFloat(4, agenda.getProgresso());
                pst.setShort(5, agenda.getInfinito());
                // Reset before each optional date, so a null date is written as SQL NULL instead
                // of reusing the previous value.
                timeStamp = null;
                if (agenda.getInicio()!=null) {
                    timeStamp = new Timestamp(agenda.getInicio().getTime());
                }
                pst.setTimestamp(6, timeStamp);
                timeStamp = null;
                if (agenda.getTermino()!=null) {
                    timeStamp = new Timestamp(agenda.getTermino().getTime());
                }
                pst.setTimestamp(7, timeStamp);
                pst.setInt(8, agenda.getLatencia());
                pst.setInt(9, agenda.getPeriodo());
                // horaInicio and horaTermino are bound as SQL TIME values, so only the time of day
                // is sent.
                time = null;
                if (agenda.getHoraInicio()!=null) {
                    time = new Time(agenda.getHoraInicio().getTime());
                }
                pst.setTime(10, time);
                time = null;
                if (agenda.getHoraTermino()!=null) {
                    time = new Time(agenda.getHoraTermino().getTime());
                }
                pst.setTime(11, time);
 				pst.setString(12, agenda.getDiasDaSemana());
 				pst.setString(13, agenda.getDiasDoMes());
 				pst.setString(14, agenda.getSemanasDeOcorrencia());
                // The history flag is stored as 1 or 0.
                pst.setInt(15, agenda.isEh_historico()? 1:0);
                timeStamp = null;
                if (agenda.getExecutadoEm()!=null) {
                    timeStamp = new Timestamp(agenda.getExecutadoEm().getTime());
                }
                pst.setTimestamp(16, timeStamp);
                timeStamp = null;
                if (agenda.getUltimaExec()!=null) {
                    timeStamp = new Timestamp(agenda.getUltimaExec().getTime());
                }
 				pst.setTimestamp(17, timeStamp);
 				pst.setInt(18, agenda.getReprocessarUltimasHoras());
				pst.setShort(19, agenda.getExportacao());
				pst.setString(20, agenda.getUsuario());
				pst.setInt(21, agenda.getPrivacidade());
				// The three foreign keys come from the report configuration and its type and
				// profile; each must be present or a NullPointerException escapes, because only
				// SQLException is caught.
				pst.setInt(22, agenda.getRelatoriosCfg().getIdRelatorioCfg());
                pst.setInt(23, agenda.getRelatoriosCfg().getTipoRelatorio().getIdTipoRelatorio());
                pst.setInt(24, agenda.getRelatoriosCfg().getPerfil().getIdPerfil());
                
                //Executando e retornando os IDs
                pst.execute();
                
				// Read after the insert to find the new id.
				ResultSet rs = pst.getGeneratedKeys();
                
				//setando o ID da agenda
				while(rs.next()) 	agenda.setIdAgenda(new Integer(rs.getInt(1)));					
 
                
                nomeAgenda = agenda.getNome();
                
                RelatoriosCfg rel = agenda.getRelatoriosCfg();
                
                // The configuration was already used above, so this check only guards the log
                // block.
                if(rel != null){
                    
                    nomeRel = rel.getNome();
                    nomePerfil = rel.getPerfil().getNome();
                    
                    // The log reads the host IP, so a null host from the lookup throws here.
                    Log.escreveInfo("ServAgenda", 
                            "\n Inserida nova Agenda no Banco " + 
                            "\n\n-------------------------------------" +
                            "\n-\tNome Perfil: " + nomePerfil + "\n" +
                            "-\tNome Relatorio: " + nomeRel + "\n" + 
                            "-\tNome Agenda: " + nomeAgenda + "\n" + 
                            "-\tId Agenda: " + agenda.getIdAgenda().intValue() + "\n" + 
                            "-\tData Agenda: " + agenda.getExecutadoEm() + "\n" +
                            "-\tHost: " + agenda.getRelatoriosCfg().getHost().getIp() + "\n" + 
                            "-------------------------------------\n"
                    );
                    
                }
                
				// Closed only on the success path; the catch returns without closing.
				pst.close();
				if(rs != null ) rs.close();
                
				// The caller gets the same instance, now carrying the generated id.
				return agenda;
			} catch (SQLException e) {
                // The statement is also logged; it prints as null if preparation failed.
                Log.escreveError("ServAgenda","Erro ao inserir agenda no Banco: " + e.getMessage(),e);
                Log.escreveError("ServAgenda", "" + pst);
				return null;
			}
		}//fim synchronized
	}

	/**
	 * Realiza a atualização de um registro na agenda.  
	 * 
	 * @param agenda
	 * @return boolean (TRUE para sucesso e FALSE para erro)
	*/
	public boolean atualizar(Agenda agenda) {

		// Writes every editable Agenda column, including processando, then updates the linked
		// report configuration.
		Log.escreveDebug("ServAgenda","Agenda atualizar - Atualizando registro do banco");
		String sql = "";
		Connection con = null;
		Timestamp timeStamp = null;
		PreparedStatement pst = null;
		
		// Same class lock as inserir, so an insert and an update never run at the same time in
		// this JVM.
		synchronized (DAOAgendaJDBC.class) {
		
			try {
				
				con = ConexaoBanco.getConnection();

                // The configuration's host is replaced by the current one before it is saved
                // further down.
                Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());

                agenda.getRelatoriosCfg().setHost(host); 
                
                // Requires a non-null status; otherwise a NullPointerException escapes, since only
                // SQLException is caught.
                Log.escreveDebug("ServAgenda","Atualizando agenda ("+agenda.getIdAgenda()+") status:"+agenda.getStatus().name());
                
				// 22 assigned columns plus the id in the WHERE clause make 23 parameters; foreign
				// keys are not updated here.
				sql = " UPDATE  Agenda  SET "
					+ "status = ?, " //status
					+ " nome = ?, " //nome
					+ "periodicidade = ?, " //periodicidade
					+ "progresso = ?, "
					+ "infinito = ?, "
					+ "inicio = ?, "
					+ "termino = ?, "
					+ "latencia = ?, "
					+ "periodo = ?, "
					+ "horaInicio = ?, "
					+ "horaTermino = ?, "
					+ "dias_da_semana = ?, "
					+ "dias_do_mes = ?, "
					+ "semanas_de_ocorrencia = ?, "
					+ "eh_historico = ?, "
					+ "executado_em = ?, "
					+ "ultima_exec = ?, "
					+ "reprocessarUltimasHoras  = ?, "
					+ "exportacao  = ?, "
					+ "usuario  = ?, "
					+ "privacidade  = ?, "
                    + "processando = ? " 
					+ " WHERE id_agenda = ? ";

				//preparando a Query
				pst = con.prepareStatement(sql);
				//status
				pst.setString(1, agenda.getStatus().name());
				//nome
	 			pst.setString(2, agenda.getNome());
	 			//Periodicidade
	            pst.setString(3, agenda.getPeriodicidade().name());
				//progresso
	            pst.setFloat(4, agenda.getProgresso());
                //infinito
                pst.setShort(5, agenda.getInfinito());
                //Inicio
                if ( agenda.getInicio()!=null  ){
                	// timeStamp is still null from its declaration, so no reset is needed before
                	// this first date.
                	timeStamp = new Timestamp(agenda.getInicio().getTime());
                }
                // A null start date is written as SQL NULL.
                pst.setTimestamp(6, timeStamp);
                //Termino
                timeStamp = null;
                // Each later date resets the variable first so a null is never replaced by the
                // previous value.
                if ( agenda.getTermino()!=null  ){
                	timeStamp = new Timestamp(agenda.getTermino().getTime());
                }
                pst.setTimestamp(7, timeStamp);                
                //latencia
                pst.setInt(8, agenda.getLatencia());
                //periodo
                pst.setInt(9, agenda.getPeriodo());
                //horaInicio
                timeStamp = null;
                // Here the hour columns are bound as timestamps, carrying the full date and time
                // value.
                if ( agenda.getHoraInicio()!=null  ){
                	timeStamp = new Timestamp(agenda.getHoraInicio().getTime());
                }
                pst.setTimestamp(10, timeStamp);
                //horaTermino
                timeStamp = null;
                if ( agenda.getHoraTermino()!=null  ){
                	timeStamp = new Timestamp(agenda.getHoraTermino().getTime());
                }
                pst.setTimestamp(11, timeStamp);
                //dias_da_semana
                pst.setString(12, agenda.getDiasDaSemana());
                //dias_do_mes
                pst.setString(13, agenda.getDiasDoMes());
                //semanas_de_ocorrencia
                pst.setString(14, agenda.getSemanasDeOcorrencia());
                //eh_historico
                pst.setInt(15, agenda.isEh_historico()? 1:0);
                //DataExcecução
                timeStamp = null;
                // Execution date and last execution follow the same null handling.
                if ( agenda.getExecutadoEm()!=null  ){
                	timeStamp = new Timestamp(agenda.getExecutadoEm().getTime());
                }
                pst.setTimestamp(16, timeStamp);
                //Ultima Execução
                timeStamp = null;
                if ( agenda.getUltimaExec()!= null){
                	timeStamp = new Timestamp(agenda.getUltimaExec().getTime());
                } 
 				pst.setTimestamp(17, timeStamp);
 				//ReprocessarUltimaHora
 				pst.setInt(18, agenda.getReprocessarUltimasHoras());
				//exportacao
				pst.setShort(19, agenda.getExportacao());
				//usuario
				pst.setString(20, agenda.getUsuario());
				//privacidade
				pst.setInt(21, agenda.getPrivacidade());
                // processando
                pst.setInt(22, agenda.isProcessando() ? 1 : 0);
				//agenda			                		
				pst.setInt(23, agenda.getIdAgenda());
								
								
				// The statement's string form is written to standard output before execution.
				sql = pst.toString();
				System.out.println(sql);
				//executa
				pst.executeUpdate();

				// Links the configuration back to this agenda when it has none, so the
				// configuration update below sees its agenda.
				if(agenda.getRelatoriosCfg().getAgenda()==null){
					agenda.getRelatoriosCfg().setAgenda(agenda);
				}
				//Atualizar Relatórios
				daoRelatorioCfg.atualizar(agenda.getRelatoriosCfg());
                
				// The result of the configuration update is not checked; true is returned once the
				// Agenda UPDATE ran.
				pst.close();
									
				return true;
					
			} catch (SQLException e) {
                // Any SQL error in the Agenda update or its preparation returns false.
                Log.escreveError("ServAgenda","Erro ao atualizar agenda: " + e.getMessage(),e);
                Log.escreveError("ServAgenda", "SQL QUERY: " + pst);
				return false;			
			}
		}
		
	}

	
	/**
	 * Realiza o delete de um registro na tabela Agenda.  
	 * 
	 * @param idAgenda
	 * @return boolean (TRUE para sucesso e FALSE para erro)
	 */
	public boolean deletar(int idAgenda){
		
		// Removes only the Agenda row; related rows in other tables are not touched here.
		Log.escreveDebug("ServAgenda","Agenda deletar - Deletando registro do banco");
		String sql = "";
		Connection con = null;		
		try {
			//conexão
			con = ConexaoBanco.getConnection();
			// The int id is added to the text as digits.
			sql = " DELETE FROM  Agenda  WHERE " + " id_agenda = " + idAgenda + ";";			

			//Statement 
			Statement stat = con.createStatement();			
			//execute
			stat.executeUpdate(sql);
			// The number of deleted rows is not checked, so a missing id still returns true.
			stat.close();	
            Log.escreveDebug("ServAgenda","Agenda com ID: " + idAgenda + " Deletado do banco.");
		} catch (SQLException e) {
            // The query text is logged along with the error.
            Log.escreveError("ServAgenda","Erro ao deletar agenda no Banco: " + e.getMessage(),e);
            Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Retorna a periodicidade da agenda.
	 * @param idAgenda
	 * @return lista de dias de periodicidade Mensal
	 */
	public String recuperaPeriodicidadeMES(Integer idAgenda){
		// Reads the dias_do_mes text of one agenda; an id with no row gives an empty string.
		Log.escreveDebug("ServAgenda","Agenda - Buscando todos os períodos cadastrados para a agenda.");    	
		Connection con = null;
		// Stays empty when the query returns no row.
		String listaPeriodos = "";
	    String sql = null;
		try {
			
			con = ConexaoBanco.getConnection();
			// The Integer id is added to the text as its decimal form; a null id throws inside the
			// try and returns null.
			sql = " SELECT "
					+ " a.dias_do_mes "
					+ "FROM "
					+ "Agenda a " 
					+ "WHERE a.id_agenda= " + idAgenda.toString();
			
			Statement stat = con.createStatement();
			stat.execute(sql);			
			ResultSet rs = stat.getResultSet();
			// With several rows the last one wins, though the filter is on the agenda id.
			while (rs.next()) {
				// A NULL dias_do_mes makes the String copy throw, and the catch turns that into a
				// null return.
				listaPeriodos = new String(rs.getString("a.dias_do_mes"));
			}
			stat.close();
			if (rs != null){
				rs.close();
			} 
				
		} catch (Exception e) {
            // Logs the exception and the query; the message text mentions a profile although this
            // reads an agenda.
            Log.escreveError("ServAgenda","Erro ao inserir perfil: " + e,e);
            Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
			// Null means an error or a NULL value; an empty string means no such agenda.
			return null;
		}
		//retorno do mes
		return listaPeriodos;		
	}
	
	
	/**
	* Representação em ArrayList das agendas do DB, com a data de execução e o nome do arquivo
	* 
	* @param idRelatorio
	* @param idTipoRelatorio
	* @param idPerfil
	* @return lista no formato "data;arquivo" ou null em caso de erro
	*/
	public ArrayList<String> buscarAgendasProcessadas(int idRelatorio , int idTipoRelatorio, int idPerfil){
        // Lists the executions of one report configuration on the current host as "date;file"
        // strings.
        Log.escreveDebug("ServAgenda","");
        //Instancia 
		String sql = "";
		
        //Recuperar o host corrente
        String ip = ConfigXml.getInstance().getIp();
		
		// The host id limits the configurations below; a missing host throws before the try.
		Host h = daoRelatorioCfg.buscarHost(ip);
		
        Connection con = null;
        
		try {
			
			con = ConexaoBanco.getConnection();
			
			// Implicit joins across four tables; the profile table adds no columns, it only
			// requires the profile to exist.
			sql = " SELECT  d.data_execucao, d.nome_arquivo  "
				+ " FROM  relatorios_cfg r,agenda a, perfil p,datas_execucoes d "
				
				+ " WHERE "
				+ " r.id_relatorio_cfg = a.id_relatorio_cfg "
				+ " AND "
				+ " r.id_perfil = p.id_perfil "
				+ " AND "
				+ " a.id_agenda = d.id_agenda "
				+ " AND "
				+ " r.id_relatorio_cfg = " + idRelatorio
				+ " " 
				+ " AND "
				+ " r.id_host = " + h.getIdHost().intValue()
				+ " AND "
				+ " r.id_tipo_relatorio = " + idTipoRelatorio
				+ " AND "
				+ " r.id_perfil = " + idPerfil;
			
			//statement 
			Statement stat = con.createStatement();
			//executa 
			stat.execute(sql);
			//Result Set
			ResultSet rs = stat.getResultSet();
			//Listagem de agendas 
			ArrayList<String> lista = new ArrayList<String>();
			// A row becomes "date;file" only when the file name is non-empty; rows with a NULL or
			// empty name are left out.
			while(rs.next()){
                // A read error on one row is swallowed and that row skipped, so the loop goes on
                // with the next.
                try{
                    String aux = "";
                    // The date part is the driver's string form of data_execucao, followed by a
                    // semicolon.
                    aux = rs.getString("d.data_execucao") + ";";
                    String verificar = rs.getString("d.nome_arquivo");
                    
                    if(verificar != null && verificar.length() != 0){
                        aux += verificar;
                        lista.add(aux);             
                    }
                    
           		}catch (SQLException e) {
           			
        		}
			}//fim while
			
			stat.close();
			if(rs != null) rs.close();
			
			// Empty when the configuration has no execution with a file name.
			return lista;

		} catch (SQLException e) {
            Log.escreveError("ServAgenda","Erro ao buscar agenda: " + e.getMessage(),e);
			//retorna null
			return null;
			
		}
		
	}	

    /**
     * Recupera a data da ultima agenda processada
     * @param idRelatorio
     * @param idTipoRelatorio
     * @param idPerfil
     * @return data da ultima execução ou null
     */
    public Date buscarUltimaAgendaProcessada(int idRelatorio , int idTipoRelatorio, int idPerfil){
        // Same joins and filters as buscarAgendasProcessadas, but returns only the latest
        // execution date.
        Log.escreveDebug("ServAgenda","");
        //Instancia 
		String sql = "";
		
        //Recuperar o host corrente
        String ip = ConfigXml.getInstance().getIp();
        // A missing host throws before the try.
        Host h = daoRelatorioCfg.buscarHost(ip);
        
        Connection con = null;
        
		try {
			
			con = ConexaoBanco.getConnection();
			
			// max over the matched rows gives exactly one row, holding NULL when nothing matched.
			sql = " SELECT  max(d.data_execucao)  "
				+ " FROM  relatorios_cfg r,agenda a, perfil p,datas_execucoes d "
				
				+ " WHERE "
				+ " r.id_relatorio_cfg = a.id_relatorio_cfg "
				+ " AND "
				+ " r.id_perfil = p.id_perfil "
				+ " AND "
				+ " a.id_agenda = d.id_agenda "
				+ " AND "
				+ " r.id_relatorio_cfg = " + idRelatorio
				+ " " 
				+ " AND "
				+ " r.id_host = " + h.getIdHost().intValue()
				+ " AND "
				+ " r.id_tipo_relatorio = " + idTipoRelatorio
				+ " AND "
				+ " r.id_perfil = " + idPerfil;

			//statement 
			Statement stat = con.createStatement();
			//executa 
			stat.execute(sql);
			//Result Set
			ResultSet rs = stat.getResultSet();
			
            // Stays null when the aggregate is NULL.
            Date dataAux = null;
			while(rs.next()){
                try{
                    // A read error is swallowed and leaves dataAux null.
                    dataAux = rs.getTimestamp(1);
                    
           		}catch (SQLException e) {
        		}
			}//fim while
			
			stat.close();
			if(rs != null) rs.close();
			
			// Null can mean no execution found, a read error on the row, or a SQL error below.
			return dataAux;

		} catch (SQLException e) {
            Log.escreveError("ServAgenda","Erro ao buscar agenda: " + e.getMessage(),e);
			//retorna null
			return null;
			
		}
                
    }

    /**
     * Realiza a exclusão de agendas processadas
     * 
     * @param nomeArquivoAgenda
     * @return TRUE para sucesso e FALSE para erro
     */
    public boolean excluiAgendasProcessadas (String nomeArquivoAgenda){
		
        // Deletes execution rows by file name, whatever agenda they belong to.
        Log.escreveDebug("ServAgenda","");
		String sql = "";
		Connection con = null;		
		try {
			//conexão
			con = ConexaoBanco.getConnection();
			// The file name is bound as a parameter instead of added to the text.
			sql = " DELETE FROM  datas_execucoes  WHERE " + " nome_arquivo = ?";			

			//Statement 
			PreparedStatement pst = con.prepareStatement(sql);
			// Every datas_execucoes row with exactly this name is removed; none matching still
			// returns true.
			pst.setString(1, nomeArquivoAgenda);
			//execute
			pst.executeUpdate();
			// The deleted count is not checked.
			pst.close();	
            Log.escreveDebug("ServAgenda","Removendo de datas_execucoes o arquivo " + nomeArquivoAgenda);
		} catch (SQLException e) {
            Log.escreveError("ServAgenda","excluiAgendasProcessadas - Erro : " + e.getMessage(),e);
			// Only a SQL error makes this return false.
			return false;
		}
		return true;
        
    }
    
   
}//fim da classe...
