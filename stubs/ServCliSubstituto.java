/*
 * Substituto do ServCtrl/ServCli, o servidor de relatorios externo (CORBA) em que o ServAgenda
 * executa os relatorios. Nao e o produto: serve so para subir e testar o ServAgenda nesta maquina.
 * E um servidor CORBA de verdade: grava o seu IOR no arquivo do ConexaoRef, responde as operacoes
 * de stubs/Interfaces.idl e, para cada relatorio pedido, escreve um arquivo de relatorio montado
 * com o que foi pedido (relatorio, tipo, descricao, perfil, data e duracao do historico), nas
 * linhas "0;", "1;", "2;" que o ServAgenda le. A progressao avanca a cada consulta, de modo que um
 * relatorio em andamento pode ser cancelado.
 *
 *   java -Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true ServCliSubstituto <arquivo IOR> <arquivo de dados>
 *
 * O arquivo de dados (relido a cada login) tem uma linha por item, campos separados por ";":
 *   perfil;id;nome
 *   relatorio;perfil;tipo;id;descricao;usuario;tipoExportacao;permissao;idHistorico;nomeEvento;linhas;passos;resultado(ok|erro)
 *   historico;id;dataInicio(yyyyMMddHHmm);dataFinal;delay;periodo(1..6);qtdLinhas;horaIni;minIni;horaFim;minFim;diaDaSem;semDoMes;diaDoMes
 *   evento;id;nome;ano;mes;hora;min;diaDaSem;diaDoMes;semDoMes
 */
import Interfaces.*;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.omg.CORBA.ORB;

public class ServCliSubstituto {

	private static ORB orb;
	private static File dados;
	private static File dirArquivos;
	private static short proximoId = 1;

	public static void main(String[] args) throws Exception {
		orb = ORB.init(new String[] {}, System.getProperties());
		File ior = new File(args[0]);
		dados = new File(args[1]);
		dirArquivos = new File(ior.getAbsoluteFile().getParentFile(), "servcli");
		dirArquivos.mkdirs();
		Files.write(ior.toPath(), orb.object_to_string(liga(new Conexao())).getBytes());
		System.out.println("ServCliSubstituto pronto: " + ior);
		orb.run();
	}

	private static <T extends org.omg.CORBA.Object> T liga(T servo) {
		if (servo != null) {
			orb.connect(servo);
		}
		return servo;
	}

	private static List<String[]> linhas(String tipo) {
		List<String[]> lista = new ArrayList<String[]>();
		try {
			for (String l : Files.readAllLines(dados.toPath())) {
				String[] c = l.split(";", -1);
				if (c[0].equals(tipo)) {
					lista.add(c);
				}
			}
		} catch (Exception e) {
			System.out.println("Sem arquivo de dados: " + dados);
		}
		return lista;
	}

	private static int n(String s) {
		return s.isEmpty() ? 0 : Integer.parseInt(s.trim());
	}

	static class Conexao extends _iConexaoImplBase {
		public iRetLogin fnLogin(String tipoServCli, String perfil, String aplicacao, String ip) {
			for (String[] p : linhas("perfil")) {
				if (p[2].equals(perfil)) {
					final String ref = orb.object_to_string(liga(new ProcCli(n(p[1]), p[2])));
					return liga(new _iRetLoginImplBase() {
						public String fnGetProcCli2() {
							return ref;
						}
					});
				}
			}
			return null;
		}

		public void fnDesconectaCliente(String tipoServCli, int id, String ip) {
		}
	}

	static class PerfilCli extends _iPerfilImplBase {
		final int id;
		final String nome;

		PerfilCli(int id, String nome) {
			this.id = id;
			this.nome = nome;
		}

		public int fnGetId() {
			return id;
		}

		public String fnGetPerfil() {
			return nome;
		}
	}

	static class Relatorio extends _iRelatorioImplBase {
		final String[] c;
		int dataHistorico;
		int duracaoHistorico;

		Relatorio(String[] c) {
			this.c = c;
		}

