package agenda.main;

import agenda.beans.dominio.Perfil;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoBanco;
import agenda.control.Agendamento;
import agenda.control.FixAgendasHistoricos;
import agenda.control.Gerenciamento;
import agenda.dao.DAOAgendaJDBC;
import agenda.dao.DAOPerfilJDBC;
import agenda.dao.DAORelatorioCfgJDBC;
import agenda.dao.DAOTipoRelatorioJDBC;
import agenda.facade.IManutencaoAgenda;
import agenda.facade.IManutencaoRelatorio;
import agenda.facade.rmi.ManutencaoAgenda;
import agenda.facade.rmi.ManutencaoRelatorio;
import agenda.hibernate.HibernateUtil;
import agenda.util.InfoProcessServAGN;
import agenda.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.BasicConfigurator;

/**
 * @category Classe que representa o servidor de agenda.
 *           Subir um servidor RMI e thread de agendas
 */
public class ServAgenda {

	private final static int _1_SEGUNDO = 1000;
	private static ArrayList<Thread> listaThreadExecucao = new ArrayList<Thread>();
	private static Gerenciamento gerenciamento = null;
	private static Agendamento agendamento = new Agendamento();

	public ServAgenda() {}

	/**
	 * Expects the runtime name in the form pid@host; any other form makes parseLong throw.
	 */
	public static long getPID(){
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		return Long.parseLong(processName.split("@")[0]);
	}
	
	// Handler para capturar exceptions não tratadas em uma thread
	static Thread.UncaughtExceptionHandler exceptionHandle = new Thread.UncaughtExceptionHandler() {
		
		public void uncaughtException(Thread th, Throwable ex) {
			
			Log.escreveInfo("ServAgenda", "Uncaught exception in threads: " + ex);
			Log.escreveInfo("ServAgenda", ex.getMessage());
		}
	};

	@SuppressWarnings("deprecation")
	public static void main(String[] args) {
		
		BasicConfigurator.configure();
		
		boolean temFixAgenda = false;
		String nomePerfil = "";

		try {

			// args: config XML path, an optional fix flag, and an optional profile directory, in
			// that order.
			if (args.length == 0) {
				throw new Exception("Parametros a ser passado: \n" +
						"Path do ConfigXml \n" +
						"TRUE se for para funcionar como FIX \n" +
						"nome do perfil quando nao for no primario");
			}

			ConfigXml.inicializaPath(args[0]);

			// The fix flag is read only with 2 or 3 arguments. Any value other than "true"
			// (case-insensitive) gives false.
			if (args.length == 2 || args.length == 3) {
				temFixAgenda = Boolean.parseBoolean(args[1]);
			}
			if (args.length == 3) {
				// In fix mode this is used as a directory path, not as a profile name.
				nomePerfil = args[2];
			}

			Log.criarLog("ServAgenda", ConfigXml.getInstance().getDirLog() + "/" + "ServAgenda", ConfigXml.getInstance().getLogger());
			Log.escreveInfo("ServAgenda", "***************INICIANDO SERVIDOR DE AGENDA ("+ new Date() + ")***************");
			Log.escreveInfo("ServAgenda", "XML de configuracao carregado corretamente");

			//Setando IP que sera usado em maquinas com multiplas interfaces
			String hostName = ConfigXml.getInstance().getHostName();
			// Must be set before any object is exported, so that stubs carry this host and not a
			// guessed interface.
			System.setProperty("java.rmi.server.hostname", hostName);

		} catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro inicializando servidor: " + e.getMessage(), e);
			System.exit(0);
		}

