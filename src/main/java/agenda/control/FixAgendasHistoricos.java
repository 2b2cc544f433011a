/*
 * Copies report schedules from a per-profile client connection (ConexaoCli) into the database as
 * Agenda and RelatoriosCfg rows. iniciaFix first calls fixPerfil to store profiles, then picks the
 * profiles to process: all stored ones, or only the named one. For each profile it opens a
 * connection, stores it in the shared servcli field, and runs fixHistorico and fixAgenda for every
 * report type. Both of those read servcli, so they must run after it is set. Both decode '1'/'0'
 * flag strings through pegaValores, pegaValoresSemanais, pegaOcorrencia and verificaPeriodicidade.
 */
package agenda.control;

import Interfaces.iConfiguracao;
import Interfaces.iEventoAg;
import Interfaces.iHistorico;
import Interfaces.iListaEventos;
import Interfaces.iListaHistoricos;
import Interfaces.iListaPerfis;
import Interfaces.iListaRelatorios;
import Interfaces.iPerfil;
import Interfaces.iRelatorio;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.OCORRENCIA;
import agenda.beans.dominio.Agenda.PERIODICIDADE;
import agenda.beans.dominio.Agenda.SEMANA;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.beans.outros.ConexCli;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoCli;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAOPerfilJDBC;
import agenda.dao.DAORelatorioCfgJDBC;
import agenda.dao.DAOTipoRelatorioJDBC;
import agenda.util.Log;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FixAgendasHistoricos {
	/**
	 * Used only by testaHistorico, where it is passed as the connection id for walking the history
	 * list.
	 */
	private int QTD_CLI_TOTAL = 66;
	private ArrayList<Perfil> listaPerfis;
	private ArrayList<TipoRelatorio> listaTipoRelatorios;
	private DAOPerfilJDBC daoPerfil = new DAOPerfilJDBC();
	private DAOTipoRelatorioJDBC daoTR = new DAOTipoRelatorioJDBC();
	private DAORelatorioCfgJDBC daoRel = new DAORelatorioCfgJDBC();
	private DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();
	/**
	 * Connection for the profile now being processed; iniciaFix sets it and fixHistorico and
	 * fixAgenda read it.
	 */
	private ConexCli servcli = null;
	
	/**
	 * Set by fixPerfil only in single-profile mode, to the profile read from the connection;
	 * iniciaFix stops early when it stays null.
	 */
	private Perfil claroPerfil = null;
	
	/**
	 * Once listConexCli holds this many entries, iniciaFix disconnects and clears all of them.
	 */
	private static final int MAX_SERVCLI = 2;
	int countServCli = 0;
		
	/**
	 * Collects every connection opened, including null results, until the batch disconnect in
	 * iniciaFix empties it.
	 */
	ArrayList<ConexCli> listConexCli = new ArrayList<ConexCli>();
		
	/**
	 * True when a profile name other than "admin" is given; fixPerfil reads it to choose between
	 * storing the whole profile list and storing only the current profile.
	 */
	boolean bSemAdmin = false;
	
	/**
	 * An empty name or "admin" selects admin mode, where every profile loaded from the database is
	 * processed. Any other name restricts the run to that one profile. A null name throws on
	 * length().
	 */
	public void iniciaFix(String nomePerfil) {
		countServCli = 0;
		claroPerfil = null;
		//se passar nome de perfil, fara a conversao sem encontrar o 'admin'
		Perfil pi = new Perfil();
		
		if ((nomePerfil.length() == 0) || (nomePerfil.equals("admin"))) {
			pi.setNome("admin");
		} else {
			pi.setNome(nomePerfil);
			
			bSemAdmin = true;
		}
		
		// Must run before the profile list is built, because in single-profile mode it is what
		// fills claroPerfil.
		fixPerfil(pi);
		
		if (!bSemAdmin) {
			listaPerfis = daoPerfil.buscarTudo();//busca perfis no banco
			listaTipoRelatorios = daoTR.buscarTudo();//busca tipo de relatorios no banco
		} else {
			/*
			 * Trata somente o perfil informado
			 */
			if (claroPerfil == null) {
				// The connection for the named profile failed, or no configuration was read, so
				// nothing is converted.
				Log.escreveError("ServAgenda", "Perfil " + nomePerfil + " nao foi lido do ServCli; FIX nao sera feito para ele.");
				return;
			}
			// Wraps the single profile in a list so the loop below is the same in both modes.
			listaPerfis = new ArrayList<Perfil>();
			listaPerfis.add(claroPerfil);
			
			Log.escreveInfo("ServAgenda", "perfil :" +
					claroPerfil.getIdPerfil() + "-" +
					claroPerfil.getIdPerfilCDRview() + "-" +
					claroPerfil.getNome());
			
			listaTipoRelatorios = daoTR.buscarTudo();//busca tipo de relatorios no banco
		}
		

		for (Perfil perf : listaPerfis) {
			System.out.println("PERFIL: " + perf.getNome());
			// The connection is kept in the servcli field rather than passed along, because
			// fixHistorico and fixAgenda read it from there.
			servcli = ConexaoCli.conectaCli(perf, "_Serv_Agenda_");
			
			// Added even when null; null entries are skipped at disconnect time.
			listConexCli.add(servcli);

			// With no connection, the batch disconnect, reinicia and the pause are all skipped for
			// this profile.
			if(servcli==null)
			{
				Log.escreveInfo("ServAgenda" , "+perfil nao foi encontrado.");
				continue;
			}
			
			// Each report type is handled in two passes, history entries first and scheduled
			// events second, both against the same connection.
			for (TipoRelatorio tipo : listaTipoRelatorios) {
				fixHistorico(perf, tipo);//cria o historico no banco
				fixAgenda(perf, tipo);	//cria a agenda no banco
			}
			
			countServCli++;
			// fixPerfil already added one entry, so the first profile brings the size to 2 and
			// triggers a flush. After that, flushes happen on every second profile: for example,
			// the list holds 1 after the second profile and 2 after the third.
			if (!listConexCli.isEmpty() && (listConexCli.size() >= MAX_SERVCLI)) {
				
				// Only entries with a live process are disconnected; null connections, or ones
				// without a process, are left to liberaConexaoSemUso.
				for (ConexCli conex : listConexCli) {
					
					if ((conex != null) && (conex.getProcCli() != null)) {
						
						Log.escreveInfo("ServAgenda", "Servcli de conexao " + conex.getProcCli().fnGetID() + " sendo terminado.");
						 
						ConexaoCli.desconectaCli(conex);
					}
					
				}
				
				if (listConexCli != null) {
					ConexaoCli.liberaConexaoSemUso(listConexCli);
					listConexCli.clear();	
				}
			} 
			
			// Runs after every profile that connected, whether or not a flush happened.
			ConexaoCli.reinicia();
			
			// Waits 5 seconds between profiles before new connections are created; an interruption
			// is only printed.
			try{
				System.out.println("\n\nMATANDO SERVCLIS\n\n");
				Thread.sleep(5000);
				System.out.println("\n\nCRIANDO NOVOS SERVCLI\n\n");

			}catch(Exception e){
				e.printStackTrace();
			}
		}//for (Perfil perf : listaPerfis)
	}//public void iniciaFix()
	
	/**
	 * Walks every report of the given type. For each report that has a history id which resolves
	 * to an entry, it builds a historical Agenda plus its RelatoriosCfg and persists both. Each
	 * report is wrapped in its own try, so one failure does not stop the walk. It expects servcli
	 * to be non-null, which iniciaFix ensures.
	 */
	private void fixHistorico(Perfil perfil, TipoRelatorio tipoRel){
		try {
			iListaRelatorios m_ListaRelatorios = servcli.getConfiguracao().fnListaRelatorios(tipoRel.getIdTipoRelatorio().shortValue());
			short m_IdConexao = servcli.getProcCli().fnGetID();
			// The list is walked as a cursor tied to this connection id: fnGetInicio returns the
			// first report or null, and fnGetProx returns the next one.
			iRelatorio l_iRelatorio = m_ListaRelatorios.fnGetInicio(m_IdConexao);
			
			if(l_iRelatorio==null){
				return;
			}
			
			do{
				Log.escreveInfo("ServAgenda", "Relatorio: " + l_iRelatorio.fnGetDescricao() +" (id=" + l_iRelatorio.fnGetID() + ")");
				// Zero means the report has no history, so it is skipped.
				int idHistorico = l_iRelatorio.fnGetHistorico();
				
				try{
					if(idHistorico!=0){
						iListaHistoricos m_iListaHistoricos = servcli.getConfiguracao().fnListaHistoricos();

						iHistorico m_iHistorico = m_iListaHistoricos.fnHistoricoExiste(idHistorico);
						if(m_iHistorico!=null){
							Log.escreveInfo("ServAgenda", "DT inicio: " + m_iHistorico.fnGetDataInicio());
							Log.escreveInfo("ServAgenda", "DT final: " + m_iHistorico.fnGetDataFinal());
							Log.escreveInfo("ServAgenda", "Latencia: " + m_iHistorico.fnGetDelay());
							Log.escreveInfo("ServAgenda", "ID: " + m_iHistorico.fnGetID());
							Log.escreveInfo("ServAgenda", "ID REL: " + m_iHistorico.fnGetIDRel());
							Log.escreveInfo("ServAgenda", "Periodo: " + m_iHistorico.fnGetPeriodo());
							Log.escreveInfo("ServAgenda", "Qtd linhas: " + m_iHistorico.fnGetQtdLinhas());
							Log.escreveInfo("ServAgenda", "Mes: " + m_iHistorico.fnGetMes());
							Log.escreveInfo("ServAgenda", "Hora: " + m_iHistorico.fnGetHora());
							Log.escreveInfo("ServAgenda", "min: " + m_iHistorico.fnGetMin());
							Log.escreveInfo("ServAgenda", "Hora inicial: " + m_iHistorico.fnGetHoraInicial());
							Log.escreveInfo("ServAgenda", "Min inicial: " + m_iHistorico.fnGetMinInicial());
							Log.escreveInfo("ServAgenda", "hora final: " + m_iHistorico.fnGetHoraFinal());
							Log.escreveInfo("ServAgenda", "min final: " + m_iHistorico.fnGetMinFinal());
							Log.escreveInfo("ServAgenda", "dia semana: " + m_iHistorico.fnGetDiaDaSem());
							Log.escreveInfo("ServAgenda", "semana mes: " + m_iHistorico.fnGetSemDoMes());
							Log.escreveInfo("ServAgenda", "dia do mes: " + m_iHistorico.fnGetDiaDoMes());
							
							// Both dates are strings in the pattern yyyyMMddHHmm: four-digit year,
							// then month, day, hour and minute, with no separators.
							String dtIni = m_iHistorico.fnGetDataInicio();
							String dtFim = m_iHistorico.fnGetDataFinal();
							GregorianCalendar gc1 = new GregorianCalendar();	//pega a hora inicial
							GregorianCalendar gc2 = new GregorianCalendar();	//pega a hora final
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
							
							//trata o dia de inicio
							try {
								// If either string fails to parse, that calendar keeps the current
								// time and the entry is still saved.
								gc1.setTime(sdf.parse(dtIni));
								gc2.setTime(sdf.parse(dtFim));
							} catch (ParseException e) {
								e.printStackTrace();
							}
								
								String diasMes = null;
								String diasSemana = null;
								String ocorrencia = null;
							
								// Period codes 1 to 6 map to MINUTO_15, MINUTO_30, HORA, DIA,
								// SEMANA and MES. Any other code leaves p null. Only DIA, SEMANA
								// and MES fill in the day or week lists.
								PERIODICIDADE p = null;
							
							try {
								
								if(m_iHistorico.fnGetPeriodo()==1){		//MINUTO_15
									p = Agenda.PERIODICIDADE.MINUTO_15;	//15 min

								} else if(m_iHistorico.fnGetPeriodo()==2){		//MINUTO_30
									p = Agenda.PERIODICIDADE.MINUTO_30;	//30 min
									
								} else if(m_iHistorico.fnGetPeriodo()==3){		//HORA
									p = Agenda.PERIODICIDADE.HORA;			//1 hora
									
								} else if(m_iHistorico.fnGetPeriodo()==4){		//DIA
									diasMes = pegaValores(m_iHistorico.fnGetDiaDoMes());
									p = Agenda.PERIODICIDADE.DIA;//por dia
									
								} else if(m_iHistorico.fnGetPeriodo()==5){		//SEMANA
									p = Agenda.PERIODICIDADE.SEMANA;//por semana
									
									diasSemana = pegaValoresSemanais(m_iHistorico.fnGetDiaDaSem());
									ocorrencia = pegaOcorrencia(m_iHistorico.fnGetSemDoMes());
									
								} else if(m_iHistorico.fnGetPeriodo()==6){		//MES
									diasMes = pegaValores(m_iHistorico.fnGetDiaDoMes());
									p = Agenda.PERIODICIDADE.MES;
								}		
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							//monta o bean a ser inserido
							Agenda ag = new Agenda();
							// Lists that the chosen period does not use stay null.
							ag.setDiasDaSemana(diasSemana);
							ag.setSemanasDeOcorrencia(ocorrencia);
							ag.setDiasDoMes(diasMes);
							ag.setInfinito((short)Agenda.STATUS_INFINITO.HISTORICO_NORMAL.ordinal());
							// Inicio and termino take the full parsed date-times here, before gc1
							// and gc2 are changed below.
							ag.setInicio(new Timestamp(gc1.getTime().getTime()));
							ag.setTermino(new Timestamp(gc2.getTime().getTime()));
							
							// For day, week and month periods, the window start and end keep the
							// parsed dates but replace the hour and minute with the entry's start
							// and end values. For example, a start at 10:30 with a start hour of 8
							// and minute of 0 gives 08:00 on the same date.
							if((p==PERIODICIDADE.SEMANA)||(p==PERIODICIDADE.MES)||(p==PERIODICIDADE.DIA)){
								gc1.set(Calendar.HOUR_OF_DAY, m_iHistorico.fnGetHoraInicial());
								gc1.set(Calendar.MINUTE, m_iHistorico.fnGetMinInicial());
								
								gc2.set(Calendar.HOUR_OF_DAY, m_iHistorico.fnGetHoraFinal());
								gc2.set(Calendar.MINUTE, m_iHistorico.fnGetMinFinal());
								
									ag.setHoraInicio(new Timestamp(gc1.getTime().getTime()));
									ag.setHoraTermino(new Timestamp(gc2.getTime().getTime()));
								
							}

							ag.setPeriodicidade(p);
							ag.setEh_historico(true);
							ag.setExecutadoEm(new Timestamp(new Date().getTime()));
							// The stored export code is the connection's export type plus one.
							ag.setExportacao((short)(l_iRelatorio.fnGetTipoExportacao() + 1));
							ag.setLatencia(m_iHistorico.fnGetDelay());		//latencia
							// The row count of the history entry is stored as the agenda's period.
							ag.setPeriodo(m_iHistorico.fnGetQtdLinhas());	//qtd linhas
							ag.setPrivacidade(l_iRelatorio.fnGetPermAcessoRelAgn());
							
							//monta o bean para inserir do relatorio configurado
							RelatoriosCfg rel = new RelatoriosCfg();
							rel.setAgenda(ag);
							// The host is looked up by the IP in the XML configuration, once per
							// saved report.
							rel.setHost(daoRel.buscarHost(ConfigXml.getInstance().getIp()));
							rel.setIdRelatorioCfg(l_iRelatorio.fnGetID());
							rel.setNome(l_iRelatorio.fnGetDescricao());
							rel.setPerfil(perfil);
							rel.setTipoRelatorio(tipoRel);
							
							ag.setRelatoriosCfg(rel);
							ag.setStatus(Agenda.STATUS.ESPERA);
							ag.setUsuario(l_iRelatorio.fnGetUsuario());
							
							// The agenda is inserted first, then the report config that points to
							// it is saved or updated.
							daoAgenda.inserir(ag);
							daoRel.salvarOuAtualizar(rel);
							
							Log.escreveInfo("ServAgenda", "\n");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Advances the cursor; the loop ends when the connection returns null.
				l_iRelatorio = m_ListaRelatorios.fnGetProx(m_IdConexao);
			}while(l_iRelatorio!=null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks every report of the given type. For each report linked to an event found by name, it
	 * builds a non-historical Agenda plus its RelatoriosCfg and persists both. The period is taken
	 * from the event's flags. The start date is built from the event's year, month, hour and
	 * minute.
	 */
	private void fixAgenda(Perfil perfil, TipoRelatorio tipoRel){
		try {
			
			Log.escreveInfo("ServAgenda", " ----------** FIXAGENDA - Convertendo agenda para banco **---------- ");
			Log.escreveInfo("ServAgenda", "[fixAgenda] Tipo Relatorio: (" + tipoRel.getNome() + ") para o perfil " + perfil.getNome());
			
			// A null connection, a null list or an empty list returns early. The busy flag at the
			// end is then not cleared.
			if (servcli == null) {
				Log.escreveInfo("ServAgenda", " Conexao com o servcli foi perdida, deixando de dar o fix na agenda");
				return;
			}
			
			iListaRelatorios m_ListaRelatorios = servcli.getConfiguracao().fnListaRelatorios(tipoRel.getIdTipoRelatorio().shortValue());
			
			if (m_ListaRelatorios == null) {
				Log.escreveInfo("ServAgenda", " --*  Lista de relatorios nula para o perfil " + perfil.getNome() + " no tipo de relatorio =" + tipoRel.getNome()) ;  
				return;
			} else {
				Log.escreveInfo("ServAgenda", " Lista de relatorios do perfil encontrada com sucesso. ");
			}
			
			short m_IdConexao = servcli.getProcCli().fnGetID();
			iRelatorio l_iRelatorio = m_ListaRelatorios.fnGetInicio(m_IdConexao);
			
			if(l_iRelatorio==null){
				Log.escreveInfo("ServAgenda", " --* Relatorio nulo para o perfil " + perfil.getNome() + " no tipo de relatorio = " + tipoRel.getNome() + " e id =" + m_IdConexao) ;
				return;
			} else {
				Log.escreveInfo("ServAgenda", " --* Relatorio id = " + l_iRelatorio.fnGetID() + " e nome " + l_iRelatorio.fnGetNomeEvento() + " com agenda para ser passada para o banco encontrado com sucesso. ");
			}
			
			do{
				Log.escreveInfo("ServAgenda", "Relatorio: " + l_iRelatorio.fnGetDescricao() +" (id=" + l_iRelatorio.fnGetID() + ")");
				// Zero means the report has no scheduled event.
				int l_agenda = l_iRelatorio.fnGetEvento();

					if(l_agenda!=0){
						Log.escreveInfo("ServAgenda", " >>>>> Agenda encontrada  - Come\u00e7ando a ser convertida para banco");
						//Tratando a agenda aqui
						iListaEventos m_iListaAgenda = servcli.getConfiguracao().fnListaEventos();
	
						String nomeAgenda = l_iRelatorio.fnGetNomeEvento();
						Log.escreveInfo("ServAgenda", "NOME AGENDA: " + nomeAgenda +" (id=" + l_agenda + ")");
						
						// The event is looked up by the report's event name, not by the numeric id
						// logged above.
						iEventoAg m_iAgenda = m_iListaAgenda.fnEventoExiste(nomeAgenda);
						
						// An event that is not found is skipped. Any error inside the block skips
						// only this event.
						if(m_iAgenda!=null){
							try {
								//trata a agenda achada
								Log.escreveInfo("ServAgenda", "ID: " + m_iAgenda.fnGetID());
								Log.escreveInfo("ServAgenda", "nome: " + m_iAgenda.fnGetNome());
								Log.escreveInfo("ServAgenda", "ano: " + m_iAgenda.fnGetAno());
								Log.escreveInfo("ServAgenda", "mes: " + m_iAgenda.fnGetMes());
								Log.escreveInfo("ServAgenda", "hora: " + m_iAgenda.fnGetHora());
								Log.escreveInfo("ServAgenda", "minuto: " + m_iAgenda.fnGetMin());
								Log.escreveInfo("ServAgenda", "dia da semana: " + m_iAgenda.fnGetDiaDaSem());
								Log.escreveInfo("ServAgenda", "dia do mes: " + m_iAgenda.fnGetDiaDoMes());
								Log.escreveInfo("ServAgenda", "semana do mes: " + m_iAgenda.fnGetSemDoMes());
								
								Log.escreveInfo("ServAgenda", "\n");
								
								Agenda ag = new Agenda();	
								
								//monta a data inicial da agenda
								int ano = m_iAgenda.fnGetAno();
								int mes = m_iAgenda.fnGetMes();
								int hora = m_iAgenda.fnGetHora();
								int min = m_iAgenda.fnGetMin();
								
								// Defaults to now; this default is only replaced for the UMA_VEZ,
								// MES and SEMANA periods.
								Date dataInicio = new Date();
								
								String diasMes = null;
								String diasSemana = null;
								String ocorrencia = null;
								
								// The current date supplies the year, month and day that the event
								// leaves open.
								GregorianCalendar gc = new GregorianCalendar();
								gc.setTime(new Date());
								
								//trata a informacao de infinito
								if (ano == -1 && mes == -1) {
									
									// A year of -1 and a month of -1 together give
									// AGENDA_TODOS_MES_ANO. A year of -1 alone gives
									// AGENDA_TODOS_ANOS, a month of -1 alone gives
									// AGENDA_TODOS_MESES, and otherwise the value is 0.
									ag.setInfinito((short)Agenda.STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal());
									
								} else if ((ano == -1) && (mes != -1)) {
									
									ag.setInfinito((short)Agenda.STATUS_INFINITO.AGENDA_TODOS_ANOS.ordinal());
									
								} else if ((ano != -1) && (mes == -1)) {
									
									ag.setInfinito((short)Agenda.STATUS_INFINITO.AGENDA_TODOS_MESES.ordinal());
									
								} else {
									
									ag.setInfinito((short)0);
								}
								
								// This runs after the infinito flag is chosen, so the -1 markers
								// are read first and then replaced by the current year and month.
								// Calendar.MONTH is zero-based, matching the GregorianCalendar
								// constructor below.
								if(ano==-1){
									ano = gc.get(Calendar.YEAR);	
								} 
								if(mes==-1){
									mes = gc.get(Calendar.MONTH);
								}
									
								// The week-of-month flags do not affect this result;
								// verificaPeriodicidade only logs them on error.
								Agenda.PERIODICIDADE p = verificaPeriodicidade(m_iAgenda.fnGetDiaDaSem(),
										m_iAgenda.fnGetDiaDoMes(), m_iAgenda.fnGetSemDoMes());
								
								if(p==PERIODICIDADE.UMA_VEZ){
									diasMes = pegaValores(m_iAgenda.fnGetDiaDoMes());
									
									// UMA_VEZ means exactly one day flag is set, so diasMes holds
									// one number. If no flag is set, diasMes is empty, parseInt
									// throws, and the catch skips this event.
									int dia = Integer.parseInt(diasMes);
									
									dataInicio = new GregorianCalendar(ano, mes,
											dia, hora, min, 0).getTime();
									
								} else if(p==PERIODICIDADE.MES){
									diasMes = pegaValores(m_iAgenda.fnGetDiaDoMes());
									
									//usa o primeiro dia da lista
									int dia = Integer.parseInt(diasMes.split(",")[0]);
									
									// Several days are flagged here, and the first one starts the
									// schedule. For example, flags giving "5,20" start on day 5.
									dataInicio = new GregorianCalendar(ano, mes,
											dia, hora, min, 0).getTime();
									
								} else if(p==PERIODICIDADE.SEMANA){
									// A weekly schedule starts on today's day of the month, at the
									// event's hour and minute.
									dataInicio = new GregorianCalendar(ano, mes,
										gc.get(Calendar.DAY_OF_MONTH), hora, min, 0).getTime();
									
									diasSemana = pegaValoresSemanais(m_iAgenda.fnGetDiaDaSem());
									ocorrencia = pegaOcorrencia(m_iAgenda.fnGetSemDoMes());
									
								}
								
								ag.setDiasDaSemana(diasSemana);
								ag.setSemanasDeOcorrencia(ocorrencia);
								ag.setDiasDoMes(diasMes);
								ag.setInicio(new Timestamp(dataInicio.getTime()));
								ag.setPeriodicidade(p);
								ag.setEh_historico(false);
								ag.setExecutadoEm(new Timestamp(new Date().getTime()));
								// Export type 8 is stored as 9; every other type is stored as 0.
								if(l_iRelatorio.fnGetTipoExportacao()==8){
									ag.setExportacao((short)9);
								} else{
									ag.setExportacao((short)0);
								}
								ag.setNome(m_iAgenda.fnGetNome());
								ag.setPrivacidade(l_iRelatorio.fnGetPermAcessoRelAgn());
								
								//monta o bean para inserir do relatorio configurado
								RelatoriosCfg rel = new RelatoriosCfg();
								rel.setAgenda(ag);
								rel.setHost(daoRel.buscarHost(ConfigXml.getInstance().getIp()));
								rel.setIdRelatorioCfg(l_iRelatorio.fnGetID());
								rel.setNome(l_iRelatorio.fnGetDescricao());
								rel.setPerfil(perfil);
								rel.setTipoRelatorio(tipoRel);
								
								ag.setRelatoriosCfg(rel);
								ag.setStatus(Agenda.STATUS.ESPERA);
								ag.setUsuario(l_iRelatorio.fnGetUsuario());
								
								daoAgenda.inserir(ag);
								daoRel.salvarOuAtualizar(rel);

							} catch (Exception e) {
								e.printStackTrace();
							}
		
						}
					}

				// Advances the cursor bound to this connection id; a null result ends the walk.
				l_iRelatorio = m_ListaRelatorios.fnGetProx(m_IdConexao);
			} while (l_iRelatorio != null);
			
			// Reached only after the walk completes, so the connection is marked as not busy for
			// later use.
			servcli.setOcupado(false);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a flag string into a comma-separated list of 1-based positions holding '1'. For
	 * example, "0101" gives "2,4". With no '1' it logs the input and returns "". A null input
	 * throws inside the try and also returns "".
	 */
	private String pegaValores(String valor){
		try {
		
		String retorno = "";
		
			for(int i = 0; i < valor.length(); i++){
				if(valor.charAt(i)=='1'){
					retorno = retorno + (i + 1) + ",";
				}
			}
			
			if(retorno.isEmpty()){
				Log.escreveInfo("ServAgenda", "VALOR: " + valor);
			} else {
				// Drops the trailing comma left by the loop.
				retorno = retorno.substring(0, retorno.length() - 1);
			}
			
			return retorno; 
	} catch (Exception e) {
		e.printStackTrace();
	}
	return "";
}

/**
 * Reads seven flags, from Sunday at index 0 to Saturday at index 6, and joins the matching SEMANA
 * constants with commas. For example, "0100010" gives SEG and SEX. An input shorter than seven
 * characters throws, and "" is returned even if some days had matched.
 */
private String pegaValoresSemanais(String valor){
	try {
		String retorno = "";
	
		if(valor.charAt(0)=='1'){
			retorno = retorno + SEMANA.DOM + ",";
		}
		if(valor.charAt(1)=='1'){
			retorno = retorno + SEMANA.SEG + ",";
		}
		if(valor.charAt(2)=='1'){
			retorno = retorno + SEMANA.TER + ",";
		}
		if(valor.charAt(3)=='1'){
			retorno = retorno + SEMANA.QUA + ",";
		}
		if(valor.charAt(4)=='1'){
			retorno = retorno + SEMANA.QUI + ",";
		}
		if(valor.charAt(5)=='1'){
			retorno = retorno + SEMANA.SEX + ",";
		}
		if(valor.charAt(6)=='1'){
			retorno = retorno + SEMANA.SAB + ",";
		}
		// With no day flagged, the result is empty and the input is logged.
		if(retorno.isEmpty()){
			Log.escreveInfo("ServAgenda", "VALOR: " + valor);
		} else {
			retorno = retorno.substring(0, retorno.length() - 1);
		}
		
		return retorno;
	} catch (Exception e) {
		e.printStackTrace();
	}
	return "";
}

/**
 * Reads five flags for the first, second, third, fourth and last week of the month, and joins the
 * matching OCCURRENCE constants with commas. An input shorter than five characters returns "".
 */
private String pegaOcorrencia(String valor){
	try {
		String retorno = "";
		
		if(valor.charAt(0)=='1'){
			retorno = retorno + OCORRENCIA.PRIMEIRA + ",";
		}
		if(valor.charAt(1)=='1'){
			retorno = retorno + OCORRENCIA.SEGUNDA + ",";
		}
		if(valor.charAt(2)=='1'){
			retorno = retorno + OCORRENCIA.TERCEIRA + ",";
		}
		if(valor.charAt(3)=='1'){
			retorno = retorno + OCORRENCIA.QUARTA + ",";
		}
		if(valor.charAt(4)=='1'){
			retorno = retorno + OCORRENCIA.ULTIMA + ",";
		}
		// No flag set is taken to mean all five occurrences.
		if(retorno.isEmpty()){
			Log.escreveInfo("ServAgenda", "VALOR: " + valor);
			
			//sem ocorrencia marcada vale para todas
			retorno = OCORRENCIA.PRIMEIRA + "," + 
					OCORRENCIA.SEGUNDA + "," +
					OCORRENCIA.TERCEIRA + "," +
					OCORRENCIA.QUARTA + "," +
					OCORRENCIA.ULTIMA;
			
		} else {
			retorno = retorno.substring(0, retorno.length() - 1);
		}
		
		return retorno;
		
	} catch (Exception e) {
		Log.escreveInfo("ServAgenda", "VALOR: " + valor);
		e.printStackTrace();
	}
	
	return "";
}

/**
 * Decides the period in order. Any '1' in the weekday flags gives SEMANA. Otherwise one '1' in the
 * month-day flags gives UMA_VEZ and more than one gives MES. No flags at all, or an exception,
 * also gives UMA_VEZ. SemanaDoMes is only logged.
 */
private Agenda.PERIODICIDADE verificaPeriodicidade(String diaDaSemana,
		String diaDoMes, String SemanaDoMes) {
	
	try {
		for(int i = 0; i < diaDaSemana.length(); i++){
			if(diaDaSemana.charAt(i)=='1'){
				return Agenda.PERIODICIDADE.SEMANA;
			}
		}
		// Counts the flagged month days, so "0010000" gives 1 (UMA_VEZ) and "1000100" gives 2
		// (MES).
		int cont = 0;
		for(int i = 0; i < diaDoMes.length(); i++){
			if(diaDoMes.charAt(i)=='1'){
				cont++;
			}
		}
		if(cont==1){
			return Agenda.PERIODICIDADE.UMA_VEZ;
		} else if(cont>1){
			return Agenda.PERIODICIDADE.MES;
		}
	} catch (Exception e) {
		Log.escreveInfo("ServAgenda", "DIA da semana: " + diaDaSemana);
		Log.escreveInfo("ServAgenda", "DIA do mes: " + diaDoMes);
		Log.escreveInfo("ServAgenda", "Semana do mes: " + SemanaDoMes);
		e.printStackTrace();
	}
	return Agenda.PERIODICIDADE.UMA_VEZ;
}
	
	/**
	 * Stores profiles through a connection opened for the given profile. In admin mode it saves
	 * every profile in the connection's list. In single-profile mode, or when no list comes back,
	 * it saves only the connection's current profile and keeps it in claroPerfil.
	 */
	private void fixPerfil(Perfil perfil){
		
		// This local connection shadows the servcli field, so the field is not touched here.
		ConexCli servcli = ConexaoCli.conectaCli(perfil, "_Serv_Agenda_");
		
		// Counted in listConexCli, which is why the first profile in iniciaFix triggers a flush.
		listConexCli.add(servcli);
		
		iConfiguracao conf = null;
		
		// When the connection fails, claroPerfil stays null and single-profile mode aborts in
		// iniciaFix.
		if(servcli!=null){

			conf = servcli.getConfiguracao();
			
		} else {
			Log.escreveInfo("ServAgenda", "Perfil nao encontrado: " + perfil.getNome());
			return;
		}
		
		if(conf!=null){
			
			// Called before the profile list is fetched; its return value is not used.
			conf.fnListaUsuarios();
			iListaPerfis m_Lista = conf.fnListaPerfis();
			
			short m_IdConexao = 0;
			iPerfil l_iPerfil = null;
			
			if((m_Lista!=null)&&(!bSemAdmin)){
				m_IdConexao = servcli.getProcCli().fnGetID();
				l_iPerfil = m_Lista.fnGetInicio(m_IdConexao);
			}else{
				Log.escreveInfo("ServAgenda", "Lista de perfil null...");
			}
			
			// This condition is the exact opposite of the one above, so exactly one branch runs:
			// the current profile alone, or the whole list.
			if((m_Lista==null)||(bSemAdmin)){
				Log.escreveInfo("ServAgenda", "Vai adicionar o perfil passado.");

				l_iPerfil = conf.fnGetPerfilAtual();
				
				Perfil p = new Perfil();
				p.setIdPerfilCDRview(l_iPerfil.fnGetId());
				p.setNome(l_iPerfil.fnGetPerfil());
				
				daoPerfil.salvarOuAtualizar(p);
				
				// Records the stored profile so iniciaFix can process only this one.
				claroPerfil = p;
				
			} else {
				
				Log.escreveInfo("ServAgenda", "Colocando Perfis no banco de dados ");
				
				// Each profile is saved or updated by its connection-side id and name, then the
				// cursor moves on until it returns null.
				do{
					Log.escreveInfo("ServAgenda", "nome: " + l_iPerfil.fnGetPerfil() + 
							" (id: " + l_iPerfil.fnGetId() + ")" );
					Perfil p = new Perfil();
					p.setIdPerfilCDRview(l_iPerfil.fnGetId());
					p.setNome(l_iPerfil.fnGetPerfil());
					
					daoPerfil.salvarOuAtualizar(p);
					
					l_iPerfil = m_Lista.fnGetProx(m_IdConexao);
				} while (l_iPerfil != null);
				
				// The busy flag is cleared only on the list path; the single-profile path leaves
				// it as is.
				servcli.setOcupado(false);
				
			}
		} else {
			Log.escreveInfo("ServAgenda", "Nao conseguiu pegar a configuracao...");
			return;
		}
	}
	
	/**
	 * Logs every history entry visible to a connection opened for an admin profile with id 1. Any
	 * exception is swallowed without a log.
	 */
	private void testaHistorico(){
		try {
			Perfil perfil = new Perfil(Integer.valueOf(1), "admin");
			ConexCli servcli = ConexaoCli.conectaCli(perfil, "_Serv_Agenda_");
			iHistorico m_iHistorico = null;
			iListaHistoricos m_iListaHistoricos = servcli.getConfiguracao().fnListaHistoricos();
			
			// QTD_CLI_TOTAL is passed as the cursor's connection id, unlike the other walks, which
			// use the connection's own id.
			m_iHistorico = m_iListaHistoricos.fnGetInicio((short)QTD_CLI_TOTAL);
			
			while(m_iHistorico!=null){
				Log.escreveInfo("ServAgenda", "DT inicio: " + m_iHistorico.fnGetDataInicio());
				Log.escreveInfo("ServAgenda", "DT final: " + m_iHistorico.fnGetDataFinal());
				Log.escreveInfo("ServAgenda", "Latencia: " + m_iHistorico.fnGetDelay());
				Log.escreveInfo("ServAgenda", "ID: " + m_iHistorico.fnGetID());
				Log.escreveInfo("ServAgenda", "ID REL: " + m_iHistorico.fnGetIDRel());
				Log.escreveInfo("ServAgenda", "Periodo: " + m_iHistorico.fnGetPeriodo());
				Log.escreveInfo("ServAgenda", "Qtd linhas: " + m_iHistorico.fnGetQtdLinhas());
				Log.escreveInfo("ServAgenda", "Mes: " + m_iHistorico.fnGetMes());
				Log.escreveInfo("ServAgenda", "Hora: " + m_iHistorico.fnGetHora());
				Log.escreveInfo("ServAgenda", "min: " + m_iHistorico.fnGetMin());
				Log.escreveInfo("ServAgenda", "Hora inicial: " + m_iHistorico.fnGetHoraInicial());
				Log.escreveInfo("ServAgenda", "Min inicial: " + m_iHistorico.fnGetMinInicial());
				Log.escreveInfo("ServAgenda", "hora final: " + m_iHistorico.fnGetHoraFinal());
				Log.escreveInfo("ServAgenda", "min final: " + m_iHistorico.fnGetMinFinal());
				Log.escreveInfo("ServAgenda", "dia semana: " + m_iHistorico.fnGetDiaDaSem());
				Log.escreveInfo("ServAgenda", "semana mes: " + m_iHistorico.fnGetSemDoMes());
				Log.escreveInfo("ServAgenda", "dia do mes: " + m_iHistorico.fnGetDiaDoMes());
				Log.escreveInfo("ServAgenda", "\n");
				
				m_iHistorico = m_iListaHistoricos.fnGetProx((short)QTD_CLI_TOTAL);
			}
			
		} catch (Exception e) {
		}
		
		
	}
}