		public int fnGetID() { return n(c[3]); }
		public String fnGetDescricao() { return c[4]; }
		public int fnGetTipo() { return n(c[2]); }
		public String fnGetUsuario() { return c[5]; }
		public short fnGetTipoExportacao() { return (short) n(c[6]); }
		public int fnGetPermAcessoRelAgn() { return n(c[7]); }
		public int fnGetHistorico() { return n(c[8]); }
		public String fnGetNomeEvento() { return c[9]; }
		public int fnGetEvento() {
			for (String[] e : linhas("evento")) {
				if (e[2].equals(c[9])) {
					return n(e[1]);
				}
			}
			return 0;
		}
		public void fnSetDataHistorico(int data) { dataHistorico = data; }
		public void fnSetDuracaoHistorico(int duracao) { duracaoHistorico = duracao; }
	}

	static class Historico extends _iHistoricoImplBase {
		final String[] c;

		Historico(String[] c) {
			this.c = c;
		}

		public int fnGetID() { return n(c[1]); }
		public int fnGetIDRel() { return 0; }
		public String fnGetDataInicio() { return c[2]; }
		public String fnGetDataFinal() { return c[3]; }
		public int fnGetDelay() { return n(c[4]); }
		public int fnGetPeriodo() { return n(c[5]); }
		public int fnGetQtdLinhas() { return n(c[6]); }
		public int fnGetMes() { return 0; }
		public int fnGetHora() { return n(c[7]); }
		public int fnGetMin() { return n(c[8]); }
		public int fnGetHoraInicial() { return n(c[7]); }
		public int fnGetMinInicial() { return n(c[8]); }
		public int fnGetHoraFinal() { return n(c[9]); }
		public int fnGetMinFinal() { return n(c[10]); }
		public String fnGetDiaDaSem() { return c[11]; }
		public String fnGetSemDoMes() { return c[12]; }
		public String fnGetDiaDoMes() { return c[13]; }
	}

	static class Evento extends _iEventoAgImplBase {
		final String[] c;

		Evento(String[] c) {
			this.c = c;
		}

		public int fnGetID() { return n(c[1]); }
		public String fnGetNome() { return c[2]; }
		public int fnGetAno() { return n(c[3]); }
		public int fnGetMes() { return n(c[4]); }
		public int fnGetHora() { return n(c[5]); }
		public int fnGetMin() { return n(c[6]); }
		public String fnGetDiaDaSem() { return c[7]; }
		public String fnGetDiaDoMes() { return c[8]; }
		public String fnGetSemDoMes() { return c[9]; }
	}

	/** Lista percorrida com fnGetInicio/fnGetProx. */
	static class Lista<T> {
		final List<T> itens;
		int pos;

		Lista(List<T> itens) {
			this.itens = itens;
		}

		T inicio() {
			pos = 0;
			return prox();
		}

		T prox() {
			return pos < itens.size() ? itens.get(pos++) : null;
		}
	}

	static class Configuracao extends _iConfiguracaoImplBase {
		final PerfilCli perfil;

		Configuracao(PerfilCli perfil) {
			this.perfil = perfil;
		}

		public int fnGetPerfilID() { return perfil.id; }
		public iPerfil fnGetPerfilAtual() { return liga(new PerfilCli(perfil.id, perfil.nome)); }
		public void fnListaUsuarios() { }

		public iListaPerfis fnListaPerfis() {
			List<iPerfil> l = new ArrayList<iPerfil>();
			for (String[] p : linhas("perfil")) {
				l.add(liga(new PerfilCli(n(p[1]), p[2])));
			}
			final Lista<iPerfil> lista = new Lista<iPerfil>(l);
			return liga(new _iListaPerfisImplBase() {
				public iPerfil fnGetInicio(short id) { return lista.inicio(); }
				public iPerfil fnGetProx(short id) { return lista.prox(); }
			});
		}

		public iListaRelatorios fnListaRelatorios(short tipo) {
			List<iRelatorio> l = new ArrayList<iRelatorio>();
			for (String[] r : linhas("relatorio")) {
				if (r[1].equals(perfil.nome) && n(r[2]) == tipo) {
					l.add(liga(new Relatorio(r)));
				}
			}
			final Lista<iRelatorio> lista = new Lista<iRelatorio>(l);
			return liga(new _iListaRelatoriosImplBase() {
				public iRelatorio fnGetInicio(short id) { return lista.inicio(); }
				public iRelatorio fnGetProx(short id) { return lista.prox(); }
			});
		}

