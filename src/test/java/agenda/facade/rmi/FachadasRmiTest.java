/*
 * Calls the ManutencaoAgenda and ManutencaoRelatorio facades through RMI from the test JVM,
 * against one server started for the whole class. Each test creates its own agendas through cria,
 * which wraps ExecucaoTest.nova and grava, and gives them report ids not used by the other tests.
 * This lets the tests share one server and database without colliding. The tests cover lookups by
 * id, status, profile and flags; updates; deletion and cancelling, checked in the server log;
 * processed files; execution state; server facts; and report storage. One test also reads agendas
 * through the JDBC DAO inside the test JVM.
 */
package agenda.facade.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import agenda.Ambiente;
import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.STATUS;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoBanco;
import agenda.control.ExecucaoTest;
import agenda.dao.DAOAgendaJDBC;
import agenda.facade.IManutencaoAgenda;
import agenda.facade.IManutencaoRelatorio;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** As chamadas das fachadas RMI, feitas de outra JVM pelo rmiregistry, como o cliente Java. */
public class FachadasRmiTest {

	/**
	 * The profile id given to grava and used for report lookups. It is not the same as the
	 * internal id_perfil that buscarAgendasProcessadas takes.
	 */
	private static final int PERFIL_CDRVIEW = 7;
	/**
	 * The report type used in every three-key lookup. Its name, DESEMPENHO, is checked in
	 * salvaBuscaListaEExcluiRelatorios.
	 */
	private static final int TIPO = 1;
	private static Ambiente amb;
	/**
	 * These stubs come from the running server in sobe and are shared by all tests.
	 */
	private static IManutencaoAgenda ma;
	private static IManutencaoRelatorio mr;

	@BeforeClass
	public static void sobe() throws Exception {
		amb = new Ambiente("rmi");
		amb.sobe();
		ma = amb.agenda();
		mr = amb.relatorio();
	}

	@AfterClass
	public static void encerra() {
		amb.encerra();
	}

	/** Como agenda.main.Teste: insere a agenda pela ManutencaoAgenda, liga ao relatorio e salva o relatorio. */
	static Agenda cria(IManutencaoAgenda ma, IManutencaoRelatorio mr, int idRelatorio, String nome, STATUS status, Date inicio) throws Exception {
		Agenda ag = ExecucaoTest.nova(nome, Agenda.PERIODICIDADE.UMA_VEZ, inicio);
		ag.setStatus(status);
		return ExecucaoTest.grava(ma, mr, ag, idRelatorio, "REL_" + nome, PERFIL_CDRVIEW);
	}

