/*
 * Lazily created singleton holding one ORB, which refazConexao uses to turn a ConexCli's stored
 * reference string back into a process proxy. It then polls that proxy for its configuration,
 * giving up silently if the proxy or the configuration stays null.
 */
package agenda.conexao;

import Interfaces.iProcCliHelper;

import agenda.beans.outros.ConexCli;
import agenda.util.Log;

import org.omg.CORBA.ORB;

public class GerenciadorConexao {

	private static GerenciadorConexao gerenciadorCon = null;

	private ORB oRBProcCli = null;
	
	private GerenciadorConexao(){}

	public static GerenciadorConexao getInstance()
	{
		if(gerenciadorCon == null)
		{
			gerenciadorCon = new GerenciadorConexao();
		}
		
		return gerenciadorCon;
	}
	
	public void refazConexao(Integer idAgenda,ConexCli conexCli)
	{
		Log.escreveInfo("ServAgenda", "Solicitando a instância do ServCli que seja criada uma nova conexão para a agenda id: " + idAgenda + ".");

		String refProcCli = conexCli.getRefProcCli();
		
		// Created on first use and reused afterwards; this ORB is separate from the one cached by
		// ConexaoCli.
		if (oRBProcCli == null) {
			oRBProcCli = ORB.init(new String[] {}, System.getProperties());
		}
		org.omg.CORBA.Object oBJProcCli = oRBProcCli.string_to_object(refProcCli);
		
		conexCli.setProcCli(iProcCliHelper.narrow(oBJProcCli));

		if (conexCli.getProcCli() == null) {
			Log.escreveInfo("ServAgenda", "Instância do ServCli não foi retornada");

			return;
		}

		conexCli.setConfiguracao(conexCli.getProcCli().fnGetConfiguracao());

		int tentativas = 0;
		// Up to 30 retries 2 s apart, the same polling as ConexaoCli. An interrupt restores the
		// thread's interrupt flag and returns early.
		while (conexCli.getConfiguracao() == null && tentativas++ < 30) {
			try {
				Thread.sleep(2000);
			}
			catch (InterruptedException e) {
				Log.escreveError("ServAgenda", "Erro ao esperar por nova configuração de retentativa " + e.getMessage(), e);
				Thread.currentThread().interrupt();
				return;
			}
			conexCli.setConfiguracao(conexCli.getProcCli().fnGetConfiguracao());
		}

		if (conexCli.getConfiguracao() == null) {
			Log.escreveInfo("ServAgenda", "Problema ao retornar as configurações do ServCli criado, conexão será liberada");
			return;
		}
	}

}
