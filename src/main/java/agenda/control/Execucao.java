/*
 * Runs one scheduled report for an Agenda on the remote report server reached through conexCli,
 * stores the consolidated output file on disk and records the outcome in the database. run() pings
 * the server, creates a per-execution log, shifts the date by latency for history agendas and
 * calls executaRelatorioAgenda. That method calls executaRel, which requests the report handle,
 * starts processing, polls progress every five seconds and hands the temporary file to
 * armazenaRelatorio to be moved or rewritten into the output tree. exportacaoDeArquivo can then
 * move the stored file to an export directory, and run() finally notifies the registered
 * observers. History agendas can also walk many past periods through executaHistorico and
 * executaHistoricoGap; arquivoCriado, primeiraVez and the calendar fields carry state between
 * these steps.
 */
package agenda.control;

import Interfaces.iRelatorio;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.PeriodosExecutados;
import agenda.beans.outros.ConexCli;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.GerenciadorConexao;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAOExecucoesJDBC;
import agenda.util.Log;
import agenda.util.LogThread;
import agenda.util.QuartzManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Observable;
import java.util.Set;

import org.quartz.Scheduler;
import org.quartz.Trigger;

/**
 * Extends Observable so that run() can notify, in its finally block, the observers added through
 * setAgendamento and setExecucaoManager once per run, whether the run succeeded, failed or was
 * cancelled.
 */
public class Execucao extends Observable implements Runnable {

	private Agenda agenda;
	private ConexCli conexCli;
	private Scheduler sched;
	private ExecucaoManager execucaoManager;
	/**
	 * Set from another thread by cancelarExecucaoRelatorio and read on each pass of the polling
	 * loop in executaRel, so a cancel request takes effect after the current five-second sleep at
	 * the latest.
	 */
	private boolean relatorioCanceladoUsuario = false;
	/**
	 * Set only by executaRel after it has cancelled the job on the server; the callers read it to
	 * record CANCELADO instead of INTERROMPIDO.
	 */
	private boolean threadParouCanceladoUsuario = false; //Usuario
	/**
	 * Set when the server reports progress value 2, which the polling loop treats as a processing
	 * failure.
	 */
	private boolean threadParouComErro = false;
	/**
	 * Only changed through setThreadFinalizou and setThreadReiniciar and only read through
	 * getThreadFinalizou; nothing else in the class consults it.
	 */
	private boolean threadFinalizou = false;
	/**
	 * Name of the per-execution log that every Log call in this class writes to; run() sets it to
	 * "AgendaID-<id>-" or "HistoricoID-<id>-" before any report step starts.
	 */
	private String logExecucaoAgenda = "";

	/**
	 * Each instance owns its DAOs, and every status, progress and executed-period update in this
	 * class goes through these two objects.
	 */
	private DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();
	private DAOExecucoesJDBC daoExecucoesJDBC = new DAOExecucoesJDBC();

	/**
	 * Gives the ddMMyyyy date stamp that exportacaoDeArquivo puts into exported file names.
	 * SimpleDateFormat is not thread-safe, so these formatters must stay per instance and must not
	 * be shared between threads.
	 */
	private SimpleDateFormat sdf_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");

	/**
	 * Formats the day directory (yyyyMMdd) under the output tree in executaRel.
	 */
	private SimpleDateFormat sdf_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Formats the DataHistorico value in the .inf file and the dates in the latency log lines.
	 */
	private SimpleDateFormat sdf_yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");


	//Formato padrão de data para escrever no *.inf
	private Locale local = new Locale("pt", "BR");
	/**
	 * The Brazilian Portuguese locale makes the EEE weekday abbreviation come out in Portuguese in
	 * the .inf file.
	 */
	private SimpleDateFormat formatador = new SimpleDateFormat("EEE - dd/MM/yyyy - HH:mm:ss", local);

	/**
	 * Last file stored for this instance. armazenaRelatorio sets it, and exportacaoDeArquivo moves
	 * it to the export directory. It is not cleared between periods or by inicializaExecucao, so a
	 * later export call sees the last value set.
	 */
	private File arquivoCriado = null;

	//Constantes internas
	private final int _30MINUTOS_ = 1800; 
	private final int MAX_PING = 3;

	/**
	 * Read once in the constructor. When true, history output is merged into an older history file
	 * through JuntaArquivosHistorico, the .inf file is read back for its NomeHistorico, and no
	 * per-agenda subdirectory is added to the output path.
	 */
	private boolean COMPATIBILIZAR_COM_HISTORICO_ANTIGO = false;

	public static final short TIPO_REL_HISTORICO = 1;

	public static final short TIPO_REL_AGENDA = 0;

	/**
	 * Only the constructor reads the compatibility flag from ConfigXml, so a configuration change
	 * takes effect only for new instances.
	 */
	public Execucao(ConexCli conexCli, Agenda agenda, Scheduler sched) {
		this.conexCli = conexCli;
		this.agenda = agenda;
		this.sched = sched;

		COMPATIBILIZAR_COM_HISTORICO_ANTIGO = ConfigXml.getInstance().isCompatibilizarVersao();
	}

	/**
	 * Repoints the instance at another connection, agenda and scheduler without resetting the
	 * cancel and error flags, arquivoCriado or primeiraVez, so those keep their values from the
	 * previous run.
	 */
	public void inicializaExecucao(ConexCli conexCli, Agenda agenda, Scheduler sched){
		this.conexCli = conexCli;
		this.agenda = agenda;
		this.sched = sched;
	}

	public ConexCli getConexCli() {
		return conexCli;
	}

	public void setConexCli(ConexCli conexCli) {
		this.conexCli = conexCli;
	}

	public Scheduler getSched() {
		return sched;
	}

	public void setSched(Scheduler sched) {
		this.sched = sched;
	}

	public Agenda getAgenda() {
		return agenda;
	}

	public void setAgenda(Agenda agenda) {
		this.agenda = agenda;
	}

	/**
	 * Only raises the flag. The running executaRel loop does the actual cancel on the server,
	 * releases the report handle and sets threadParouCanceladoUsuario.
	 */
	public void cancelarExecucaoRelatorio(){
		this.relatorioCanceladoUsuario = true;
	}

	public boolean isExecucaoRelatorioCancelado(){
		return this.relatorioCanceladoUsuario;
	}

	public boolean threadParouCanceladaPeloUsuario(){
		return this.threadParouCanceladoUsuario;
	}

	public boolean threadParouComErro(){
		return this.threadParouComErro;
	}

	public void setThreadFinalizou(){
		this.threadFinalizou = true;
	}

	public void setThreadReiniciar(){
		this.threadFinalizou = false;
	}

	public boolean getThreadFinalizou(){
		return this.threadFinalizou;
	}

	/**
	 * Registers the argument as an Observer. java.util.Observable ignores an observer that is
	 * already registered, so repeated calls do not cause duplicate notifications.
	 */
	public void setAgendamento(Agendamento agendamento){
		this.addObserver(agendamento);
	}

	/**
	 * The manager is only registered as an observer and is not stored in the execucaoManager
	 * field.
	 */
	public void setExecucaoManager(ExecucaoManager exm){
		this.addObserver(exm);
	}

	/*
	 * Cria o arquivo info para o relatorio de Historico
	 */
	private String criaArquivoInf(File dirDest, Date dataHist){
		// The info file is named after the agenda id, so every period of the same agenda in the
		// same directory shares one file. The method returns the base name for the history file:
		// the current epoch seconds when the file is new or compatibility is off. With
		// compatibility on and the file already present, it returns the NomeHistorico stored in
		// the file, so later periods reuse the first period's name.
		File arqInfo = new File(dirDest.getPath(), "info(" + agenda.getIdAgenda() + ").inf");
		// Epoch seconds as text; for example 1700000000123 ms gives "1700000000". It is computed
		// before the branch, so it is also the fallback returned on write errors.
		String strDataHist = "" + (System.currentTimeMillis()/1000);
		String strDataFormatada = sdf_yyyyMMddHHmmss.format(dataHist);
		Log.escreveDebug(this.logExecucaoAgenda, " ## Arquivo *.inf do relatório: " + arqInfo.getPath());
		if(!arqInfo.exists()){
			try {
				Log.escreveDebug(this.logExecucaoAgenda, "Arquivo *.inf não existe e será criado");
				// The file is created and then written as "key = value" lines; the reading branch
				// below depends on the exact "NomeHistorico = " prefix written here.
				arqInfo.createNewFile();

				FileWriter fw = new FileWriter(arqInfo);
				BufferedWriter outInfo = new BufferedWriter(fw);
								
				outInfo.write("Perfil = " + this.agenda.getRelatoriosCfg().getPerfil().getNome());
				outInfo.newLine();
				outInfo.write("NomeRel = " + this.agenda.getRelatoriosCfg().getNome());
				outInfo.newLine();
				outInfo.write("NomeHistorico = " + strDataHist);
				outInfo.newLine();
				outInfo.write("DataHistorico = " + strDataFormatada);
				outInfo.newLine();
				outInfo.write("Data de Criação da Agenda = " + formatador.format(this.agenda.getExecutadoEm()));
				outInfo.newLine();
				outInfo.write("Inicio = " + formatador.format(this.agenda.getInicio()));
				outInfo.newLine();
				// Writes INFINITO when the agenda's infinito value equals the ordinal of
				// HISTORICO_INFINITO; otherwise it writes the formatted end date, so getTermino
				// must be non-null in that case.
				outInfo.write("Termino = " + (this.agenda.getInfinito() == Agenda.STATUS_INFINITO.HISTORICO_INFINITO.ordinal() ? "INFINITO" : formatador.format(this.agenda.getTermino())));
				outInfo.newLine();
				
				// The Periodicidade line is written only when the agenda has a periodicity, so
				// readers must treat it as optional.
				if (this.agenda.getPeriodicidade() != null){
					outInfo.write("Periodicidade = " + this.agenda.getPeriodicidade().name());
					outInfo.newLine();
				}
				
				outInfo.close();
				fw.close();

				Log.escreveDebug(this.logExecucaoAgenda, "Arquivo *.inf criado");
				return strDataHist;
			}catch(IOException e){
				Log.escreveError(this.logExecucaoAgenda, "Erro na utilização do arquivo info: " + e.getMessage(), e);
				return strDataHist;
			}catch(Exception e){
				Log.escreveError(this.logExecucaoAgenda, "Erro inesperado no preenchimento de informações do arquivo info: " + e.getMessage(), e);
				return strDataHist;
			}
		}else{
			// Finding an existing .inf file means an earlier run already started this history.
			// primeiraVez becomes false and is later passed to juntaArquivosDeHistorico; nothing
			// in the class sets it back to true.
			primeiraVez = false;
			
			// Without compatibility mode the existing file is not read and each call gets a new
			// timestamp name.
			if(!COMPATIBILIZAR_COM_HISTORICO_ANTIGO){
				Log.escreveDebug(this.logExecucaoAgenda, "Arquivo " + arqInfo.getName() + " existente");
				return strDataHist;
			}
				
			String strNomeHistorico = "";
			Log.escreveDebug(this.logExecucaoAgenda, "Arquivo " + arqInfo.getName() + " existente");
			Log.escreveDebug(this.logExecucaoAgenda, "Lendo arquivo " + arqInfo.getName());
			try{
				FileReader fr = new FileReader(arqInfo);
				BufferedReader bfr = new BufferedReader(fr);
				String linha;

				// Stops at the first NomeHistorico line and takes the text after the first '='. A
				// value that itself contained '=' would be cut at that point.
				while ((linha = bfr.readLine()) != null){
					if(linha.startsWith("NomeHistorico = ")){
						strNomeHistorico = (linha.split("="))[1].trim();
						break;
					}
				}				
				bfr.close();
				fr.close();
			}catch(Exception e){
				Log.escreveError(this.logExecucaoAgenda, "Erro lendo info: " + e.getMessage(), e);
			}
			
			Log.escreveDebug(this.logExecucaoAgenda, "Arquivo " + arqInfo.getName() + " lido ok.");

			return strNomeHistorico;		
		}
	}