	/**
	 * Returns tomorrow at the current hour and minute, with seconds and milliseconds set to zero.
	 * For example, 14:07:33.120 becomes 14:07:00.000 one day later.
	 */
	private static Date amanha() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(GregorianCalendar.DAY_OF_MONTH, 1);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		return gc.getTime();
	}

	/**
	 * Collects the ids into a set. Duplicates collapse, so the result only shows which ids are
	 * present.
	 */
	private static Set<Integer> ids(List<Agenda> agendas) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Agenda a : agendas) {
			ids.add(a.getIdAgenda());
		}
		return ids;
	}

	/**
	 * Polls every 500 ms, at most 40 times (about 20 s), while the status still equals de. It
	 * returns the status read last, which may still be de if the server never moved it.
	 */
	private static STATUS esperaSair(int idAgenda, STATUS de) throws Exception {
		for (int i = 0; i < 40 && ma.buscar(idAgenda).getStatus() == de; i++) {
			Thread.sleep(500);
		}
		return ma.buscar(idAgenda).getStatus();
	}

	@Test
	public void consultaAgendas() throws Exception {
		Agenda a = cria(ma, mr, 101, "consulta_a", STATUS.STANDBY, amanha());
		Agenda b = cria(ma, mr, 102, "consulta_b", STATUS.STANDBY, amanha());
		Set<Integer> ambas = new HashSet<Integer>(Arrays.asList(a.getIdAgenda(), b.getIdAgenda()));

		Agenda lida = ma.buscar(a.getIdAgenda());
		assertEquals("consulta_a", lida.getNome());
		assertEquals("REL_consulta_a", lida.getRelatoriosCfg().getNome());
		assertEquals(Agenda.PERIODICIDADE.UMA_VEZ, lida.getPeriodicidade());
		// An id with no row returns null, not an exception.
		assertNull(ma.buscar(999999));

		assertTrue(ids(ma.buscar(STATUS.STANDBY)).containsAll(ambas));
		assertTrue(ids(ma.buscarAgendasStandBy(PERFIL_CDRVIEW)).containsAll(ambas));
		Agenda outroPerfil = ExecucaoTest.nova("consulta_c", Agenda.PERIODICIDADE.UMA_VEZ, amanha());
		outroPerfil.setStatus(STATUS.STANDBY);
		// The same kind of agenda is stored under the next profile id, to prove that the profile
		// filter leaves it out.
		outroPerfil = ExecucaoTest.grava(ma, mr, outroPerfil, 103, "REL_consulta_c", PERFIL_CDRVIEW + 1);
		assertFalse(ids(ma.buscarAgendasStandBy(PERFIL_CDRVIEW)).contains(outroPerfil.getIdAgenda()));
		assertTrue(ids(ma.buscar(false)).containsAll(ambas));
		List<String> relatoriosDeA = new ArrayList<String>();
		// Each agenda must come back with its own report and only once in the list from
		// buscar(false).
		for (Agenda x : ma.buscar(false)) {
			if (x.getIdAgenda().equals(a.getIdAgenda())) {
				relatoriosDeA.add(x.getRelatoriosCfg().getNome());
			}
		}
		assertEquals(Arrays.asList("REL_consulta_a"), relatoriosDeA);
		assertTrue(ids(ma.buscar(true)).isEmpty());
		List<String> nomes = new ArrayList<String>();
		for (Agenda x : ma.buscar(false, true)) {
			nomes.add(x.getNome());
		}
		// Checks that buscar(false, true) returns no name twice: the set size equals the list
		// size.
		assertEquals(new HashSet<String>(nomes).size(), nomes.size());
		ArrayList<STATUS> standby = new ArrayList<STATUS>(Arrays.asList(STATUS.STANDBY));
		assertTrue(ids(ma.buscarTudo(standby, false, false)).containsAll(ambas));
		assertTrue(ids(ma.buscarTudo(standby, true, false)).containsAll(ambas));
		assertTrue(ids(ma.buscar(standby, PERFIL_CDRVIEW, false)).containsAll(ambas));
		assertTrue(ma.buscar(standby, PERFIL_CDRVIEW, true).isEmpty());
	}

	@Test
	public void criaEAtualizaAgendaESeuStatus() throws Exception {
		Agenda a = cria(ma, mr, 201, "atualiza", STATUS.STANDBY, amanha());
		assertNotNull(a.getIdAgenda());
		assertNotNull(a.getExecutadoEm());

		a = ma.buscar(a.getIdAgenda());
		a.setNome("atualizada");
		a.setLatencia(300);
		assertTrue(ma.atualizar(a));
		Agenda lida = ma.buscar(a.getIdAgenda());
		assertEquals("atualizada", lida.getNome());
		assertEquals(300, lida.getLatencia());

		// Changing the status to CANCELADO must also clear executadoEm, as the check below shows.
		// An unknown id makes atualizar return false.
		assertTrue(ma.atualizar(a.getIdAgenda(), STATUS.CANCELADO));
		lida = ma.buscar(a.getIdAgenda());
		assertEquals(STATUS.CANCELADO, lida.getStatus());
		assertNull(lida.getExecutadoEm());
		assertFalse(ma.atualizar(999999, STATUS.ESPERA));
	}

	@Test
	public void agendaEmEsperaEAgendadaEDesagendada() throws Exception {
		Agenda a = cria(ma, mr, 301, "desagenda", STATUS.ESPERA, amanha());
		// An agenda saved in ESPERA must be moved to AGENDADO by the server.
		assertEquals(STATUS.AGENDADO, esperaSair(a.getIdAgenda(), STATUS.ESPERA));
		assertTrue(ma.deletar(a.getIdAgenda()));
		assertTrue(amb.log().contains("Removendo o JOB: REL_desagenda do Servidor de Agendas"));
		// deletar removes the scheduled job, as the log line shows, but the agenda row stays
		// readable.
		assertNotNull(ma.buscar(a.getIdAgenda()));
	}

	@Test
	public void cancelaAgendaPeloRelatorio() throws Exception {
		Agenda a = cria(ma, mr, 401, "cancela", STATUS.ESPERA, amanha());
		assertEquals(STATUS.AGENDADO, esperaSair(a.getIdAgenda(), STATUS.ESPERA));
		// Cancelling by report id, type and profile must set the agenda to CANCELADO and remove
		// its job.
		assertTrue(ma.cancelarAgenda(401, TIPO, PERFIL_CDRVIEW));
		assertEquals(STATUS.CANCELADO, ma.buscar(a.getIdAgenda()).getStatus());
		assertTrue(amb.log().contains("Removendo o JOB: REL_cancela do Servidor de Agendas"));
		try {
			// For an unknown report, the NullPointerException from the server reaches the caller
			// through RMI.
			ma.cancelarAgenda(999, TIPO, PERFIL_CDRVIEW);
			fail();
		} catch (NullPointerException e) {
			// relatorio inexistente: o servidor nao acha a agenda
		}
	}

	/**
	 * cancelarAgenda(int) is deprecated, so the warning is suppressed here.
	 */
	@Test
	@SuppressWarnings("deprecation")
	public void cancelaAgendaPeloIdDoRelatorioViaHibernate() throws Exception {
		Agenda a = cria(ma, mr, 501, "cancela_hibernate", STATUS.ESPERA, amanha());
		assertEquals(STATUS.AGENDADO, esperaSair(a.getIdAgenda(), STATUS.ESPERA));
		assertTrue(ma.cancelarAgenda(501));
		assertEquals(STATUS.CANCELADO, ma.buscar(a.getIdAgenda()).getStatus());
		assertTrue(amb.log().contains("Removendo o JOB: REL_cancela_hibernate do Servidor de Agendas"));
		// um relatorio salvo depois da primeira consulta do Hibernate tambem e achado
		Agenda b = cria(ma, mr, 502, "cancela_hibernate_depois", STATUS.ESPERA, amanha());
		assertEquals(STATUS.AGENDADO, esperaSair(b.getIdAgenda(), STATUS.ESPERA));
		assertTrue(ma.cancelarAgenda(502));
		assertEquals(STATUS.CANCELADO, ma.buscar(b.getIdAgenda()).getStatus());
		assertTrue(amb.log().contains("Removendo o JOB: REL_cancela_hibernate_depois do Servidor de Agendas"));
		try {
			ma.cancelarAgenda(998);
			fail();
		} catch (NullPointerException e) {
			// relatorio inexistente: a consulta do Hibernate nao acha o relatorio
		}
	}

	@Test
	public void arquivosProcessados() throws Exception {
		Agenda a = cria(ma, mr, 601, "processada", STATUS.STANDBY, amanha());
		try (Connection c = amb.conexao()) {
			// Inserts three execution rows. Two ran and produced a file, and one did not run and
			// has no time or file.
			c.createStatement().execute("INSERT INTO Datas_execucoes (id_agenda, data, executou, data_execucao, nome_arquivo) VALUES "
					+ "(" + a.getIdAgenda() + ", '2026-01-01 10:00:00', 1, '2026-01-01 10:05:00', 'rel_a.txt'),"
					+ "(" + a.getIdAgenda() + ", '2026-01-02 10:00:00', 1, '2026-01-02 10:05:00', 'rel_b.txt'),"
					+ "(" + a.getIdAgenda() + ", '2026-01-03 10:00:00', 0, NULL, NULL)");
		}
		// buscarAgendasProcessadas takes the internal id_perfil, so it is read from the stored
		// report rather than using PERFIL_CDRVIEW.
		int idPerfil = mr.buscar(601, TIPO, PERFIL_CDRVIEW).getPerfil().getIdPerfil();
		List<String> arquivos = ma.buscarAgendasProcessadas(601, TIPO, idPerfil);
		// Only the two rows that ran are listed. Each entry is the run time, then ";", then the
		// file name.
		assertEquals(2, arquivos.size());
		assertTrue(arquivos.get(0).startsWith("2026-01-01 10:05:00") && arquivos.get(0).endsWith(";rel_a.txt"));
		// The last processed time is the later of the two data_execucao values. GregorianCalendar
		// months start at 0.
		assertEquals(new GregorianCalendar(2026, 0, 2, 10, 5, 0).getTime(), ma.buscarUltimaAgendaProcessada(601, TIPO, idPerfil));
		// Deleting by file name leaves one entry. Another report id gives an empty list.
		assertTrue(ma.excluiAgendasProcessadas("rel_a.txt"));
		assertEquals(1, ma.buscarAgendasProcessadas(601, TIPO, idPerfil).size());
		assertTrue(ma.buscarAgendasProcessadas(602, TIPO, idPerfil).isEmpty());
	}

	@Test
	public void estadoDeExecucaoSemRelatorioRodando() throws Exception {
		assertTrue(ma.getAgendasEmExecucao().isEmpty());
		assertNotNull(ma.getAgendasEmAndamento());
		// With nothing running, both calls return true for any id.
		assertTrue(ma.verificaAgendaParouExecutar(12345));
		assertTrue(ma.cancelarExecucaoRelatorio(12345));
	}

	@Test
	public void fatosDoServidor() throws Exception {
		assertTrue(ma.ping());
		// The PID from the facade must equal the PID of the child process the environment started.
		assertEquals(amb.servidor.pid(), ma.getPID());
		assertTrue(ma.getHorarioDeInicio().before(new Date()));
		assertTrue(ma.getMemoriaEmUso() > 0);
		// The server's memory in use must be below half of this test JVM's maximum heap, so a
		// maximum-heap figure would fail this check.
		assertTrue("memoria em uso, nao a maxima", ma.getMemoriaEmUso() < Runtime.getRuntime().maxMemory() / 2);
	}

	@Test
	public void salvaBuscaListaEExcluiRelatorios() throws Exception {
		assertTrue(mr.ping());
		Agenda a = cria(ma, mr, 701, "rel_um", STATUS.STANDBY, amanha());
		cria(ma, mr, 702, "rel_dois", STATUS.STANDBY, amanha());

		RelatoriosCfg rel = mr.buscar(701, TIPO, PERFIL_CDRVIEW);
		assertEquals("REL_rel_um", rel.getNome());
		assertEquals(a.getIdAgenda(), rel.getAgenda().getIdAgenda());
		assertEquals("DESEMPENHO", rel.getTipoRelatorio().getNome());
		assertEquals("REL_rel_um", mr.buscar(701, TIPO, PERFIL_CDRVIEW, "REL_rel_um").getNome());
		// A matching id with a different name, or a report id never saved, both give null.
		assertNull(mr.buscar(701, TIPO, PERFIL_CDRVIEW, "outro nome"));
		assertNull(mr.buscar(799, TIPO, PERFIL_CDRVIEW));

		rel.setNome("REL_renomeado");
		// salvarOuAtualizar on an existing report updates it in place; the next lookup shows the
		// new name.
		assertTrue(mr.salvarOuAtualizar(rel));
		assertEquals("REL_renomeado", mr.buscar(701, TIPO, PERFIL_CDRVIEW).getNome());

		Set<Integer> agendas = new HashSet<Integer>();
		for (RelatoriosCfg r : mr.buscarTudo()) {
			agendas.add(r.getAgenda().getIdAgenda());
		}
		assertTrue(agendas.contains(a.getIdAgenda()));

		assertTrue(mr.deletar(702, TIPO, PERFIL_CDRVIEW));
		assertNull(mr.buscar(702, TIPO, PERFIL_CDRVIEW));
		// A second delete of the same report returns false.
		assertFalse(mr.deletar(702, TIPO, PERFIL_CDRVIEW));
	}

	@Test
	public void tipoNovoComOIdDoRelatorioGuardaOSeuId() throws Exception {
		Agenda ag = ExecucaoTest.nova("tipo_novo", Agenda.PERIODICIDADE.UMA_VEZ, amanha());
		ag.setStatus(STATUS.STANDBY);
		// The type 3 is new, and its id equals the report id. The report must then be found under
		// type 3.
		ExecucaoTest.grava(ma, mr, ag, 3, "REL_tipo_novo", PERFIL_CDRVIEW, new TipoRelatorio(3, "TIPO_NOVO"));
		assertEquals("REL_tipo_novo", mr.buscar(3, 3, PERFIL_CDRVIEW).getNome());
	}

	@Test
	public void buscaPorTresStatusDevolveOStatusDeCadaAgenda() throws Exception {
		Agenda standby = cria(ma, mr, 801, "tres_status_a", STATUS.STANDBY, amanha());
		Agenda cancelada = cria(ma, mr, 802, "tres_status_b", STATUS.CANCELADO, amanha());
		// o Gerenciamento chama este metodo do DAO, no processo do servidor
		ConfigXml.inicializaPath(amb.dir.getPath() + "/");
		ConfigXml c = ConfigXml.getInstance();
		ConexaoBanco.setInfoDB(c.getBancoUsuario(), c.getBancoSenha(), c.getBancoUrl());
		int achadas = 0;
		for (Agenda x : new DAOAgendaJDBC().buscar(STATUS.INTERROMPIDO, STATUS.STANDBY, STATUS.CANCELADO)) {
			if (x.getIdAgenda().equals(standby.getIdAgenda()) || x.getIdAgenda().equals(cancelada.getIdAgenda())) {
				// Each agenda returned for the three statuses must carry its own stored status.
				assertEquals(x.getIdAgenda().equals(standby.getIdAgenda()) ? STATUS.STANDBY : STATUS.CANCELADO, x.getStatus());
				achadas++;
			}
		}
		assertEquals(2, achadas);
	}
}