		Log.escreveInfo("ServAgenda", "Iniciando Conexao com o bando [JDBC]");
		try {

			ConexaoBanco.setInfoDB(ConfigXml.getInstance().getBancoUsuario(),
					ConfigXml.getInstance().getBancoSenha(),
					ConfigXml.getInstance().getBancoUrl());
			HibernateUtil.inicializa(ConfigXml.getInstance().getBancoUrl(),
					ConfigXml.getInstance().getBancoUsuario(),
					ConfigXml.getInstance().getBancoSenha());

		} catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro ao conectar no banco de dados");
			System.exit(0);
		}

		// Fix mode runs once and exits, so the RMI objects and worker threads are never started.
		if (temFixAgenda) {
			try {

				Log.escreveInfo("ServAgenda", ">>>>> INICIANDO FIX <<<<<");

				FixAgendasHistoricos fix = new FixAgendasHistoricos();

				File cfgusrDir = new File(nomePerfil);
				
				ArrayList<File> listaUsrAux = new ArrayList<File>();

				File[] listCfgUsr = cfgusrDir.listFiles();
				if (listCfgUsr == null) {
					Log.escreveError("ServAgenda", "Diretorio de perfis [" + nomePerfil + "] nao encontrado ou vazio");
					listCfgUsr = new File[0];
				}

				DAOPerfilJDBC daoPerfil = new DAOPerfilJDBC();
				ArrayList<Perfil> listaPerfil = daoPerfil.buscarTudo();

				// Candidates are all non-.txt entries. Those whose names match a database profile
				// (case-insensitive) are removed below, and the rest are passed to iniciaFix.
				for (File file : listCfgUsr) {
					if (!file.getName().endsWith(".txt"))
						listaUsrAux.add(file);
				}

				String nPerfil = "";
				for (int indexPerfil = 0; indexPerfil < listaPerfil.size(); indexPerfil++) {
					Perfil p = listaPerfil.get(indexPerfil);

					nPerfil = p.getNome();

					for (File file : listCfgUsr) {
						if (file.getName().equalsIgnoreCase(nPerfil) || file.getName().endsWith(".txt")) {
							listaUsrAux.remove(file);
						}
					}

				}

				for (File file : listaUsrAux) {
					if (file != null)
						fix.iniciaFix(file.getName());
				}

				Log.escreveInfo("ServAgenda", ">>>>> FINALIZANDO FIX <<<<<");
				System.exit(0);

			} catch (Exception e) {
				e.printStackTrace();
				System.exit(0);
			}
		}	

		Log.escreveInfo("ServAgenda", "Iniciando thread de AGENDAMENTO");

		// Both threads are created here but started only after RMI registration succeeds, so a
		// registration failure exits before any work begins.
		Thread tAgenda = new Thread(agendamento);
		tAgenda.setUncaughtExceptionHandler(exceptionHandle);

		Log.escreveInfo("ServAgenda", "Iniciando thread de GERENCIAMENTO");

		gerenciamento = new Gerenciamento(agendamento);
		Thread tExecucao = new Thread(gerenciamento);
		tExecucao.setUncaughtExceptionHandler(exceptionHandle);
		//Adiciona execucao para o array de execucao
		listaThreadExecucao.add(tExecucao);

		// The lock file is the shutdown signal: an existing file is reused, and deleting it makes
		// the main loop stop the server.
		File lock = null;
		//Criar arquivo lock caso nao exista.
		try {
			lock = new File(ConfigXml.getInstance().getDirLock()+ "/ServidorAgenda.lock");
			if (!lock.exists()) {

				if (lock.createNewFile()) {
					Log.escreveInfo("ServAgenda", "Arquivo lock criado");
				} else {
					throw new IOException(
							"Arquivo lock não foi criado");
				}
			}
		} catch (IOException io) {
			Log.escreveError("ServAgenda",
					"Erro ao criar arquivo lock: " + io.getMessage(), io);
			Log.escreveError("ServAgenda", "Finalizando aplicacao");
			System.exit(0);
		} 

		Log.escreveInfo("ServAgenda", "Registrando objetos RMI");

		//Registro no servidor RMIRegistry dos objetos remotos
		try {

			//Criar objeto com as informações do processo para envio no notificar agenda
			InfoProcessServAGN info = new InfoProcessServAGN();
			info.setPid((int)getPID());
			info.setDataInicioProcesso(new Date());
			
			IManutencaoAgenda ma = new ManutencaoAgenda(new DAOAgendaJDBC(),
					new DAORelatorioCfgJDBC(), gerenciamento,info);
			IManutencaoRelatorio mr = new ManutencaoRelatorio(
					new DAORelatorioCfgJDBC(), new DAOPerfilJDBC(),
					new DAOTipoRelatorioJDBC(), (ManutencaoAgenda) ma);

			// Exporta o objeto remoto e obtem a referencia
			Registry registry = LocateRegistry.getRegistry(
					ConfigXml.getInstance().getHostName(),
					ConfigXml.getInstance().getPortaRMI());

			Remote rma = UnicastRemoteObject.exportObject(ma,
					ConfigXml.getInstance().getRmi1());

			Remote rmr = UnicastRemoteObject.exportObject(mr,
					ConfigXml.getInstance().getRmi2());

			// The configured IP is appended to each name, giving one binding per IP. rebind
			// replaces any existing binding with the same name.
			String nomeObjRMI_ManAgenda = IManutencaoAgenda.nomeRMI
					+ ConfigXml.getInstance().getIp();
			String nomeObjRMI_ManRelatorio = IManutencaoRelatorio.nomeRMI
					+ ConfigXml.getInstance().getIp();

			registry.rebind(nomeObjRMI_ManAgenda, rma);
			registry.rebind(nomeObjRMI_ManRelatorio, rmr);

		} catch (RemoteException re) {

			Log.escreveError("ServAgenda", "Objetos RMI não registrados: "
					+ re.getMessage());
			re.printStackTrace();
			System.exit(0);

		} catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro ao registrar objetos RMI: "
					+ e.getMessage());
			e.printStackTrace();
			System.exit(0);
		}

		//Inicializar a thread de execução 
		listaThreadExecucao.get(0).start();
		//Inicializar a thread de agendamento
		tAgenda.start();

		// The lock is checked about every 100 s, so shutdown can lag a deletion by up to that
		// long.
		Log.escreveInfo("ServAgenda", "Entrando no loop de execução principal");

		//Loop para verficar se a Thread catou a exception
		/* Checar a cada 100s se o arquivo lock ainda existe, caso não exista a 
		 * aplicacao deve ser encerrada.
		 */
		while(true){

			if (!lock.exists()) {

				Log.escreveInfo("ServAgenda","Arquivo lock removido, servidor sendo encerrado");
				 
				agendamento.finalizarAgendamento();
				gerenciamento.finalizarGerenciamento();
				
				boolean agendaOk = false;
				boolean execOk = false;
				// The flags are tested before they are refreshed, so this waits at least one 2 s
				// sleep. It waits with no time limit until both report finished.
				while(true){
					if(agendaOk && execOk){
						break;
					}
					agendaOk = agendamento.isFinalizado();
					execOk = gerenciamento.isFinalizado();

					try {
						Thread.sleep(2 * _1_SEGUNDO);
					} catch (InterruptedException e) {
						Log.escreveError("ServAgenda", "Erro no sleep: "
								+ e.getMessage());
					}
				}
				
				Log.escreveInfo("ServAgenda", "Thread de Agendamento e de Execucao finalizadas");
				Log.escreveInfo("ServAgenda", "Finalizando servidor");
				System.exit(0);
			} else {
				try {
					
					//Dorme o servidor por 100s
					Thread.sleep(100 * _1_SEGUNDO);
					Log.escreveInfo("ServAgenda", "[INFO] Estado da Thread de gerenciamento " + 
							listaThreadExecucao.get(0).getState().toString() + " e Thread ainda está viva "+
								listaThreadExecucao.get(0).isAlive());
					
					//Verifica se a thread de gerenciamento esta viva
					if(listaThreadExecucao.get(0).isAlive()){
						//Verifica se a thread de gerenciamento ja estourou o seu tempo de espera;
						//nesse caso a thread precisa ser notificada.
						if(gerenciamento.isThreadWaitingToLong()){
							Log.escreveInfo("ServAgenda", "[INFO] -- Notificando thread "+ "de gerenciamento que seu tempo de espera se esgotou! ");
							// notifyAll must be called while holding the same object's monitor,
							// otherwise it throws IllegalMonitorStateException.
							synchronized (gerenciamento.getExecucaoManager()) {
								gerenciamento.getExecucaoManager().notifyAll();
							}
						}
					}else{
						//Caso a thread de gerencianto tenha morrido, sera necessario refazer todo o processo de inicializar a
						//thread de gerenciamento.
						Log.escreveInfo("ServAgenda", "[INFO] ATENCAO --- Thread de gerenciamento morreu... "+ "Reiniciando processo de thread de execução");
						
						// A terminated Thread cannot be started again, so a new Thread wraps the
						// same Gerenciamento instance and keeps its state.
						Thread tExec = new Thread(gerenciamento);
						//Programar exception handle para capturar todas as exceptions que as thread lanca
						tExec.setUncaughtExceptionHandler(exceptionHandle);
						
						// The list always holds exactly one thread, at index 0.
						listaThreadExecucao.remove(0);
						listaThreadExecucao.add(tExec);
						listaThreadExecucao.get(0).start();
						
						Log.escreveInfo("ServAgenda", "[INFO] ATENCAO --- Thread de execução de agendas, reiniciada ");
					}
					//Verifica se a thread de agendamento nao morreu. Caso tenha morrido, uma nova thread e
					//inicializada baseada no objeto ja instanciado
					if(!tAgenda.isAlive()){
						Log.escreveInfo("ServAgenda", "ATENCAO --- Thread de agendamento morreu... "+ "Reinicializando thread de agendamento.");
						
						//Cria uma nova thread baseado no objeto de agendamento e "reinicia" a thread de agendamentos
						tAgenda = new Thread(agendamento);
						tAgenda.start();
						
						Log.escreveInfo("ServAgenda", "ATENCAO --- Thread de agendamento de agendas, reiniciada ");
					}
				} catch (InterruptedException e) {
					Log.escreveError("ServAgenda", "Erro no sleep: " + e.getMessage(), e);
				}
				catch(Throwable e){
					// Catching Throwable keeps the supervision loop alive after any error in a
					// check.
					Log.escreveError("ServAgenda", "Erro Throwable na servAgenda: " + e.getMessage(), e);
				}
			}
		}
	}
}
