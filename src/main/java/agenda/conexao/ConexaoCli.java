/*
 * Keeps a static pool of ConexCli entries keyed by the short id that each remote process reports
 * through fnGetID. conectaCli creates an entry through novaConexao, marks it busy and stores it in
 * the pool. novaConexao reads a stringified CORBA reference from the file named by ConfigXml, logs
 * in through the controller, resolves the returned process reference and polls for its
 * configuration. desconectaCli clears the busy flag and then calls liberaConexaoSemUso, which logs
 * out idle entries, marks them disconnected and sweeps the pool. The reference string, the ORB and
 * the controller proxy are cached in static fields and reused across calls.
 */
package agenda.conexao;

import Interfaces.iConexao;
import Interfaces.iConexaoHelper;
import Interfaces.iProcCliHelper;
import Interfaces.iRetLogin;

import agenda.beans.dominio.Perfil;
import agenda.beans.outros.ConexCli;
import agenda.beans.outros.ConfigXml;
import agenda.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.omg.CORBA.ORB;

/**
 * controle da conexão com um ServCli
 */
public class ConexaoCli {

	/**
	 * pool de conexões
	 */
	private static final HashMap<Short, ConexCli> poolConexao = new HashMap<Short, ConexCli>();
	
	private static final int CONNECTION_RESTART_USE = 3;

	/**
	 * Procura por um servcli que esteja conectado, mas nao esteja sendo utilizado para liberar
	 * referencias.
	 */
	public static boolean liberaConexaoSemUso(ArrayList<ConexCli> listConexCli) {
		// Becomes true when any listed entry is logged out or fails its ping, and that single flag
		// decides whether the pool sweep runs once after the loop.
		boolean res = false;

		Log.escreveInfo("ServAgenda", "Procurando conexão com o ServCli sem uso! Numero de conexoes(" + poolConexao.size() + ")");

		// Iterates the caller's list, not the pool; the pool is changed only through
		// removeDesconectadasPool.
		Iterator<ConexCli> iterator = listConexCli.iterator();

		while (iterator.hasNext()) {

			ConexCli conexCli = iterator.next();

			try {
				Log.escreveInfo("ServAgenda", "Comunicando com a conexão do ServCli (" + conexCli.getProcCli().fnGetID() + ") ");
				// The ping is the liveness probe: if it throws, the outer catch treats the entry
				// as dead and sets res without attempting a logout.
				conexCli.getProcCli().fnPing();

				// Busy entries are pinged but left untouched; only idle ones are logged out.
				if (!conexCli.isOcupado()) {

					try {
						Log.escreveInfo("ServAgenda", "Conexão sem uso : (id: " + conexCli.getProcCli().fnGetID() +  ")");

						Log.escreveInfo("ServAgenda", "Efetuando logout");

						conexCli.getProcCli().fnLogout(ConfigXml.getInstance().getIp(), "ServAgenda");

						Log.escreveInfo("ServAgenda", "Logout efetuado com sucesso");

						res = true;
						// The disconnected flag is what lets removeDesconectadasPool drop this
						// entry on its next pass.
						conexCli.setDesconectada(res);

					}
					catch (Exception e) {
						Log.escreveError("ServAgenda", "Problema ao efetuar logout:" + e.getMessage());
					}
				}

			}
			catch (Exception e) {
				Log.escreveWarn("ServAgenda", "Ping não efetuado com sucesso, a conexão está inativa: " + e.getMessage());
				res = true;
				e.printStackTrace();
			}

		}

		if (res) {
			Log.escreveInfo("ServAgenda", "Limpando conexões inativas...");
			removeDesconectadasPool();
		}
		else {
			Log.escreveInfo("ServAgenda", "Conexão sem uso NÃO ENCONTRADA");
		}

		return res;
	}
	