	/**
	 * Instance-wide marker shared by criaArquivoInf and the merge calls in armazenaRelatorio; it
	 * starts true for a new instance.
	 */
	private boolean primeiraVez = true;

	/*
	 * Move o arquivo.tmp do servcli para o armazenamento
	 */
	private boolean armazenaRelatorio(Date dataHist, File dirDest, File arqCliTmp){
		// Puts the temporary output file into dirDest and returns true only when it was stored.
		// For non-history agendas the name is "<epochSeconds>-<configId>", plus "_<export>" when
		// export is not VAZIO, plus ".p" when private, then ".txt". For example, config 12 at
		// epoch 1700000000 gives "1700000000-12.txt", or "1700000000-12_3.p.txt" when private with
		// export 3. History agendas take the base name from criaArquivoInf and may merge instead.
		try{
			String  str					= "";
			boolean leuPrimeiroZero 	= false;
			File    arqHist 	 		= null;
			String 	strDataHist 		= "";

			Log.escreveInfo(this.logExecucaoAgenda, "Armazenando relatório consolidado");
			try {
				// The directory checks come first; a SecurityException raised by a check is
				// treated the same as an invalid directory.
				if (!dirDest.isDirectory()){
					Log.escreveError(this.logExecucaoAgenda, "O diretorio passado " + dirDest + " não é um diretório válido.");
					return false;
				}
			} catch(SecurityException e) {
				Log.escreveError(this.logExecucaoAgenda, "O diretorio passado " + dirDest + " não é um diretório válido.", e);
				return false;
			}
			try {
				if (!dirDest.exists()) {
					Log.escreveError(this.logExecucaoAgenda, "O diretorio passado " + dirDest + " não é um diretório existente.");
					return false;
				}
			} catch(SecurityException e) {
				Log.escreveError(this.logExecucaoAgenda, "O diretorio passado " + dirDest + " não é um diretório existente.", e);
				return false;
			}


			// Only history agendas build the name here; for other agendas strDataHist stays empty
			// until the later step fills it.
			if(agenda.isEh_historico()){
										
				// For report types 43 and 44 the temporary file is renamed inside its own
				// directory to "<epochSeconds>-<configId>_<export>.txt" and passed straight to
				// exportacaoDeArquivo. No .inf file is used and nothing is written into dirDest.
				if(agenda.getRelatoriosCfg().getTipoRelatorio().getIdTipoRelatorio() == 43 || agenda.getRelatoriosCfg().getTipoRelatorio().getIdTipoRelatorio() == 44){
					
					
						String nome     = (System.currentTimeMillis() / 1000) + "";
						nome += "-" + agenda.getRelatoriosCfg().getIdRelatorioCfg() + "_" + agenda.getExportacao() + ".txt";
						
						int pos = arqCliTmp.getAbsolutePath().lastIndexOf(File.separator);
						String diretorio = arqCliTmp.getAbsolutePath().substring(0, pos);
						File dw = new File(diretorio, nome);
						// The result of renameTo is not checked here; arquivoCriado points to the
						// new name either way, and exportacaoDeArquivo moves whatever is found
						// there.
						arqCliTmp.renameTo(dw);
						arquivoCriado = dw;
						exportacaoDeArquivo();
						
				
					return true;
				
					
				}else if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA){
						// For weekly history the .inf read or create step runs under the
						// class-wide lock, so all Execucao instances in the process take turns on
						// the shared per-agenda .inf file.
						synchronized (Execucao.class) {
							strDataHist = criaArquivoInf(dirDest, dataHist);
							strDataHist += "-" + agenda.getRelatoriosCfg().getIdRelatorioCfg();
							
							// The export id is appended only when it is not VAZIO; for example
							// NomeHistorico "1700000000", config 12 and export 2 give
							// "1700000000-12_2".
							if(agenda.getExportacao() != Agenda.EXPORTACAO.VAZIO.ordinal()){
								strDataHist += "_" + agenda.getExportacao();
							}
							
						}
				}else{
						strDataHist = criaArquivoInf(dirDest, dataHist);
						strDataHist += "-" + agenda.getRelatoriosCfg().getIdRelatorioCfg();
						
						if(agenda.getExportacao() != Agenda.EXPORTACAO.VAZIO.ordinal()){
							strDataHist += "_" + agenda.getExportacao();
						}
				
				}

			}
			Log.escreveDebug(this.logExecucaoAgenda, " ## Relatório consolidado a ser lido: " + arqCliTmp.getPath());
			try{
				
				// In compatibility mode a history run merges the new temporary file into
				// "<strDataHist>.txt" in dirDest through JuntaArquivosHistorico. The created file
				// is taken from the merger, and the merge result decides the return value.
				if (COMPATIBILIZAR_COM_HISTORICO_ANTIGO && this.agenda.isEh_historico()) {
					
					if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA){
							// The weekly merge also holds the class-wide lock, so two weekly
							// executions cannot merge into the same history file at the same time.
							synchronized (Execucao.class) {					
									File arquivoHistoricoAntigo = new File(dirDest.getPath() + "/" + strDataHist + ".txt");
									JuntaArquivosHistorico juncao = new JuntaArquivosHistorico();
									
									Log.escreveInfo(this.logExecucaoAgenda, "########################SEMANA - juntando arquivos : "
													+ arqCliTmp.getName());
										
									if (juncao.juntaArquivosDeHistorico(this.agenda, arqCliTmp,	arquivoHistoricoAntigo, this.conexCli, primeiraVez)) {
										Log.escreveInfo(this.logExecucaoAgenda, "Relatório armazenado com sucesso");
										this.arquivoCriado = juncao.getArquivoCriado();
										return true;
									} else {
										Log.escreveInfo(this.logExecucaoAgenda, "ERRO na juncao dos Relatório.");
										return false;
									}
							}
					}else{
						
						File arquivoHistoricoAntigo = new File(dirDest.getPath() + "/" + strDataHist + ".txt");
						JuntaArquivosHistorico juncao = new JuntaArquivosHistorico();
						
						Log.escreveInfo(this.logExecucaoAgenda, "########################juntando arquivos : "
										+ arqCliTmp.getName());
										
						if (juncao.juntaArquivosDeHistorico(this.agenda, arqCliTmp,	arquivoHistoricoAntigo, this.conexCli, primeiraVez)) {
							Log.escreveInfo(this.logExecucaoAgenda, "Relatório armazenado com sucesso");
							this.arquivoCriado = juncao.getArquivoCriado();
							return true;
						} else {
							Log.escreveInfo(this.logExecucaoAgenda, "ERRO na juncao dos Relatório.");
							return false;
						}
					}
				
				} else {
					Log.escreveInfo(this.logExecucaoAgenda, "Armazenando relatório consolidado no diretório de relatórios armazenados");
					try {
						// For non-history agendas the name is still empty here and gets the
						// current epoch seconds. The history branch inside uses the period start
						// dataHist instead, so its name follows the period and not the wall clock.
						if (strDataHist.length() == 0) {
							Log.escreveDebug(this.logExecucaoAgenda, "Montando nome do arquivo - passo 1");
		
							if (agenda.isEh_historico()) {
								strDataHist = "" + (dataHist.getTime() / 1000);
								strDataHist += "-" + agenda.getRelatoriosCfg().getIdRelatorioCfg();
							} else {
								strDataHist = "" + (System.currentTimeMillis() / 1000);
								strDataHist += "-" + agenda.getRelatoriosCfg().getIdRelatorioCfg();
							}
		
							Log.escreveDebug(this.logExecucaoAgenda, "Montando nome do arquivo - passo 1 - ok");
						}
		
						Log.escreveDebug(this.logExecucaoAgenda, "Montando nome do arquivo - passo 2" + " - idExportacao: " + agenda.getExportacao());
						// The privacy marker and the export suffix are independent: VAZIO leaves
						// out "_<export>" and PRIVADO adds ".p" before ".txt".
						if (agenda.getExportacao() == Agenda.EXPORTACAO.VAZIO.ordinal()) {
							if (agenda.getPrivacidade() == Agenda.PRIVACIDADE.PRIVADO.ordinal()) {
								arqHist = new File(dirDest.getPath(), strDataHist + ".p"+ ".txt");
							} else {
								arqHist = new File(dirDest.getPath(), strDataHist + ".txt");
							}
		
							Log.escreveDebug(this.logExecucaoAgenda, "Montando nome do arquivo - passo 2 - ok");
						} else {
							if (agenda.getPrivacidade() == Agenda.PRIVACIDADE.PRIVADO.ordinal()) {
								arqHist = new File(dirDest.getPath(), strDataHist + "_" + agenda.getExportacao() + ".p" + ".txt");
							} else {
								arqHist = new File(dirDest.getPath(), strDataHist + "_" + agenda.getExportacao() + ".txt");
							}
		
							Log.escreveDebug(this.logExecucaoAgenda, "Montando nome do arquivo - passo 2 - ok");
						}
					} catch (Exception e) {
						Log.escreveError(this.logExecucaoAgenda, "Erro na criacao do arquivo tmp do relatorio: ", e);
						return false;
					}
		
					Log.escreveDebug(this.logExecucaoAgenda,
							" ## Relatório a ser armazenado: " + arqHist.getPath());
					// Only a failed rename in the non-history branch sets hasError; a history copy
					// failure surfaces as an exception instead.
					boolean hasError = false;
		
					// A history file is copied line by line with rewrites instead of being moved,
					// so the temporary file stays where it is.
					if(agenda.isEh_historico()){
						arqHist.setReadable(true, false);
						arqHist.setWritable(true, false);
						FileReader 	  fr = new FileReader(arqCliTmp);
						BufferedReader inCons = new BufferedReader(fr);
						
						FileWriter 	  fw = new FileWriter(arqHist);
						BufferedWriter outHist = new BufferedWriter(fw);
											
										
						// A line starting "2;" holds period text that is inserted into each
						// following "0;" line after its last field has been cut. Only the first
						// such line keeps "0;"; later ones become "6;". For example "2;A;B;C" then
						// "0;x" gives linhaPeriodo "A;B;" and output "0;A;B;x", and a second "0;y"
						// becomes "6;A;B;y".
						String linhaPeriodo = "";
						while ((str = inCons.readLine()) != null){
							if(str.startsWith("2;")){
								linhaPeriodo = str.substring(2);
							}
							if(str.startsWith("0;")){
								int indexLastComma = linhaPeriodo.lastIndexOf(";");
								// If the period text already ends with ';' nothing is cut, so
								// repeated "0;" lines do not shorten it further. Text with no ';'
								// at all is left unchanged because lastIndexOf returns -1.
								if(linhaPeriodo.length() <= indexLastComma + 1){
									;//passa
								}else{
									indexLastComma = linhaPeriodo.lastIndexOf(";");
									if (indexLastComma != -1){
										linhaPeriodo = linhaPeriodo.substring(0, indexLastComma)+";";
									}
								}
								
								if(leuPrimeiroZero && str.startsWith("0;")){
									str = "6;"+linhaPeriodo+str.substring(2);
								}else if(!leuPrimeiroZero && str.startsWith("0;")){
									str = "0;"+linhaPeriodo+str.substring(2);
									leuPrimeiroZero = true;
								}	
								
							}
							// Every line, rewritten or not, is written with the platform line
							// separator.
							outHist.write(str);
							outHist.newLine();
						}
						
						inCons.close();
						fr.close();
						outHist.close();
						fw.close();
							
					}else{
						Log.escreveDebug(this.logExecucaoAgenda, "vai mover o relatorio gerado pelo servCli.");
						// Non-history output is moved with File.renameTo, which can fail, for
						// example across file systems. A failure sets hasError and the method
						// returns false.
						if (!arqCliTmp.renameTo(arqHist)) {
							hasError = true;
							Log.escreveInfo(this.logExecucaoAgenda,
									"Nao conseguiu mover a agenda para o diretorio de destino. arq: "
											+ arqHist.getAbsolutePath());
							Log.escreveDebug(this.logExecucaoAgenda,
									"Arquivo do ServCli: " + arqCliTmp.getName());
						} else {
							Log.escreveInfo(this.logExecucaoAgenda,
									"relatorio armazenado no diretorio de destino.");
						}
					}
		
					// arquivoCriado and the agenda's generated file name are set even when the
					// rename failed, so they name the intended target and not necessarily an
					// existing file.
					this.arquivoCriado = arqHist;
		
					agenda.setNomeArquivoGeradoExecucao(arqHist.getName());
					if (hasError) {
						Log.escreveInfo(
								this.logExecucaoAgenda,
								"Relatório não pode ser removido ou armazenado com sucesso");
						return false;
					}
		
					Log.escreveInfo(this.logExecucaoAgenda, "Relatório armazenado com sucesso");
					return true;
				}
				
			}catch(IOException e){
				Log.escreveError(this.logExecucaoAgenda, "Erro no armazenamento do relatório consolidado: " + e.getMessage(), e);
				return false;
			}catch(Exception e){
				Log.escreveError(this.logExecucaoAgenda, "Erro no armazenamento do relatório consolidado: " + e.getMessage(), e);
				return false;
			}
		} catch(Exception e){
			Log.escreveError(this.logExecucaoAgenda, "Erro no armazenamento do relatório consolidado: " + e.getMessage(), e);
		} catch(Throwable e){
			Log.escreveError(this.logExecucaoAgenda, "Erro Throwable no armazenamento do relatório consolidado: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Runs one report on the server for dataHist and stores its output; it returns true on success
	 * or when the server reports progress 3. The body is synchronized on this instance, so
	 * overlapping calls on the same Execucao run one after another. Any failure before storing
	 * returns false. A user cancel or a server error also sets the matching flag for the caller.
	 */
	private boolean executaRel(Date dataHist){
		// Declared outside the polling loop, so one reconnect is allowed per call; a further
		// polling failure after that reconnect aborts the run with status INTERROMPIDO.
		boolean refezConexao = false;

		synchronized (this) {
			boolean res = true;
			iRelatorio relatorio = null;
			long memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			try {
				Log.escreveDebug(this.logExecucaoAgenda, " \n>>>> MEMORIA USADA NO INICIO DA EXECUCAO  " + (memory/1024) + " K \n");
				Log.escreveDebug(this.logExecucaoAgenda, " ## Solicitando referência do relatório (id:" + this.agenda.getRelatoriosCfg().getIdRelatorioCfg() + ")");

				try{
					// The report handle is looked up by configuration id and report type id; any
					// exception from the lookup aborts the run with false.
					relatorio = conexCli.getProcCli().fnTrocaRelatorioID(agenda.getRelatoriosCfg().getIdRelatorioCfg(), agenda.getRelatoriosCfg().getTipoRelatorio().getIdTipoRelatorio().shortValue());
				}catch (Exception e) {
					Log.escreveError(this.logExecucaoAgenda, "Ao chamar o metodo fnTrocaRelatorioID no ServCli ocorreu um erro. Id do relatorio e o tipo do relatorio podem não esta corretos.", e);
					return false;
				}
				
				if (relatorio != null){

					//Descobre o diretorio de destino dos arquivos gerados:
					File dirDest = null;

					//Criando o diretorio (se nao existir) do relatorio
					try{
						// History agendas use the agenda's executadoEm date for the day directory,
						// so all their periods land in one directory; other agendas use today's
						// date.
						Date dataDeCriacaoAgenda = agenda.isEh_historico() ? agenda.getExecutadoEm() : new Date(System.currentTimeMillis());
						String formatado = sdf_yyyyMMdd.format(dataDeCriacaoAgenda);

						String diretorioDestino = ConfigXml.getInstance().getDirSaida();
						
						// Adds a trailing slash so the concatenations below form a path; for
						// example "/saida" becomes "/saida/".
						diretorioDestino = (diretorioDestino.endsWith("/") ? diretorioDestino : diretorioDestino.concat("/")); //Necessario para concatenar
						
						if(agenda.isEh_historico()){
							diretorioDestino += "historico/";
						}else{
							diretorioDestino += "agenda/";
						}

						// The path is
						// "<dirSaida>/<historico|agenda>/<perfilId>/<tipo>/<descricao>/<yyyyMMdd>/".
						// History agendas get an extra "<idAgenda>/" when compatibility mode is
						// off.
						String diretorioRelatorio = diretorioDestino +	conexCli.getConfiguracao().fnGetPerfilID() + "/" + relatorio.fnGetTipo() + "/" + relatorio.fnGetDescricao() + "/" + formatado + "/";

						if (!COMPATIBILIZAR_COM_HISTORICO_ANTIGO && agenda.isEh_historico()) {
							diretorioRelatorio += agenda.getIdAgenda() + "/";
						}
						dirDest = new File(diretorioRelatorio);


						Log.escreveDebug(this.logExecucaoAgenda, " ## Criando diretório de armazenamento: " + dirDest.getPath());

						try{
							// A false result from mkdirs is not checked and a SecurityException is
							// only logged. A missing directory is caught later by the isDirectory
							// check in armazenaRelatorio.
							dirDest.mkdirs();
						} catch(SecurityException se) {
							Log.escreveError(this.logExecucaoAgenda, " ## Erro na criação do diretorio de destino do relatorio. Abortando execução! ", se);
						}
					}catch(Exception e){
						Log.escreveError(this.logExecucaoAgenda, " ## Erro na criação do diretorio de destino do relatorio. Abortando execução! ", e);
						return false;
					}

					//Se eh historico define a data e a duracao a ser processada
					boolean ehHistorico = agenda.isEh_historico();
					if(ehHistorico){
						Log.escreveDebug(this.logExecucaoAgenda, " ## Data do relatório: " + dataHist);
						// The period start is sent in epoch seconds. The duration is 1800 seconds
						// when the last hours are being reprocessed, and otherwise the agenda's
						// period length in seconds.
						relatorio.fnSetDataHistorico((int)(dataHist.getTime()/1000));
						long duracao = agenda.isReprocessarUltimasHoras() ? _30MINUTOS_ : agenda.getPeriodicidadeEmSegundos();
						Log.escreveDebug(this.logExecucaoAgenda, " ## Duração do relatório: " + duracao + " segundos");
						relatorio.fnSetDuracaoHistorico((int)duracao);
					}

					String modulo = "CDRView Analise";
					if(ehHistorico){
						modulo = "Historico";
					}

					Log.escreveInfo(this.logExecucaoAgenda, " ## Chamando o FnProcessaRelatorio no ServCli ... ");
					// If the server refuses to start processing, the run ends with false before
					// any polling.
					if(!conexCli.getProcCli().fnProcessaRelatorio(false, modulo, relatorio.fnGetUsuario()))
					{
						Log.escreveDebug(this.logExecucaoAgenda, " ## Erro ao Chamar o metodo fnProcessaRelatorio do ServCli, abortando execucao... ");
						return false;
					}

					boolean bSai = false;
					Log.escreveDebug(this.logExecucaoAgenda, " ## Verificando progressão ... ");

					float progAnterior = 0.0f;
					float progAtual = 0;

					// Holds the next time at which progress may be logged; starting it at now
					// makes the first pass log.
					long timer = System.currentTimeMillis();
					while(!bSai)
					{
						try{
							//Atualiza agenda e verifica progressão
							progAtual = conexCli.getProcCli().fnGetProgressao();
							// Progress 1 or more ends the loop, except value 2, which the error
							// check below handles. Before leaving, a non-history agenda saves its
							// progress to the database if this was the first value read or if it
							// differs from progAnterior.
							if(progAtual >= 1.0 && progAtual != 2){
								bSai = true;
								if (!agenda.isEh_historico()){
									agenda.setProgresso(progAtual);
									if(progAnterior == 0.0f){
										progAnterior = progAtual;
										daoAgenda.atualizar(agenda);
										break;
									}else if(progAnterior != progAtual) {
										daoAgenda.atualizar(agenda);
									}
								}
								break;
							}
						}
						catch(Throwable e){
							// A polling exception after an earlier reconnect marks the agenda
							// INTERROMPIDO, saves it and aborts.
							if(refezConexao){
								Log.escreveError(this.logExecucaoAgenda, "## O Servidor de Agenda não pode ser comunicar com o ServCli que está executando a Agenda id:"+agenda.getIdAgenda()+
										"Todas as retentativas e a reconexão falhou. o Servcli não encontra-se disponível.", e);
								Log.escreveError("ServAgenda", "## O Servidor de Agenda não pode ser comunicar com o ServCli que está executando a Agenda id:"+agenda.getIdAgenda()+
										"Todas as retentativas e a reconexão falhou. o Servcli não encontra-se disponível. A execução será cancelada", e);
								agenda.setStatus(Agenda.STATUS.INTERROMPIDO);
								daoAgenda.atualizar(agenda);
								return false;
							}
							Log.escreveError(this.logExecucaoAgenda, "## Problemas ao chamar o fnGetProgressao() no servcli. Executando tentativas de ping no servidor...", e);
							boolean isPing			= false;
							boolean showErrorLog 	= true;

							//Mecanismo de ping para testar se a conexao esta ativa
							Log.escreveInfo(this.logExecucaoAgenda, "Tentativa de pingar no servcli para tentar resposta da conexão.");
							// Tries up to six pings; the first that answers is followed by a
							// two-second pause and ends the loop. Failed pings are not delayed, so
							// six failures happen back to back.
							for (int i=0; i<6 && !isPing; i++){
								try{
									//teste de conexecao
									this.conexCli.getProcCli().fnPing();	
									Thread.sleep(2000);
									isPing = true;
								}catch(Throwable e1){
									//Mostra o log de erro do ping somente no primeiro ping
									if(showErrorLog){
										Log.escreveError(this.logExecucaoAgenda, "Erro ao pingar...", e);
										showErrorLog = false;
									}
								}
							}

							//Servidor offline, vai tentar restabelecer a conexao 
							if(!isPing){
								// When no ping answered, GerenciadorConexao rebuilds the
								// connection for this agenda id, and the loop keeps polling
								// through conexCli.
								GerenciadorConexao.getInstance().refazConexao(this.agenda.getIdAgenda(), conexCli);
								refezConexao = true;
							}
						}

						//Exibe progressao no log
						if(timer < System.currentTimeMillis()){
							Log.escreveDebug(this.logExecucaoAgenda, " ## Progressão: " + progAtual);
							timer = System.currentTimeMillis() + 30000;	
						}

						//Verifica se o relatorio foi cancelado
						if(this.relatorioCanceladoUsuario)
						{
							//Cancela o job no servcli
							conexCli.getProcCli().fnCancelaRelatorio(); 
							//Remove a referencia do relatorio
							relatorio._release();
							// Reached after cancelarExecucaoRelatorio was called: the server job
							// has just been cancelled and the handle released. The flag set next
							// tells the caller to record CANCELADO.
							Log.escreveError(logExecucaoAgenda, "Relatório cancelado pelo usuario");
							this.threadParouCanceladoUsuario = true;
							return false;
						}

						//Verifica se ocorreu um erro
						if(progAtual == 2){
							// Progress value 2 is treated as a server-side processing failure.
							this.threadParouComErro = true;
							relatorio._release();
							Log.escreveError(logExecucaoAgenda, "Erro na execução do relatório: Não conseguiu processar relatório.");
							return false;
						}

						//Sleep de 5 segundo para nao entupir a log
						//Atualiza progressão
						try{

							// Non-history agendas save their progress on every pass, then the loop
							// sleeps five seconds. An interrupted sleep is only logged and polling
							// goes on.
							if (!agenda.isEh_historico()){
								agenda.setProgresso(progAtual);
								daoAgenda.atualizar(agenda);
							}

							Thread.sleep(5000);
						} catch(Exception e) {
							Log.escreveError(this.logExecucaoAgenda, " sleep de 5 segundo para nao entupir a log  ", e);
						}
					}

					// The log message states that at progress 3 the server already moved the file
					// because of the export filter, so nothing is fetched or stored here.
					if(progAtual == 3){
						Log.escreveInfo(this.logExecucaoAgenda, "O relatorio executado tem o filtro de exportacao, o arquivo foi movido pelo ServCli.");
						return true;
					}else{
						//Armazena o relatorio Consolidado em um arquivo

						Log.escreveDebug(this.logExecucaoAgenda, " ## Solicitando arquivo de relatório consolidado... ");
						// The server returns the path of the consolidated temporary file, which
						// armazenaRelatorio then moves or rewrites.
						String strArqTemp = conexCli.getProcCli().fnGetArqRelatorio();
						Log.escreveInfo(this.logExecucaoAgenda, " ## Arquivo de relatório consolidado: " + strArqTemp);
						
							if(dirDest != null){
								// Grants read and write to all users on the destination directory
								// before storing.
								dirDest.setReadable(true, false);
								dirDest.setWritable(true, false);
							}
						
						// A storing failure only sets the result to false; the ping and the handle
						// release below still run.
						if(!armazenaRelatorio(dataHist, dirDest, new File(strArqTemp)))
						{
							Log.escreveInfo(this.logExecucaoAgenda, " Erro ao gravar relatório " + strArqTemp);
							res = false;
						}

						// An exception from this ping goes to the outer catch, so the run returns
						// false even after a successful store.
						conexCli.getProcCli().fnPing();

						//Remove a referencia do relatorio
						relatorio._release();
					}
				}
				else
				{
					Log.escreveError(this.logExecucaoAgenda, "Referência do relatório não encontrada");
					res = false;
				}

			}catch(Exception e){
				Log.escreveError(this.logExecucaoAgenda, "Erro na execução do relatório: " + e.getMessage(), e);
				res = false;
			}
			catch(Throwable e){
				Log.escreveError(this.logExecucaoAgenda, "Erro Throwable na execução do relatório: " + e.getMessage(), e);
				res = false;
			}
			// Drops the local reference to the handle; memory use is logged again before
			// returning.
			if(relatorio != null){
				relatorio = null;
			}
			memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			Log.escreveDebug(this.logExecucaoAgenda, " \n>>>> MEMORIA USADA NO FINAL DA EXECUCAO DA AGENDA " + (memory/1024) + " K \n");
			return res;
		}
	}

	/**
	 * ListaExecucao ( Jobs )
	 * Retorna o disparo do trigger imediatamente anterior ao proximo disparo.
	 */
	private Date procuraHoraCertaFireJob(Date dataExec, ListaExecucao listaExecucao){
		
		// Walks the trigger's fire times from its start time until it reaches the next fire time,
		// and returns the one just before it, which is the latest fire time already passed. For
		// example, with start at hour 10, hourly fires and next at hour 13, it visits 10, 11 and
		// 12 and returns 12. If start equals next it returns null. With no next fire it walks
		// until getFireTimeAfter returns null and returns the last fire time.
		Date next = listaExecucao.getJob().getTrigger().getNextFireTime();
		Date start = listaExecucao.getJob().getTrigger().getStartTime();
		Date aux = null;
		
		//Verifico se a data principal eh igual ao start
		while((next != null) ? (start.getTime() != next.getTime()) : (start != next)){
			//Guarda a data anterior
			aux = start;
			//Pega a proxima data
			start = listaExecucao.getJob().getTrigger().getFireTimeAfter(start);
		}
		
		return aux;
		
	}

	//Calendarios usados no calculo das datas do historico
	private  GregorianCalendar gcf = new GregorianCalendar();
	private  GregorianCalendar gc = new GregorianCalendar();
	private  GregorianCalendar gci = new GregorianCalendar();

	/**
	 * Moves dataExec back by the agenda's latency and returns it, or returns null when getLatencia
	 * is 0 or less, in which case run keeps the original date. For DIA, SEMANA and MES the latency
	 * in seconds is subtracted and the hour and minute then come from horaInicio. For example, a
	 * run at 01:00 with latency 7200 goes back to 23:00 of the day before, and with horaInicio
	 * 00:00 the result is 00:00 of that day. Other periods subtract latenciaCorrigida only.
	 */
	private Timestamp calculaLatencia(Timestamp dataExec, Agenda agenda){
		//			tratamento do Timestamp apenas para pegar dataExec da agenda historico (semana, dia e mês) e sempre atualizar com the latency
		Log.escreveInfo(this.logExecucaoAgenda, "Verificando a Latencia para o historico...\n");
		GregorianCalendar gcDataExec = new GregorianCalendar();
		// The positive-latency test applies to both branches, even though the else branch
		// subtracts latenciaCorrigida.
		if((agenda.getLatencia() > 0) ){
			if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES){	
				GregorianCalendar gcDataAux1 = new GregorianCalendar();
				GregorianCalendar gcDataAux2 = new GregorianCalendar();
				
				Log.escreveInfo(this.logExecucaoAgenda,  "data de execucao: "+ sdf_yyyyMMddHHmmss.format(dataExec) + " e a latencia:" + agenda.getLatencia() + "\n");
				gcDataExec.setTime(dataExec);
				gcDataExec.add(GregorianCalendar.SECOND, -1*agenda.getLatencia());
				dataExec = new Timestamp(gcDataExec.getTimeInMillis());
				gcDataAux1.setTime(agenda.getHoraInicio());
				gcDataAux2.setTime(dataExec);
				gcDataAux2.set(GregorianCalendar.HOUR_OF_DAY, gcDataAux1.get(GregorianCalendar.HOUR_OF_DAY));
				gcDataAux2.set(GregorianCalendar.MINUTE, gcDataAux1.get(GregorianCalendar.MINUTE));
				dataExec = new Timestamp(gcDataAux2.getTimeInMillis());
				Log.escreveInfo(this.logExecucaoAgenda,  "data de execucao depois de aplicado a latencia: "+ sdf_yyyyMMddHHmmss.format(dataExec) + "\n");
			}else{
				Log.escreveInfo(this.logExecucaoAgenda,  "data de execucao: "+ sdf_yyyyMMddHHmmss.format(dataExec) + " e a latenciaCorrigida:" + agenda.getLatenciaCorrigida() + "\n");
				gcDataExec.setTime(dataExec);
				gcDataExec.add(GregorianCalendar.SECOND, -1*agenda.getLatenciaCorrigida());
				dataExec = new Timestamp(gcDataExec.getTimeInMillis());
				Log.escreveInfo(this.logExecucaoAgenda,  "data de execucao depois de aplicado a latencia: "+ sdf_yyyyMMddHHmmss.format(dataExec) + "\n");
			}
										
			return dataExec;
		}
		
		return null;
	}
	
	/**
	 * Processes the pending periods of a history agenda from the Quartz job list that
	 * QuartzManager.mapAgendaTrigger holds for this agenda id. For each unprocessed job it finds
	 * the latest past fire time and works out the first period still owed, from ultimaExec or from
	 * the trigger. It counts the periods in between and runs executaRel for each one, saving
	 * progress and executed periods. It then replays the gap periods found by GerenciaHistoricos
	 * and marks the agenda PROCESSADO when the trigger has no next fire.
	 */
	private void executaHistorico(){

		long memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		try{

			Log.escreveInfo("ServAgenda", "Iniciando a Exeucacao do Relatorio tipo Histórico id: " + this.agenda.getIdAgenda());

			Date dataExec = null;
			Date dataProximaExec = null;

			//	Recupera a lista de "jobs" da agenda
			ArrayList<ListaExecucao> vec = QuartzManager.mapAgendaTrigger.get(agenda.getIdAgenda());
			
			//	Guarda as datas em que a execucao atual deve executar todos os relatorios
			long diferenca = 0;
			long diferencaPeriodo = 0;
			
			// The loop iterates over a copy of the shared list; the ListaExecucao objects
			// themselves are shared, so setLock and setProcessou change the shared entries.
			ArrayList<ListaExecucao> copia = new ArrayList<ListaExecucao>();
			for(ListaExecucao ex : vec){
				copia.add(ex);
			}
			// For weekly agendas, while holding the class-wide lock, takes the first job that is
			// neither locked nor processed and locks it. Concurrent executions therefore each get
			// a different job, and an execution that finds none processes nothing.
			if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA){
				synchronized (Execucao.class) {
					ListaExecucao selected = null;
					for(ListaExecucao listaExecucao : copia){
						if(!listaExecucao.isLock() && !listaExecucao.isProcessou()){
							listaExecucao.setLock(true);
							selected = listaExecucao;
							break;
						}
					}
					copia.clear();
					if(selected != null){
						copia.add(selected);
					}
				}
			}
			
			for(ListaExecucao listaExecucao : copia){
				
				
				//Verifica se este job ja foi processado
				if(listaExecucao.isProcessou()){
					continue;
				}
				
				//Pega a proxima data de execucao
				dataExec = listaExecucao.getJob().getTrigger().getNextFireTime();

				// dataExec becomes the latest fire time already passed, which is null when the
				// trigger is still at its start time.
				dataExec = procuraHoraCertaFireJob(dataExec, listaExecucao);
				
				//Pega a proxima data de execucao do trigger
				dataProximaExec = listaExecucao.getJob().getTrigger().getNextFireTime();
				Trigger trig = listaExecucao.getJob().getTrigger();

				//	Verifica a diferenca de segundos entre a primeira execucao configurada
				Date primeiraExecucao = null;

				boolean isExecHistoricoPassado = false;

				//Verifica se esta data eh valida
				if(!GerenciaHistoricos.getInstance().isDataValida(agenda, dataExec)){
					continue;
				}

				//Existe a ultima execucao ?
				if(agenda.getUltimaExec() != null ){

					// For DIA, SEMANA and MES with an earlier run, it takes ultimaExec's date with
					// horaTermino's hour and minute, adds the latency in seconds and asks the
					// trigger for the next fire after that. The result is capped at dataExec, so
					// the start is never later than the latest past fire.
					if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES){	
						//****************** inicio Latencia - Hora + ultimaExec ****************************//
						//Define a hora padrao para a criacao do Historico
						gcf.setTime(this.agenda.getHoraTermino());
						gc.setTime(this.agenda.getUltimaExec());
						gc.set(GregorianCalendar.HOUR_OF_DAY, gcf.get(GregorianCalendar.HOUR_OF_DAY));
						gc.set(GregorianCalendar.MINUTE, gcf.get(GregorianCalendar.MINUTE));
						gc.add(GregorianCalendar.SECOND, this.agenda.getLatencia());

						primeiraExecucao = trig.getFireTimeAfter(new Date(gc.getTime().getTime()));
						
						if(primeiraExecucao.after(dataExec)){
							primeiraExecucao = new Date(dataExec.getTime());
						}
						
						//****************** fim Latencia *******************************************************//	
					}else{
						//Primeira execucao (datas Trigger + latencia corrigida)
						primeiraExecucao = trig.getFireTimeAfter(new Date(this.agenda.getUltimaExec().getTime() + (this.agenda.getLatenciaCorrigida()*1000)));

					}
				}
				else{

					if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES){	
						//Primeira execucao (datas Trigger)
						primeiraExecucao = trig.getFireTimeAfter(trig.getStartTime());
						// ultimaExec is null in this branch, so primeiraExecucao ends as dataExec
						// itself.
						if(agenda.getUltimaExec() == null){
							primeiraExecucao = dataExec;
						}
						
						isExecHistoricoPassado = isDataPassada(dataExec);
						
					}else{
						//Primeira execucao (start time)
						primeiraExecucao = trig.getStartTime();
					}
				}

				// The processing flag is saved only when it was not already set, so repeated jobs
				// do not write it again.
				if (!this.agenda.isProcessando()){
					this.agenda.setProcessando(true);
					this.daoAgenda.atualizaStatusProcessamento(this.agenda);
				}

				// Seconds are zeroed before comparing, so a fire time with stray seconds does not
				// count as later than the first owed period.
				gci.setTime(dataExec);
				gci.set(GregorianCalendar.SECOND, 0);
				dataExec = gci.getTime();
				// With no owed period the loop over jobs stops entirely, and the remaining jobs
				// are not examined.
				if(primeiraExecucao == null){
					break;
				}
				// diferencaPeriodo counts the extra periods between the first owed period and
				// dataExec. For DIA it is seconds divided by 86400, so 3 days and 2 hours (266400
				// s) gives 3. For other non-calendar periods it is seconds divided by the period
				// length; for example 7200 s with a 1800-second period gives 4.
				if(dataExec.getTime() > primeiraExecucao.getTime()){
					diferenca = (dataExec.getTime()-primeiraExecucao.getTime())/1000;
					//Numero de periodos a ser processado
					dataExec = primeiraExecucao;
					
					if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA){
						diferencaPeriodo = diferenca/86400;
					}else if (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES){
						// For SEMANA and MES it counts trigger fires from the first owed period up
						// to the next fire, or to the trigger's end, minus one. With fires F1 and
						// F2 before next fire F3, the loop counts 3 and the result is 2.
						Date data = dataExec;
						if(dataProximaExec != null){
							do{
								data = trig.getFireTimeAfter(data);
								diferencaPeriodo++;
							}
							while(data.getTime() < dataProximaExec.getTime());
						}
						else{
							do{
									data = trig.getFireTimeAfter(data);
									diferencaPeriodo++;
								}
							while(data != null);
						}
						diferencaPeriodo = diferencaPeriodo - 1;
					}
					else{
						diferencaPeriodo = diferenca / agenda.getPeriodicidadeEmSegundos();
					}
				}else if(dataExec.getTime() < primeiraExecucao.getTime()){
					// When the latest past fire is earlier than the first owed period, nothing is
					// due: the job is marked processed and the job loop ends.
					listaExecucao.setProcessou(true);
					break;
				}

				// proximaExecucao keeps the trigger-aligned date that later DIA, SEMANA and MES
				// steps start from, because dataExec itself is shifted by latency below.
				Date proximaExecucao = dataExec;
				
				if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES){
					// Past-history runs keep the trigger time. Otherwise the latency is subtracted
					// and horaInicio's hour and minute are applied as in calculaLatencia; the
					// local gcf and gc here hide the fields.
					if(isExecHistoricoPassado){
						//Historico passado mantem a data do trigger
					}else{
						//					tratamento do Timestamp apenas para pegar dataExec da agenda historico ( semana, diario e mês) e sempre atualizar com the latency
						gci.setTime(dataExec);
						gci.add(GregorianCalendar.SECOND, -1*agenda.getLatencia());
						dataExec = gci.getTime();
						GregorianCalendar gcf = new GregorianCalendar();
						gcf.setTime(this.agenda.getHoraInicio());
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTime(dataExec);
						gc.set(GregorianCalendar.HOUR_OF_DAY, gcf.get(GregorianCalendar.HOUR_OF_DAY));
						gc.set(GregorianCalendar.MINUTE, gcf.get(GregorianCalendar.MINUTE));
						dataExec = gc.getTime();
					}
					
				}else{
					//					tratamento do Timestamp apenas para pegar dataExec da agenda historico com latencia corrigida
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(dataExec);
					// The shorter periods only subtract latenciaCorrigida seconds.
					gc.add(GregorianCalendar.SECOND, -1*agenda.getLatenciaCorrigida());
					dataExec = gc.getTime();
				}
				
				//Verifica se deve ser reprocessado o periodo anterior
				int reprocessarUltimasHorasPeriodos = 0;
				boolean teveReprocessarUltimasHoras = false;
				int reprocessarUltimasHorasPeriodos_TMP = 0;
				// dataExec_TMP holds the period start before any reprocessing rewind; it is the
				// value saved as ultimaExec and restored after the half-hour slots.
				Date dataExec_TMP = dataExec;
				boolean executaDiasAnteriores = false;
				
				int hourAgenda = 0;
				int minutesAgenda = 0;
				int secondsAgenda = 0;
				
				
				// Each pass of the outer loop handles one period; executaDiasAnteriores is set to
				// true only when another period must follow.
				do{
					executaDiasAnteriores = false;
					//Verifica se eh para reprocessar as ultimas horas
					if(agenda.isReprocessarUltimasHoras()){
						if((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_15) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_30) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.HORA ) ){
							int horas = this.agenda.getReprocessarUltimasHoras();
							GregorianCalendar gc = new GregorianCalendar();
							gc.setTime(dataExec);
							gc.add(GregorianCalendar.HOUR_OF_DAY, -1*horas);
							//TODO - Agenda - Rever este acréscimo de Uma periodicidade para fazer a soma das 12 horas
							//da maneira Correta
							if((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_15) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_30) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.HORA  ) ){
								gc.add(GregorianCalendar.SECOND, (int)agenda.getPeriodicidadeEmSegundos());
							}
							dataExec = gc.getTime();
							reprocessarUltimasHorasPeriodos = (horas * 60) / 30;
							reprocessarUltimasHorasPeriodos_TMP = reprocessarUltimasHorasPeriodos;
							agenda.setPeriodoReprocessarUltimasHoras(reprocessarUltimasHorasPeriodos_TMP);		
						}	
					}
					//Se a propriedade estiver ativa, o ultimo periodo executado deve ser processado novamente. 
					if(agenda.getUltimaExec() != null && agenda.isReprocessarUltimoPeriodo()){
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTime(dataExec);
						gc.add(GregorianCalendar.DAY_OF_MONTH, -1);
						dataExec = gc.getTime();
					}
					
					boolean isPeriodoJaExec = false;
					//TODO - Colocar a carga de trabalho para executar os proximos relatorios
					do{
						// The inner loop runs executaRel once per slot; with no queued slots the
						// counter stays 0 and the period runs exactly once.
						if(!isPeriodoJaExec){
							Log.escreveInfo(this.logExecucaoAgenda, " ## executando data: " + dataExec);
							if(executaRel(dataExec)){
								// ultimaExec is saved as the period start dataExec_TMP, not the
								// rewound slot date. Progress is the covered fraction of inicio to
								// termino.
								agenda.setUltimaExec(new Timestamp(dataExec_TMP.getTime()));
								PeriodosExecutados periodo = new PeriodosExecutados(dataExec);
								periodo.setAgenda(this.agenda);
								periodo.setReprocessarUltimoPeriodo(false);
		
								//Atualiza o banco
								agenda.setProgresso(calculaProgresso());
								agenda.setStatus(Agenda.STATUS.AGENDADO);
								daoAgenda.atualizar(agenda);
								daoAgenda.atualizaPeriodosExecutados(periodo);
								//Atualiza a tabela de periodos executados						
								this.daoExecucoesJDBC.updatePeriodoExecutado(this.agenda, dataExec, true);
		
								Log.escreveInfo(this.logExecucaoAgenda, " ## Progresso: " + agenda.getProgresso() + " | Ultima execucao: " + dataExec);
								
							}else{
								// A failed period stops the whole method. A user cancel saves
								// CANCELADO and any other failure saves INTERROMPIDO; later
								// periods, later jobs and the gap check are skipped.
								if(threadParouCanceladoUsuario){
									Log.escreveInfo(this.logExecucaoAgenda, "O relatório de historico foi cancelado pelo usuário, relatorio: [" + agenda.getRelatoriosCfg().getIdRelatorioCfg()
											+ "," + agenda.getRelatoriosCfg().getNome() + "]");
									agenda.setStatus(Agenda.STATUS.CANCELADO);
								}else{
									agenda.setStatus(Agenda.STATUS.INTERROMPIDO);
								}
								daoAgenda.atualizar(agenda);
								Log.escreveInfo(this.logExecucaoAgenda, "Erro na execução do relatório da seguinte data: " + dataExec);
								
								return;
							}
						}
						// After each slot the counter drops and the date moves 30 minutes ahead;
						// the loop ends when the counter reaches 0.
						if (reprocessarUltimasHorasPeriodos > 0) {
							reprocessarUltimasHorasPeriodos--;
							teveReprocessarUltimasHoras = true;
							GregorianCalendar gc = new GregorianCalendar();
							gc.setTime(dataExec);
							gc.add(GregorianCalendar.MINUTE, 30);
							dataExec = gc.getTime();
						}
					}
					while(reprocessarUltimasHorasPeriodos != 0);
					// After the slots, the counter and date go back to the period start. The
					// stored file is exported only when more periods remain.
					if (teveReprocessarUltimasHoras){
						teveReprocessarUltimasHoras = false;
						reprocessarUltimasHorasPeriodos = reprocessarUltimasHorasPeriodos_TMP;
						dataExec = dataExec_TMP;
						
						if (diferencaPeriodo > 0) {
							exportacaoDeArquivo();
							daoAgenda.atualizar(agenda);
						}
						
					}
					
					//teste para ir pula os proximos if enquanto a diferenca for maior que 0. e nova data for depois da data de inicio
					if(diferencaPeriodo > 0){
						diferencaPeriodo -= 1;
						Date startTime = trig.getStartTime();
						if(dataExec.getTime() < startTime.getTime()){
							gc = new GregorianCalendar();
							gc.setTime(dataExec);
							gc.add(GregorianCalendar.SECOND, (int)agenda.getPeriodicidadeEmSegundos());
							
							if ((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES) ){
								//							tratamento do Timestamp apenas para pegar dataExec da agenda historico (diario, mes, semana) e sempre atualizar com the latency
								Timestamp dataExecTS = new Timestamp(gc.getTime().getTime());
								// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..."; cutting
								// after the space and dropping the last character turns
								// "10:00:00.0" into "10:00:00.", so the two strings compare time
								// of day.
								String strDataExec = dataExecTS.toString();
								String strDataAgenda = this.agenda.getInicio().toString();
								strDataExec = strDataExec.substring(strDataExec.indexOf(" ") + 1, strDataExec.length() - 1);
								strDataAgenda = strDataAgenda.substring(strDataAgenda.indexOf(" ") + 1, strDataAgenda.length() - 1);
								hourAgenda = 0;
								minutesAgenda = 0;
								secondsAgenda = 0;
								
								// Copies the hour, minute and second parsed from the agenda's
								// inicio into gc until the time strings match. Usually one pass is
								// enough, since gc then carries inicio's clock time.
								while(!strDataExec.equals(strDataAgenda)){
									hourAgenda = Integer.parseInt(strDataAgenda.substring(0, 2));
									minutesAgenda = Integer.parseInt(strDataAgenda.substring(3, 5));
									secondsAgenda = Integer.parseInt(strDataAgenda.substring(6, 8));
									gc.set(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.DAY_OF_MONTH), hourAgenda, minutesAgenda, secondsAgenda);
									dataExecTS.setTime(gc.getTime().getTime());
									strDataExec = dataExecTS.toString();
									strDataAgenda = this.agenda.getInicio().toString();
									strDataExec = strDataExec.substring(strDataExec.indexOf(" ") + 1, strDataExec.length() - 1);
									strDataAgenda = strDataAgenda.substring(strDataAgenda.indexOf(" ") + 1, strDataAgenda.length() - 1);
								}
							}
							dataExec = gc.getTime();
						}
						else {
							if((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA ) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES ) || ( agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA) ){
								dataExec = trig.getFireTimeAfter(proximaExecucao); 	//a apos somar uma periodicidade pode ser executado o proximo dia
								
								proximaExecucao = dataExec;
								GregorianCalendar gcf = new GregorianCalendar();
								gcf.setTime(this.agenda.getHoraInicio());
								gc = new GregorianCalendar();
								gc.setTime(dataExec);
								gc.set(GregorianCalendar.HOUR_OF_DAY, gcf.get(GregorianCalendar.HOUR_OF_DAY));
								gc.set(GregorianCalendar.MINUTE, gcf.get(GregorianCalendar.MINUTE));
								dataExec = gc.getTime();
							}else{
								dataExec = trig.getFireTimeAfter(dataExec);
							}
						}
						dataExec_TMP = dataExec;
						executaDiasAnteriores = true;
					}
					
					// For past history, DIA, SEMANA and MES re-check whether the trigger's next
					// fire is already past; while it is, the next pass starts again from
					// proximaExecucao.
					if(isExecHistoricoPassado){
						//Executa todas as datas desde a primeira data possivel                             
						if((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA ) || ( agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES ) ){
							isExecHistoricoPassado = isDataPassada(dataProximaExec);
						}
						
						if(isExecHistoricoPassado){
							dataExec = proximaExecucao;
							dataExec_TMP = dataExec;
							executaDiasAnteriores = true;
						}
					}

					//término execucao de periodos anteriores. marcando o job como processado
					listaExecucao.setProcessou(true);
				}
				
				while(executaDiasAnteriores);
				
			}

			//Verificação do gap
			if(agenda.getUltimaDataVerificadaExec() != null && agenda.getUltimaExec() != null){
				// With both dates set, GerenciaHistoricos lists past periods that were never
				// executed. Each one runs through executaHistoricoGap, with the first listed date
				// as the reference, and is then flagged as executed in the database.
				GerenciaHistoricos.getInstance().verificaExecucoesPassadas(agenda);
				
				if (GerenciaHistoricos.getInstance().isExisteDataPassadaSemExecutar(agenda)){
					
					ArrayList<PeriodosExecutados> listaPE = GerenciaHistoricos.getInstance().recuperaDatasPassadasSemExec(agenda);
					Date primeiraExecucaoConf = listaPE.get(0).getData();
					
					for(int index = 0; index < listaPE.size(); index++){
						executaHistoricoGap(listaPE.get(index).getData(), primeiraExecucaoConf);
						daoExecucoesJDBC.updatePeriodoExecutado(agenda, true, listaPE.get(index));
					}
				}
				
			}

			// A trigger with no next fire ends the history: status PROCESSADO, progress 1 and
			// processing off. The same happens when no job was examined, because dataProximaExec
			// starts as null.
			if (dataProximaExec == null){
				agenda.setStatus(Agenda.STATUS.PROCESSADO);
				agenda.setProgresso(1);
				agenda.setProcessando(false);
				daoAgenda.atualizar(agenda);
				daoAgenda.atualizaStatusProcessamento(agenda);
			}
		}catch (Exception e) {
			Log.escreveError(this.logExecucaoAgenda, "Erro na execucao do historico..." + e.getMessage(), e);
		}catch (Throwable e) {
			Log.escreveError(this.logExecucaoAgenda, "Erro throwable na execucao do historico..." + e.getMessage(), e);
		}
		
		memory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Log.escreveDebug(this.logExecucaoAgenda, " \n>>>> MEMORIA USADA NO FINAL DA EXECUCAO DO HISTORICO " + (memory/1024) + " K \n");
	}

	/*
	 * Executa a agenda do tipo Relatorio Agenda
	 */
	private boolean executaRelatorioAgenda(Date dataRelatorio){
		// Runs one period through executaRel and records the result; it returns true only on
		// success. On success it sets progress to 1 and ultimaExec to now, saves the new executed
		// period, and keeps processing on while not all periods have run. On failure only a user
		// cancel is saved: status CANCELADO with a period at the current time. Other failures are
		// only logged.
		try{
			Log.escreveInfo("ServAgenda", "Iniciando a Exeucacao do Relatorio tipo agenda id: " + this.agenda.getIdAgenda() + " no periodo " + dataRelatorio);
			Log.escreveInfo(this.logExecucaoAgenda, "Executando o periodo:  " + dataRelatorio);
			
			// The processing status is saved before the report starts, so the database shows the
			// run while it is going.
			daoAgenda.atualizaStatusProcessamento(agenda);
			
					
			//Se conseguiu executar o relatorio, atualiza o status dele na tabela de agenda:
			if (executaRel(dataRelatorio)){
				
				agenda.setProgresso(1);
				agenda.setUltimaExec(new Timestamp(System.currentTimeMillis()));
				Set<PeriodosExecutados> pe = agenda.getPeriodosExecutados();
				PeriodosExecutados periodo = new PeriodosExecutados(dataRelatorio);
				periodo.setAgenda(agenda);
				
				// When the agenda has no set, a new local set is made; the period itself is saved
				// separately through atualizaPeriodosExecutados.
				if(pe != null){
					pe.add(periodo);
				}
				else{
					pe = new HashSet<PeriodosExecutados>();
					pe.add(periodo);
				}
				
				// Processing stays on while isExecutouTodosPeriodos reports that periods remain.
				agenda.setProcessando(!agenda.isExecutouTodosPeriodos());
				daoAgenda.atualizar(agenda);
				
				Log.escreveInfo(this.logExecucaoAgenda, " Atualizando periodos executados banco. [data:" + dataRelatorio + "]");
				daoAgenda.atualizaPeriodosExecutados(periodo);

				Log.escreveInfo(this.logExecucaoAgenda, " Atualizando datasExecucoes banco. [data:  " + agenda.getDataParaExecutar() + "]" );
				daoExecucoesJDBC.updateDatasExecucoes(agenda, true);
				Log.escreveInfo(this.logExecucaoAgenda, " Agenda ( "+agenda.getIdAgenda()+" ) executada com sucesso! ");

				pe.clear();
				pe = null;
				// Only logs the concurrent-execution count from ExecucaoManager; the counter is
				// not changed here.
				Log.escreveInfo(this.logExecucaoAgenda, " removendo o contador de execucao de " + (agenda.isEh_historico() ? "historico" : "agenda") + " de  " + ExecucaoManager.getQuantidadeExecucoesSimutaneas(agenda));
				Log.escreveInfo(this.logExecucaoAgenda, " contador de execucao de " + (agenda.isEh_historico() ? "historico" : "agenda") + " =  " + ExecucaoManager.getQuantidadeExecucoesSimutaneas(agenda));

				return true;
			}
			else{
				
				if(threadParouCanceladoUsuario){
					Log.escreveInfo(this.logExecucaoAgenda, "O relatório foi cancelado pelo usuário, relatorio: [" + agenda.getRelatoriosCfg().getIdRelatorioCfg()
												+ "," + agenda.getRelatoriosCfg().getNome() + "]");
					// A cancelled run is recorded with the current time both as ultimaExec and as
					// an executed period, and the set is stored back on the agenda.
					Date data = new GregorianCalendar().getTime();
					agenda.setUltimaExec(new Timestamp(data.getTime()));
					Set<PeriodosExecutados> pe  = agenda.getPeriodosExecutados();
					if(pe != null){
						pe.add(new PeriodosExecutados(data));
						agenda.setPeriodosExecutados(pe);
					}
					else{
						pe = new HashSet<PeriodosExecutados>();
						pe.add(new PeriodosExecutados(data));
						agenda.setPeriodosExecutados(pe);
					}
					agenda.setStatus(Agenda.STATUS.CANCELADO);
					daoAgenda.atualizar(agenda);
				}
				Log.escreveInfo(this.logExecucaoAgenda, "Erro na execução do relatório : [" + agenda.getRelatoriosCfg().getIdRelatorioCfg() + "," + agenda.getRelatoriosCfg().getNome() + "]");

				Log.escreveInfo(this.logExecucaoAgenda, " removendo o contador de execucao de " + (agenda.isEh_historico() ? "historico" : "agenda") + " de  " + ExecucaoManager.getQuantidadeExecucoesSimutaneas(agenda));

				Log.escreveInfo(this.logExecucaoAgenda, " contador de execucao de " + (agenda.isEh_historico() ? "historico" : "agenda") + " =  " + ExecucaoManager.getQuantidadeExecucoesSimutaneas(agenda));


				return false;
			}
		}catch (Exception e) {
			Log.escreveError(this.logExecucaoAgenda, "Erro nao execucao da agenda..." + e.getMessage(), e);
		}catch (Throwable e) {
			Log.escreveError(this.logExecucaoAgenda, "Erro throwable nao execucao da agenda..." + e.getMessage(), e);
		}

		return false;
	}

	private float calculaProgresso(){
		// Fraction of the inicio-to-termino span covered by ultimaExec, as a positive value. For
		// example, 25 days into a 100-day span gives 0.25. ultimaExec must be set, and equal
		// inicio and termino make a float division by zero that yields NaN or Infinity rather than
		// an exception.
		float progresso = (this.agenda.getUltimaExec().getTime() - this.agenda.getInicio().getTime()) / ((this.agenda.getTermino().getTime() - this.agenda.getInicio().getTime()) * 1.0f);
		progresso = progresso < 0 ? (progresso * -1) : progresso;

		return progresso;
	}

	private void exportacaoDeArquivo(){
		try{
			Log.escreveInfo(this.logExecucaoAgenda, "Exportacao de Arquivo - id exportacao: " + agenda.getExportacao());
			
			String diretorioDestino = null;
			StringBuffer nomeRelatorioExportado = new StringBuffer();
			// The HTML, TXT and CSV formats and their combinations go to the text export
			// directory, FTP and BD have their own directories, and any other id, VAZIO included,
			// leaves the directory null so nothing happens.
			if(agenda.getExportacao() == Agenda.EXPORTACAO.HTML.ordinal() || agenda.getExportacao() == Agenda.EXPORTACAO.TXT.ordinal() || agenda.getExportacao() == Agenda.EXPORTACAO.CSV.ordinal() 
					|| agenda.getExportacao() == Agenda.EXPORTACAO.CSV_TXT.ordinal() || agenda.getExportacao() == Agenda.EXPORTACAO.HTML_CSV.ordinal()
					|| agenda.getExportacao() == Agenda.EXPORTACAO.HTML_CSV_TXT.ordinal() || agenda.getExportacao() == Agenda.EXPORTACAO.HTML_TXT.ordinal() ){
				diretorioDestino = ConfigXml.getInstance().getDirExportacaoTexto();

			}
			else if(agenda.getExportacao() == Agenda.EXPORTACAO.FTP.ordinal()){
				diretorioDestino = ConfigXml.getInstance().getDirExportacaoFTP();
			}
			else if(agenda.getExportacao() == Agenda.EXPORTACAO.BD.ordinal()){
				diretorioDestino = ConfigXml.getInstance().getDirExportacaoBD();
			}

			// Runs only with both an export directory and a stored file. The target name is
			// "<tipo>_<perfil>_<nomeRel>_<ddMMyyyy>_<stored file name>", and the directory is
			// created first.
			if(diretorioDestino != null && arquivoCriado != null){			
				String nomeRel = agenda.getRelatoriosCfg().getNome();
				String nomePerfil = agenda.getRelatoriosCfg().getPerfil().getNome();
				String nomeTipoRelatorio = agenda.getRelatoriosCfg().getTipoRelatorio().getNome();

				nomeRelatorioExportado = new StringBuffer();
				nomeRelatorioExportado.append(nomeTipoRelatorio).append("_").append(nomePerfil).append("_").append(nomeRel).append("_");
				nomeRelatorioExportado.append(sdf_ddMMyyyy.format(new Date())).append("_").append(arquivoCriado.getName());
				
				//Move o arquivo para o diretorio de exportacao
				
				File mover = new File(diretorioDestino, nomeRelatorioExportado.toString());
				File criarDir = new File(diretorioDestino);
				
				criarDir.mkdirs();
				// A failed move is only logged; arquivoCriado still points to the old path, which
				// the .inf lookup below uses.
				boolean moveu = arquivoCriado.renameTo(mover);
				if(moveu){
					Log.escreveInfo(this.logExecucaoAgenda, "Arquivo movido para o diretorio " + diretorioDestino);
				}else{
					Log.escreveError(this.logExecucaoAgenda, "Erro ao mover o arquivo " + arquivoCriado.getAbsolutePath());
				}
				
				String diretorioFile = "";
				// Takes the stored file's directory from the last backslash, or else from the last
				// slash; with neither, the directory stays empty.
				int pos = arquivoCriado.getPath().lastIndexOf("\\"); 
				if(pos == -1){
					pos = arquivoCriado.getPath().lastIndexOf("/");
					if(pos != -1){
						diretorioFile = arquivoCriado.getPath().substring(0, pos);
					}
				}else{
					diretorioFile = arquivoCriado.getPath().substring(0, pos);
				}
				
				//Verifica se existe o arquivo info
				File info = new File(diretorioFile, "info(" + agenda.getIdAgenda() + ").inf");

				// Deleting info(<id>).inf means the next history period gets a new .inf file and a
				// new NomeHistorico from criaArquivoInf.
				if (info.exists()) {
					if(info.delete()){
						Log.escreveInfo(this.logExecucaoAgenda, "deletou arquivo de info ");
					}else{
						Log.escreveError(this.logExecucaoAgenda, "Erro ao deletar o arquivo de info");
					}					
				}
			}
		}catch(Exception e){
			Log.escreveError(this.logExecucaoAgenda, "Erro na exportacao de arquivo. Arquivo: " + arquivoCriado.getPath(), e);
		}catch(Throwable e){
			Log.escreveError(this.logExecucaoAgenda, "Erro Throwable na exportacao de arquivo. Arquivo: " + arquivoCriado.getPath(), e);
		}
	}

	/*
	 * Executa a agenda, gerencia a configuracao a ser executada.
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
	
		// Pings first, so an unreachable server skips straight to the catch. It then creates the
		// per-execution log and, for history agendas, shifts dataParaExecutar by the latency. It
		// runs a single period and exports. The result of executaRelatorioAgenda is not checked,
		// so exportacaoDeArquivo runs anyway and acts only if arquivoCriado is set.
		try{
			//verificacao do ping do servidor de agenda
			this.getConexCli().getProcCli().fnPing();

			Log.escreveInfo("ServAgenda", "Iniciando execução da agenda id = " + agenda.getIdAgenda() + " .");

			Timestamp dataExecucao = agenda.getDataParaExecutar();

			if(agenda.isEh_historico()){

				logExecucaoAgenda = "HistoricoID-" + agenda.getIdAgenda() + "-";
				LogThread.criarLog(this.logExecucaoAgenda, ConfigXml.getInstance().getDirLog() + "/" + logExecucaoAgenda, ConfigXml.getInstance().getLogger());
				// A null result means no positive latency, and the original date is kept.
				Timestamp tmp = calculaLatencia(dataExecucao, agenda);
				//Se houve um problema ao calcular a latencia, continua como antes
				if(tmp != null){
					dataExecucao = tmp;
				}
				Log.escreveInfo(this.logExecucaoAgenda,  "calculaLatencia - return: "+ sdf_yyyyMMddHHmmss.format(dataExecucao) + "\n");
			}else{
				logExecucaoAgenda = "AgendaID-" + agenda.getIdAgenda() + "-";
				LogThread.criarLog(this.logExecucaoAgenda, ConfigXml.getInstance().getDirLog() + "/" + logExecucaoAgenda, ConfigXml.getInstance().getLogger());
			}

			executaRelatorioAgenda(dataExecucao);
			
			exportacaoDeArquivo();

			Log.escreveDebug(this.logExecucaoAgenda, "Terminando execucão da agenda : " + agenda.getIdAgenda() + "\n");
			Log.escreveInfo("ServAgenda", "Terminando execucão da agenda : " + agenda.getIdAgenda() + "\n");
			Log.escreveDebug("ServAgenda", "Notificando observadores...");


		} catch(Exception e){
			Log.escreveError("ServAgenda", "Erro na thread de execucao - Notificando observadores...", e);
			Log.escreveError(this.logExecucaoAgenda, "Erro na thread de execucao - Notificando observadores...", e);
		} catch (Throwable t) {
			Log.escreveError("ServAgenda", "Erro na thread de execucao - Notificando observadores...", t);
			Log.escreveError(this.logExecucaoAgenda, "Erro na thread de execucao - Notificando observadores...", t);
		} finally{
			//Continua com as outras operacoes
			Log.escreveInfo(this.logExecucaoAgenda, "notificando observadores.");

			//Notificar Agendamento e Execucao Manager
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Replays one missed history period from the gap list. Seconds are zeroed, the latency and
	 * horaInicio alignment is applied as in executaHistorico, and the optional half-hour
	 * reprocessing slots follow. primeiraExecucao is only tested for null. diferencaPeriodo stays
	 * 0, so no export happens, and executaDiasAnteriores is never set, so only one period runs.
	 * Unlike executaHistorico, ultimaExec is not updated here.
	 */
	public void executaHistoricoGap(Date dataExec, Date primeiraExecucao){
		long diferencaPeriodo = 0;
		GregorianCalendar gci = new GregorianCalendar();
		
		gci.setTime(dataExec);
		gci.set(GregorianCalendar.SECOND, 0);
		dataExec = gci.getTime();
		// A null reference date returns before any report runs.
		if(primeiraExecucao == null){
			return;
		}
		if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.DIA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA || agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MES){
//			Aplica a latencia e a hora de inicio da agenda
			GregorianCalendar gc2 = new GregorianCalendar();
			gc2.setTime(dataExec);
			gc2.add(GregorianCalendar.SECOND, -1*agenda.getLatencia());
			dataExec = gc2.getTime();
			
			GregorianCalendar gcf2 = new GregorianCalendar();
			gcf2.setTime(this.agenda.getHoraInicio());
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dataExec);
			gc.set(GregorianCalendar.HOUR_OF_DAY, gcf2.get(GregorianCalendar.HOUR_OF_DAY));
			gc.set(GregorianCalendar.MINUTE, gcf2.get(GregorianCalendar.MINUTE));
			dataExec = gc.getTime(); 
		}else{
//			latencia corrigida
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dataExec);
			gc.add(GregorianCalendar.SECOND, -1*agenda.getLatenciaCorrigida());
			dataExec = gc.getTime();
		}
		
		int reprocessarUltimasHorasPeriodos = 0;
		boolean teveReprocessarUltimasHoras = false;
		int reprocessarUltimasHorasPeriodos_TMP = 0;
		Date dataExec_TMP = dataExec;
		boolean executaDiasAnteriores = false;
		
		do{
			executaDiasAnteriores = false;
			//Verifica se eh para reprocessar as ultimas horas
			if(agenda.isReprocessarUltimasHoras()){
				if((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_15) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_30) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.HORA ) ){
					int horas = this.agenda.getReprocessarUltimasHoras();
					GregorianCalendar gc = new GregorianCalendar();
					gc.setTime(dataExec);
					gc.add(GregorianCalendar.HOUR_OF_DAY, -1*horas);
					//TODO - Agenda - Rever este acréscimo de Uma periodicidade para fazer a soma das 12 horas
					//da maneira Correta
					if((agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_15) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.MINUTO_30) || (agenda.getPeriodicidade() == Agenda.PERIODICIDADE.HORA  ) ){
						gc.add(GregorianCalendar.SECOND, (int)agenda.getPeriodicidadeEmSegundos());
					}
					dataExec = gc.getTime();
					// Each reprocessed hour gives two half-hour slots; for example 6 hours gives
					// 12 slots of 30 minutes each.
					reprocessarUltimasHorasPeriodos = (horas * 60) / 30;
					reprocessarUltimasHorasPeriodos_TMP = reprocessarUltimasHorasPeriodos;
					agenda.setPeriodoReprocessarUltimasHoras(reprocessarUltimasHorasPeriodos_TMP);		
				}	
			}
			//Se a propriedade estiver ativa, o ultimo periodo executado deve ser processado novamente. 
			if(agenda.getUltimaExec() != null && agenda.isReprocessarUltimoPeriodo()){
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(dataExec);
				gc.add(GregorianCalendar.DAY_OF_MONTH, -1);
				dataExec = gc.getTime();
			}
			
			do{
				Log.escreveInfo(this.logExecucaoAgenda, " ## executando data: " + dataExec);
				// Success saves progress, status AGENDADO and the executed period. Failure saves
				// CANCELADO or INTERROMPIDO, as in executaHistorico, and returns.
				if(executaRel(dataExec)){
					PeriodosExecutados periodo = new PeriodosExecutados(dataExec);
					periodo.setAgenda(this.agenda);
					periodo.setReprocessarUltimoPeriodo(false);

					//Atualiza o banco
					agenda.setProgresso(calculaProgresso());
					agenda.setStatus(Agenda.STATUS.AGENDADO);
					daoAgenda.atualizar(agenda);
					daoAgenda.atualizaPeriodosExecutados(periodo);
					//Atualiza a tabela de periodos executados						
					this.daoExecucoesJDBC.updatePeriodoExecutado(this.agenda, dataExec, true);

					Log.escreveInfo(this.logExecucaoAgenda, " ## Progresso: " + agenda.getProgresso() + " | Ultima execucao: " + dataExec);
					if (reprocessarUltimasHorasPeriodos > 0) {
						reprocessarUltimasHorasPeriodos--;
						teveReprocessarUltimasHoras = true;
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTime(dataExec);
						gc.add(GregorianCalendar.MINUTE, 30);
						dataExec = gc.getTime();
					}
					// When no slots remain, the counter and date are restored and the method
					// returns, because executaDiasAnteriores is still false; otherwise continue
					// runs the next half-hour slot.
					if (reprocessarUltimasHorasPeriodos == 0){
						if(teveReprocessarUltimasHoras){
							teveReprocessarUltimasHoras = false;
							reprocessarUltimasHorasPeriodos = reprocessarUltimasHorasPeriodos_TMP;
							dataExec = dataExec_TMP;
							
							if(diferencaPeriodo > 0){
								exportacaoDeArquivo();
								daoAgenda.atualizar(agenda);
							}
						}
						
						if(executaDiasAnteriores){
							break;
						}else{
							return;
						}
						
					} else {
						continue;
					}
				}else{
					if(threadParouCanceladoUsuario){
						Log.escreveInfo(this.logExecucaoAgenda, "O relatório de historico foi cancelado pelo usuário, relatorio: [" + agenda.getRelatoriosCfg().getIdRelatorioCfg()
								+ "," + agenda.getRelatoriosCfg().getNome() + "]");
						agenda.setStatus(Agenda.STATUS.CANCELADO);
					}else{
						agenda.setStatus(Agenda.STATUS.INTERROMPIDO);
					}
					daoAgenda.atualizar(agenda);
					Log.escreveInfo(this.logExecucaoAgenda, "Erro na execução do relatório da seguinte data: " + dataExec);
					
					return;
				}
			}
			while(reprocessarUltimasHorasPeriodos != 0);
		}
		while(executaDiasAnteriores);
	}
	
	/**
	 * Loads the current time and then overwrites its year, month, day, hour, minute and second
	 * with those of horaInicio. With milliseconds cleared on both sides, the result is whether
	 * horaInicio is after dataExec.
	 */
	private boolean isDataPassada(Date dataExec){

		GregorianCalendar gcHoje = new GregorianCalendar();
		GregorianCalendar gcDataExec = new GregorianCalendar();
		GregorianCalendar gcHoraInicio = new GregorianCalendar();
		
		gcHoje.setTimeInMillis(System.currentTimeMillis());
		gcDataExec.setTimeInMillis(dataExec.getTime());
		gcHoraInicio.setTimeInMillis(this.agenda.getHoraInicio().getTime());
		
		gcHoje.set(gcHoraInicio.get(GregorianCalendar.YEAR), gcHoraInicio.get(GregorianCalendar.MONTH), gcHoraInicio.get(GregorianCalendar.DAY_OF_MONTH),
					gcHoraInicio.get(GregorianCalendar.HOUR_OF_DAY), gcHoraInicio.get(GregorianCalendar.MINUTE), gcHoraInicio.get(GregorianCalendar.SECOND));
		
		gcDataExec.set(GregorianCalendar.MILLISECOND, 0);
		gcHoje.set(GregorianCalendar.MILLISECOND, 0);
		
		return gcHoje.after(gcDataExec);
	}
	
}