		public iListaHistoricos fnListaHistoricos() {
			List<iHistorico> l = new ArrayList<iHistorico>();
			for (String[] h : linhas("historico")) {
				l.add(liga(new Historico(h)));
			}
			final Lista<iHistorico> lista = new Lista<iHistorico>(l);
			return liga(new _iListaHistoricosImplBase() {
				public iHistorico fnHistoricoExiste(int id) {
					for (iHistorico h : lista.itens) {
						if (((Historico) h).fnGetID() == id) {
							return h;
						}
					}
					return null;
				}
				public iHistorico fnGetInicio(short id) { return lista.inicio(); }
				public iHistorico fnGetProx(short id) { return lista.prox(); }
			});
		}

		public iListaEventos fnListaEventos() {
			return liga(new _iListaEventosImplBase() {
				public iEventoAg fnEventoExiste(String nome) {
					for (String[] e : linhas("evento")) {
						if (e[2].equals(nome)) {
							return liga(new Evento(e));
						}
					}
					return null;
				}
			});
		}

		public void fnIncluiRelatorioArmazenado(int idRelatorio, short idTipoRelatorio, String nomeRel, short armazenado) {
			System.out.println("Relatorio armazenado: " + idRelatorio + " tipo " + idTipoRelatorio + " " + nomeRel);
		}
	}

	/** Uma instancia do ServCli (uma por login): processa um relatorio por vez. */
	static class ProcCli extends _iProcCliImplBase {
		final short id = proximoId++;
		final PerfilCli perfil;
		Relatorio relatorio;
		int passo;
		boolean cancelado;
		String arquivo = "";

		ProcCli(int idPerfil, String nomePerfil) {
			this.perfil = new PerfilCli(idPerfil, nomePerfil);
		}

		public short fnGetID() { return id; }
		public void fnPing() { }
		public void fnLogout(String ip, String aplicacao) { }
		public iConfiguracao fnGetConfiguracao() { return liga(new Configuracao(perfil)); }

		public iRelatorio fnTrocaRelatorioID(int idRelatorio, short idTipoRelatorio) {
			for (String[] r : linhas("relatorio")) {
				if (r[1].equals(perfil.nome) && n(r[2]) == idTipoRelatorio && n(r[3]) == idRelatorio) {
					relatorio = liga(new Relatorio(r));
					return relatorio;
				}
			}
			return null;
		}

		public boolean fnProcessaRelatorio(boolean reprocessar, String modulo, String usuario) {
			passo = 0;
			cancelado = false;
			arquivo = "";
			return relatorio != null;
		}

		public void fnCancelaRelatorio() {
			cancelado = true;
		}

		public float fnGetProgressao() {
			boolean erro = "erro".equals(relatorio.c[12]);
			int passos = Math.max(1, n(relatorio.c[11]));
			if (!cancelado && passo < passos && ++passo == passos && !erro) {
				escreveArquivo();
			}
			return passo < passos ? (float) passo / passos : erro ? 2 : 1;
		}

		public String fnGetArqRelatorio() {
			return arquivo;
		}

		private void escreveArquivo() {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
			long ini = relatorio.dataHistorico > 0 ? relatorio.dataHistorico * 1000L : System.currentTimeMillis();
			String dataIni = f.format(new Date(ini));
			String dataFim = f.format(new Date(ini + relatorio.duracaoHistorico * 1000L));
			int linhas = n(relatorio.c[10]);
			try {
				File arq = File.createTempFile("rel" + relatorio.fnGetID() + "_", ".tmp", dirArquivos);
				PrintWriter out = new PrintWriter(arq);
				out.println("Relatorio=" + relatorio.fnGetDescricao());
				out.println("Perfil=" + perfil.nome);
				out.println("Tipo=" + relatorio.fnGetTipo());
				out.println("QtdLinhas=" + linhas);
				out.println("DataIni=" + dataIni);
				out.println("DataFim=" + dataFim);
				out.println("2;" + dataIni + ";" + dataFim + ";");
				for (int i = 1; i <= linhas; i++) {
					out.println("0;" + relatorio.fnGetID() + ";" + relatorio.fnGetDescricao() + ";" + perfil.nome + ";" + i);
				}
				out.println("1;" + relatorio.fnGetDescricao() + ";" + linhas + " linhas;" + relatorio.duracaoHistorico + " s");
				out.close();
				arquivo = arq.getPath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