	/**
	 * Efetua o logout da conexão informada caso ela não esteja ocupada e limpa o pool.
	 */
    public static boolean liberaConexaoSemUso(ConexCli conexCli) {
		// Unlike the list variant, this one also releases the process and configuration references
		// after a successful logout. If the logout throws, res stays false, nothing is flagged and
		// no sweep runs.
		boolean res = false;

		Log.escreveDebug("ServAgenda", "Removendo conexões inativas...");
			try {
				Log.escreveInfo("ServAgenda", "Comunicando com a conexão do ServCli (" + conexCli.getProcCli().fnGetID() + ") ");

				conexCli.getProcCli().fnPing();

				if (!conexCli.isOcupado()) {

					try {
						Log.escreveInfo("ServAgenda", "Conexão sem uso ENCONTRADA: (id: " + conexCli.getProcCli().fnGetID() +  "). Matando conexao");

						Log.escreveInfo("ServAgenda", "Efetuando logout");

						conexCli.getProcCli().fnLogout(ConfigXml.getInstance().getIp(), "ServAgenda");

						Log.escreveInfo("ServAgenda", "Logout efetuado com sucesso");

						res = true;
						
						conexCli.setDesconectada(res);
						
						// Released only after the flag is set, so the sweep removes the entry
						// without pinging the released reference.
						conexCli.getProcCli()._release();
						
						conexCli.getConfiguracao()._release();

					}
					catch (Exception e) {
						Log.escreveError("ServAgenda", "Problema ao efetuar logout:" + e.getMessage());
					}
				}

			}
			catch (Exception e) {
				// A reference already released by an earlier call lands here, and res is still set
				// so the sweep runs.
				Log.escreveWarn("ServAgenda", "Ping não efetuado com sucesso, a conexão está inativa ou possivelmente já foi desativada. ");
				res = true;
			}

		if (res) {
			Log.escreveInfo("ServAgenda", "Limpando conexões inativas...");
			removeDesconectadasPool();
		}
		else {
			Log.escreveInfo("ServAgenda", "Conexão sem uso NÃO ENCONTRADA.");
		}
		
		return res;
	}

	/**
	 * Scratch list shared by every sweep and cleared at its start; it holds the ids whose ping
	 * threw.
	 */
	private static Vector<Short> idDesconectados = new Vector<Short>();

	/**
	 * Remove as conexões que não estão sendo mais utilizadas pelo ServCli.
	 */
	private static void removeDesconectadasPool() {
		// Works in two phases, because removing during keySet iteration would invalidate the
		// iterator: the first pass pings live entries and collects failures, and the second
		// removes them. An entry with a null process or the disconnected flag is removed at once
		// and ends the first pass. For example, with ids 1 and 2 both flagged, only the one met
		// first is removed and the other waits for a later sweep.
		Iterator<Short> itPool = poolConexao.keySet().iterator();
		idDesconectados.clear();

		Log.escreveDebug("ServAgenda", "Removendo conexões inativas...");

		while (itPool.hasNext()) {
			short idConexao = itPool.next();
			ConexCli conexCli = poolConexao.get(idConexao);

			try {
				Log.escreveDebug("ServAgenda", "Verificando se a conexão com o ServCli (" + idConexao + ") esta ativa.");

				if (conexCli.getProcCli() != null && !conexCli.isDesconectada()) {
					conexCli.getProcCli().fnPing();
					Log.escreveDebug("ServAgenda", "Comunicação estabelecida com sucesso");
				}
				else {
					// o pool foi alterado, por isso a iteração é interrompida
					poolConexao.remove(idConexao);
					Log.escreveDebug("ServAgenda", "ServCli nao existe mais");
					break;
				}
			}
			catch (Exception e) {
				Log.escreveInfo("ServAgenda", "Ping não efetuado com sucesso, a conexão está inativa: " + e.getMessage());
				Log.escreveDebug("ServAgenda", "Ping não efetuado com sucesso, a conexão está inativa: " + e.getMessage());
				idDesconectados.add(idConexao);
			}
		}

		// Runs even after the early break, so failures collected before the break are still
		// removed.
		for (Short id : idDesconectados) {
			try {
				Log.escreveDebug("ServAgenda", "Removendo conexão com o ServCli (" + id + ") ");

				poolConexao.remove(id);
				Log.escreveDebug("ServAgenda", "Conexão removida do pool de conexões");
			}
			catch (Exception e) {
				Log.escreveWarn("ServAgenda", "Problema ao remover conexão do pool de conexões: " + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Uses its own ORB, destroyed in finally, and reads the reference file on each call instead of
	 * using the static cache. Any failure is only printed.
	 */
	public static void desconectaCliente(String tipoServCli, ConexCli conexCli) {
		String ref = "";

		try {
			BufferedReader in = new BufferedReader(new FileReader(ConfigXml.getInstance().getConexaoRef()));
			try {
				ref = in.readLine();
			} finally {
				in.close();
			}

			ORB oRBProcCtrl = ORB.init(new String[] {}, System.getProperties());
			try {
				org.omg.CORBA.Object oBJProcCtrl = oRBProcCtrl.string_to_object(ref);
				iConexao conexaoCtrl = iConexaoHelper.narrow(oBJProcCtrl);

				// Passes 0 and the local host address along with the ServCli type.
				conexaoCtrl.fnDesconectaCliente(tipoServCli, 0, InetAddress.getLocalHost().getHostAddress());
			} finally {
				oRBProcCtrl.destroy();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared cache for novaConexao: the reference is read once and the ORB and controller proxy
	 * are built once. The same ORB also resolves each returned process reference.
	 */
	private static String ref = "";
	private static ORB oRBProcCtrl = null;
	private static iConexao conexaoCtrl = null;

	/**
	 * cria uma nova conexão com o ServCli
	 */
	private static ConexCli novaConexao(Perfil perfil, String tipoServCli) {
		ConexCli conexCli = new ConexCli();
		iRetLogin retLogin = null;

		Log.escreveDebug("ServAgenda", "Criando nova conexão...");

		try {
			// The file is read only while the cached reference is empty, so after the first
			// successful read, later edits to the file are not seen.
			if (ref.length() == 0) {
				Log.escreveDebug("ServAgenda", "Lendo o arquivo de conexão com o ServCtrl");

				FileReader fileReader = new FileReader(ConfigXml.getInstance().getConexaoRef());
				BufferedReader in = new BufferedReader(fileReader);

				ref = in.readLine();
				in.close();

				fileReader.close();

				Log.escreveDebug("ServAgenda", "Informação de conexão lida com sucesso");
			}
		}
		catch (FileNotFoundException e) { // se nao encontrar arquivo
			Log.escreveError("ServAgenda", "O arquivo não foi encontrado: " + e.getMessage());
			e.printStackTrace();
			// Any file failure returns null, which conectaCli treats as a failed creation.
			return null;
		}
		catch (IOException e) { // se tiver algum problema no arquivo
			Log.escreveError("ServAgenda", "Problema ao ler o arquivo: " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		try {
			Log.escreveDebug("ServAgenda", "Estabelecendo conexão com o ServCtrl");

			if (oRBProcCtrl == null) {

				oRBProcCtrl = ORB.init(new String[] {}, System.getProperties());
				org.omg.CORBA.Object oBJProcCtrl = oRBProcCtrl.string_to_object(ref);
				conexaoCtrl = iConexaoHelper.narrow(oBJProcCtrl);

			}

			Log.escreveDebug("ServAgenda", "Solicitando criação de nova instância do ServCli");

			// Logs in with the requested type, the profile name, a fixed client name and the local
			// host address; a null answer is handled below.
			retLogin = conexaoCtrl.fnLogin(tipoServCli, perfil.getNome(), "ServAGN", InetAddress.getLocalHost().getHostAddress());
		}
		catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro ao adquirir nova instância do ServCli: " + e.getMessage(), e);

			return null;
		}

		try {
			if (retLogin == null) {
				Log.escreveInfo("ServAgenda", "Instância do ServCli não foi retornada");

				return null;
			}

			Log.escreveInfo("ServAgenda", "Solicitando a instância do ServCli criada...");

			// Kept on the ConexCli so that GerenciadorConexao.refazConexao can resolve the same
			// process again later.
			String refProcCli = new String(retLogin.fnGetProcCli2());

			conexCli.setRefProcCli(refProcCli);

			org.omg.CORBA.Object oBJProcCli = oRBProcCtrl.string_to_object(refProcCli);

			conexCli.setProcCli(iProcCliHelper.narrow(oBJProcCli));
			conexCli.setConfiguracao(conexCli.getProcCli().fnGetConfiguracao());

			// Retries while the configuration is null: the check tentativas++ < 30 passes for 0
			// through 29, giving up to 30 sleeps of 2 s, about 60 s, before giving up.
			int tentativas = 0;
			while (conexCli.getConfiguracao() == null && tentativas++ < 30) {
				Thread.sleep(2000);
				conexCli.setConfiguracao(conexCli.getProcCli().fnGetConfiguracao());
			}

			if (conexCli.getProcCli() == null) {
				Log.escreveInfo("ServAgenda", "Instância do ServCli não foi retornada");

				conexCli = null;
			}

			// A missing configuration makes the method return null even though the process
			// reference was resolved.
			if (conexCli.getConfiguracao() == null) {
				Log.escreveInfo("ServAgenda", "Problema ao retornar as configurações do ServCli criado, conexão será liberada");

				conexCli = null;
			}
		}
		catch (Exception e) {
			Log.escreveError("ServAgenda", "Problema na solicitação de instância de ServCli criada" + e.getMessage(), e);

			e.printStackTrace();

			return null;
		}

		if (conexCli != null) {
			Log.escreveInfo("ServAgenda", "Conexão estabelecida com sucesso! Retornando a instância para a execução...");
		}

		return conexCli;
	}

	/**
	 * procura por uma conexão que esteja conectado mas não está sendo usado para utilizar.
	 */
	private static ConexCli procuraConexao(Perfil perfil) {
		// Returns the first idle, non-disconnected entry whose current profile name equals
		// perfil.getNome(). Ping failures here are only logged; the entry is neither flagged nor
		// removed.
		Iterator<Short> itPool = poolConexao.keySet().iterator();

		Log.escreveInfo("ServAgenda", "Procurando conexão pré-estabelecida e disponível. Numero de conexoes(" + poolConexao.size() + ")...");

		while (itPool.hasNext()) {
			short idConexao = itPool.next();
			ConexCli conexCli = poolConexao.get(idConexao);

			try {
				if (!conexCli.isOcupado() && !conexCli.isDesconectada()) {
					conexCli.getProcCli().fnPing();
					Log.escreveDebug("ServAgenda", "ServCli (" + idConexao + ") nao esta ocupado.");

					// verifica se é o mesmo perfil.
					if (!conexCli.getConfiguracao().fnGetPerfilAtual().fnGetPerfil().equals(perfil.getNome())) {
						Log.escreveDebug("ServAgenda", "Conexao disponivel nao era do mesmo perfil.");
						continue;
					}

					Log.escreveDebug("ServAgenda", "Conexao pré-estabelecida encontrada e disponível (" + idConexao + ")");
					return conexCli;
				}
			}
			catch (Exception e) {
				Log.escreveWarn("ServAgenda", "Ping não efetuado com sucesso, a conexão está inativa.");
				Log.escreveDebug("ServAgenda", "Ping não efetuado com sucesso, a conexão está inativa: " + e.getMessage(), e);
			}
		}
		Log.escreveDebug("ServAgenda", "Conexão livre e pré-estabelecida não encontrada");

		return null;
	}

	/**
	 * conecta com um ServCli criando uma nova conexão, que é marcada como ocupada e adicionada
	 * ao pool de conexões.
	 */
	public static ConexCli conectaCli(Perfil perfil, String tipoServCli) {

		// Always builds a fresh connection and, if that fails, tries novaConexao once more; the
		// second attempt reuses the cached reference and ORB.
		Log.escreveInfo("ServAgenda", "Procurando conexão com o ServCli...");

		ConexCli conexCli = null;

		if (conexCli != null) {
			Log.escreveInfo("ServAgenda", "Conexão encontrada, definindo conexão como ocupada");
			conexCli.setOcupado(true);

		}
		else {
			conexCli = novaConexao(perfil, tipoServCli);

			if (conexCli != null) {
				Log.escreveDebug("ServAgenda", "Conexão criada, definindo conexão como ocupada");
				conexCli.setOcupado(true);

				Log.escreveDebug("ServAgenda", "Adicionando conexão ao pool de conexões");
				// The key comes from the remote fnGetID, so a repeated id replaces the existing
				// pool entry.
				poolConexao.put(conexCli.getProcCli().fnGetID(), conexCli);
			}
			else
			{
				Log.escreveInfo("ServAgenda", "Nao conseguiu criar uma nova Conexão com o servCli. Possivelmente ja chegou ao limite de conexoes.");
				Log.escreveInfo("ServAgenda", "Vai procurar se alguma conexao foi liberada.");

				// tenta criar a conexão mais uma vez
				conexCli = null;
				if (conexCli == null) {
					conexCli = novaConexao(perfil, tipoServCli);
				}
				if (conexCli != null) {
					Log.escreveDebug("ServAgenda", "Conexão criada, definindo conexão como ocupada");
					conexCli.setOcupado(true);

					Log.escreveDebug("ServAgenda", "Adicionando conexão ao pool de conexões");
					poolConexao.put(conexCli.getProcCli().fnGetID(), conexCli);
				}
			}
		}
		return conexCli;
	}

	/**
	 * libera a conexão para ser utilizada por outra execução.
	 */
	public static boolean desconectaCli(ConexCli conexCli) {
		Log.escreveInfo("ServAgenda", "Liberando conexão...");

		try {
			// The busy flag must be cleared first, because liberaConexaoSemUso logs out only idle
			// entries; the returned value is that method's result.
			conexCli.setOcupado(false);

			Log.escreveDebug("ServAgenda", "Conexão liberada para uso com sucesso!");
			
			return liberaConexaoSemUso(conexCli);
			
		}
		catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro ao liberar uso de conexão com ServCli: " + e.getMessage());
			return false;
		}

	}
	
	/**
	 * Remove todas as conexões do pool.
	 */
	public static void reinicia()
	{
		try
		{
			Set<Short> keys = poolConexao.keySet();
			// Iterates a copy of the keys so that removal does not disturb the live key view; the
			// cached reference, ORB and controller are left as they are.
			for (Short key : new ArrayList<Short>(keys))
			{
				poolConexao.remove(key);
			}
		}
		catch(Exception e)
		{
			
		}
	}

}
