/*
 * Integration tests that drive one running server through its remote facades. @BeforeClass builds
 * the environment, feeds the replacement ServCli its report lines, starts the server and saves
 * every agenda the tests use, so all of them are scheduled before any test runs. The tests share
 * that single server, and each one polls only its own agenda: for status over RMI, and through
 * direct queries on the Datas_execucoes and Periodos_executados tables and on the output folders.
 * Test order therefore does not matter, but each test depends on the server reaching its agenda
 * within the stated timeouts.
 */
package agenda.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agenda.Ambiente;
import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.PERIODICIDADE;
import agenda.beans.dominio.Agenda.STATUS;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.dominio.TipoRelatorio;
import agenda.facade.IManutencaoAgenda;
import agenda.facade.IManutencaoRelatorio;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Execucao das agendas e historicos no ServCli substituto, pelo ServAgenda em execucao: Quartz,
 * Gerenciamento, ExecucaoManager, Execucao e o armazenamento em DirSaida.
 */
public class ExecucaoTest {

	/**
	 * Static state set once in sobe and read by every test.
	 */
	static Ambiente amb;
	static IManutencaoAgenda ma;
	static IManutencaoRelatorio mr;
	static Date hora;
	static Agenda a, b, c, e, h, t43;

	@BeforeClass
	public static void sobe() throws Exception {
		amb = new Ambiente("execucao");
		// Both edits must come before amb.sobe(), because configura only rewrites the file the
		// server reads at startup.
		amb.configura("<MaximoAgenda>2<", "<MaximoAgenda>6<");
		amb.configura("<MaximoHistorico>2<", "<MaximoHistorico>6<");
		// The relatorio ids 10 to 16 and their names match the idRelatorio and nomeRel values
		// passed to grava below. The line ending in "erro" belongs to report 13, which
		// erroNoServCliDeixaADataSemExecutar relies on.
		amb.servCli("perfil;1;admin",
				"relatorio;admin;1;10;Chamadas;ana;0;0;0;;3;1;ok",
				"relatorio;admin;1;11;Exportado;ana;1;1;0;;2;1;ok",
				"relatorio;admin;1;12;Demorado;ana;0;0;0;;2;8;ok",
				"relatorio;admin;1;13;Com erro;ana;0;0;0;;2;1;erro",
				"relatorio;admin;1;14;Trafego diario;ana;0;0;0;;5;1;ok",
				"relatorio;admin;1;15;Semanal;ana;0;0;0;;1;1;ok",
				"relatorio;admin;43;16;Tipo 43;ana;8;0;0;;2;1;ok");
		amb.sobe();
		ma = amb.agenda();
		mr = amb.relatorio();
		// todas devidas no mesmo minuto, para rodarem juntas
		hora = proximoMinuto();
		a = grava(ma, mr, nova("simples", PERIODICIDADE.UMA_VEZ, hora), 10, "Chamadas", 1);
		b = nova("exportada", PERIODICIDADE.UMA_VEZ, hora);
		// TXT is ordinal 2 and PRIVADO is 1; the exported file name checked later ends in
		// "_2.p.txt".
		b.setExportacao((short) Agenda.EXPORTACAO.TXT.ordinal());
		b.setPrivacidade(Agenda.PRIVACIDADE.PRIVADO.ordinal());
		b = grava(ma, mr, b, 11, "Exportado", 1);
		c = nova("demorado", PERIODICIDADE.UMA_VEZ, hora);
		// The infinito value is ordinal 4. This agenda, "Demorado", is the one that
		// relatorioEmExecucaoECancelado cancels while it runs.
		c.setInfinito((short) Agenda.STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal());
		c = grava(ma, mr, c, 12, "Demorado", 1);
		e = grava(ma, mr, nova("com_erro", PERIODICIDADE.UMA_VEZ, hora), 13, "Com erro", 1);
		// ini is yesterday at 00:00. The historico runs daily at 01:00 until ini plus two days,
		// which is midnight tomorrow.
		GregorianCalendar ini = meiaNoite(-1);
		GregorianCalendar horaHist = (GregorianCalendar) ini.clone();
		horaHist.set(GregorianCalendar.HOUR_OF_DAY, 1);
		h = nova("historico", PERIODICIDADE.DIA, ini.getTime());
		h.setEh_historico(true);
		h.setTermino(new Timestamp(ini.getTimeInMillis() + 2 * 86400000L));
		h.setHoraInicio(new Timestamp(horaHist.getTimeInMillis()));
		h.setHoraTermino(new Timestamp(horaHist.getTimeInMillis()));
		h.setPeriodo(100);
		h = grava(ma, mr, h, 14, "Trafego diario", 1);
		// historico de tipo 43: o arquivo do ServCli e renomeado na sua pasta e exportado
		t43 = nova("tipo43", PERIODICIDADE.DIA, ini.getTime());
		t43.setEh_historico(true);
		t43.setTermino(h.getTermino());
		t43.setHoraInicio(h.getHoraInicio());
		t43.setHoraTermino(h.getHoraTermino());
		// FTP is ordinal 8; historicoDeTipo43EExportado expects the exported name to end in
		// "_8.txt".
		t43.setExportacao((short) Agenda.EXPORTACAO.FTP.ordinal());
		t43 = grava(ma, mr, t43, 16, "Tipo 43", 1, new TipoRelatorio(43, "TIPO43"));
	}

	@AfterClass
	public static void encerra() {
		amb.encerra();
	}

	static Date proximoMinuto() {
		GregorianCalendar gc = new GregorianCalendar();
		// Guarantees at least 15 s of lead time. At hh:20:50 the result is hh:22:00, and at
		// hh:20:30 it is hh:21:00.
		gc.add(GregorianCalendar.MINUTE, gc.get(GregorianCalendar.SECOND) > 45 ? 2 : 1);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		return gc.getTime();
	}

	/** Meia-noite de hoje mais os dias informados. */
	static GregorianCalendar meiaNoite(int dias) {
		// For example, meiaNoite(-1) is yesterday at 00:00:00.000.
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(GregorianCalendar.DAY_OF_MONTH, dias);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		return gc;
	}

	public static Agenda nova(String nome, PERIODICIDADE p, Date inicio) {
		Agenda ag = new Agenda();
		ag.setNome(nome);
		ag.setPeriodicidade(p);
		// Every agenda starts in ESPERA; the server then moves it to AGENDADO once it is
		// scheduled.
		ag.setStatus(STATUS.ESPERA);
		ag.setInicio(new Timestamp(inicio.getTime()));
		return ag;
	}

	/** Insere a agenda pela ManutencaoAgenda e salva o seu relatorio, como o cliente Java. */
	public static Agenda grava(IManutencaoAgenda ma, IManutencaoRelatorio mr, Agenda ag, int idRelatorio, String nomeRel, int idPerfil) throws Exception {
		// Type 1 "DESEMPENHO" is the prefix expected in exported file names.
		return grava(ma, mr, ag, idRelatorio, nomeRel, idPerfil, new TipoRelatorio(1, "DESEMPENHO"));
	}

	public static Agenda grava(IManutencaoAgenda ma, IManutencaoRelatorio mr, Agenda ag, int idRelatorio, String nomeRel, int idPerfil, TipoRelatorio tipo) throws Exception {
		RelatoriosCfg rel = new RelatoriosCfg();
		rel.setNome(nomeRel);
		rel.setIdRelatorioCfg(idRelatorio);
		rel.setPerfil(new Perfil(idPerfil, "admin"));
		rel.setTipoRelatorio(tipo);
		ag.setRelatoriosCfg(rel);
		// inserir returns the stored agenda with its id. Linking it to rel afterwards means
		// salvarOuAtualizar sees a non-null id and does not insert the agenda a second time.
		ag = ma.inserir(ag);
		rel.setAgenda(ag);
		assertTrue(mr.salvarOuAtualizar(rel));
		return ag;
	}

	static STATUS espera(int id, int segundos, STATUS... ate) throws Exception {
		// Polls once a second and returns as soon as the status equals one of ate, or returns the
		// current status once the deadline passes, so a failed assertEquals shows the real status.
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (true) {
			STATUS s = ma.buscar(id).getStatus();
			for (STATUS a : ate) {
				if (s == a || System.currentTimeMillis() > fim) {
					return s;
				}
			}
			Thread.sleep(1000);
		}
	}

	static List<String> datas(int id) throws Exception {
		List<String> l = new ArrayList<String>();
		try (Connection c = amb.conexao()) {
			// Each row becomes "data;executou;nome_arquivo", ordered by date. A null file name
			// prints as "null", which is why the tests check for ";0;null".
			ResultSet rs = c.createStatement().executeQuery(
					"SELECT data, executou, nome_arquivo FROM Datas_execucoes WHERE id_agenda = " + id + " ORDER BY data");
			while (rs.next()) {
				l.add(rs.getString(1) + ";" + rs.getInt(2) + ";" + rs.getString(3));
			}
		}
		return l;
	}

	/** Espera (ate os segundos dados) a agenda ter datas e nenhuma data ja vencida por executar. */
	static void esperaDatasVencidas(int id, int segundos) throws Exception {
		// Keeps waiting while the agenda has no dates, or while any unexecuted date is earlier
		// than now. This string comparison works because both sides use the same Timestamp layout,
		// which sorts chronologically.
		for (int i = 0; i < segundos && (datas(id).isEmpty() || datas(id).stream().anyMatch(
				d -> d.contains(";0;") && d.compareTo(new Timestamp(System.currentTimeMillis()).toString()) < 0)); i++) {
			Thread.sleep(1000);
		}
	}

	static int periodos(int id) throws Exception {
		try (Connection c = amb.conexao()) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Periodos_executados WHERE id_agenda = " + id);
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void agendasDevidasSaoExecutadasArmazenadasEExportadas() throws Exception {
		// Agenda a should be scheduled with exactly one date that has not run and has no file yet.
		assertEquals(STATUS.AGENDADO, espera(a.getIdAgenda(), 20, STATUS.AGENDADO));
		assertEquals(1, datas(a.getIdAgenda()).size());
		assertTrue(datas(a.getIdAgenda()).get(0).endsWith(";0;null"));

		boolean naFila = false;
		// Polls the in-progress list until 30 s past the due minute.
		while (!naFila && new Date().before(new Date(hora.getTime() + 30000))) {
			for (Agenda x : ma.getAgendasEmAndamento()) {
				naFila |= x.getIdAgenda().equals(a.getIdAgenda());
			}
			Thread.sleep(1000);
		}
		assertTrue("o disparo do Quartz (JobInit) enfileira a agenda", naFila);

		assertEquals(STATUS.PROCESSADO, espera(a.getIdAgenda(), 120, STATUS.PROCESSADO));
		assertEquals(STATUS.PROCESSADO, espera(b.getIdAgenda(), 60, STATUS.PROCESSADO));

		String dia = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The folder uses today's date; a at least must have produced exactly one file there,
		// named "<digits>-10.txt".
		String[] arquivos = new File(amb.dir, "saida/agenda/1/1/Chamadas/" + dia).list();
		assertEquals(1, arquivos.length);
		assertTrue(arquivos[0].matches("\\d+-10\\.txt"));
		// The date row must now show executou = 1 and the same file name that was found on disk.
		assertEquals(datas(a.getIdAgenda()).get(0).replaceAll(";.*", "") + ";1;" + arquivos[0], datas(a.getIdAgenda()).get(0));
		assertEquals(1, periodos(a.getIdAgenda()));
		String relatorio = new String(Files.readAllBytes(new File(amb.dir, "saida/agenda/1/1/Chamadas/" + dia + "/" + arquivos[0]).toPath()));
		assertTrue(relatorio.contains("0;10;Chamadas;admin;3"));

		String[] exportados = new File(amb.dir, "exportacao/texto").list();
		assertEquals(1, exportados.length);
		assertTrue(exportados[0], exportados[0].matches("DESEMPENHO_admin_Exportado_\\d{8}_\\d+-11_2\\.p\\.txt"));
		assertTrue(datas(b.getIdAgenda()).get(0).matches(".*;1;\\d+-11_2\\.p\\.txt"));
	}

	@Test
	public void historicoExecutaComAsSuasRegras() throws Exception {
		// Waits up to 90 s for the historico's first stored period.
		for (int i = 0; i < 90 && periodos(h.getIdAgenda()) == 0; i++) {
			Thread.sleep(1000);
		}
		assertTrue(periodos(h.getIdAgenda()) > 0);
		Thread.sleep(3000);
		String criacao = new SimpleDateFormat("yyyyMMdd").format(ma.buscar(h.getIdAgenda()).getExecutadoEm());
		File dir = new File(amb.dir, "saida/historico/1/1/Trafego diario/" + criacao + "/" + h.getIdAgenda());
		assertTrue(new File(dir, "info(" + h.getIdAgenda() + ").inf").exists());
		File[] txt = dir.listFiles((d, n) -> n.endsWith("-14.txt"));
		assertTrue(txt.length > 0);
		List<String> linhas = Files.readAllLines(txt[0].toPath());
		String periodo = linhas.get(linhas.indexOf(linhas.stream().filter(l -> l.startsWith("2;")).findFirst().get())).substring(2);
		assertTrue(linhas.contains("0;" + periodo + "14;Trafego diario;admin;1"));
		assertTrue(linhas.contains("6;" + periodo + "14;Trafego diario;admin;5"));
		assertTrue(linhas.contains("1;Trafego diario;5 linhas;86400 s"));
		assertTrue(datas(h.getIdAgenda()).stream().anyMatch(d -> d.matches(".*;1;\\d+-14\\.txt")));

		// as datas devidas do historico rodam uma depois da outra, nunca duas ao mesmo tempo
		esperaDatasVencidas(h.getIdAgenda(), 60);
		Thread.sleep(3000);
		int emExecucao = 0;
		// Walks the log in order, counting up at each start and down at each finish. Every start
		// must see a count of 0, or two runs of the same historico overlapped.
		for (String l : amb.log().split("\n")) {
			if (l.endsWith("INICIANDO a thread de execucao. id agenda: " + h.getIdAgenda())) {
				assertEquals(0, emExecucao++);
			} else if (l.contains("A execucao da Agenda id = " + h.getIdAgenda() + " foi finalizada")) {
				emExecucao--;
			}
		}
	}

	@Test
	public void historicoDeTipo43EExportado() throws Exception {
		File ftp = new File(amb.dir, "exportacao/ftp");
		// Waits up to 120 s for any file to appear in the FTP export folder.
		for (int i = 0; i < 120 && !(ftp.list() != null && ftp.list().length > 0); i++) {
			Thread.sleep(1000);
		}
		assertTrue(ftp.list()[0], ftp.list()[0].matches("TIPO43_admin_Tipo 43_\\d{8}_\\d+-16_8\\.txt"));
	}

	@Test
	public void relatorioEmExecucaoECancelado() throws Exception {
		// The long-running agenda must reach ANDAMENTO within 150 s and appear in the execution
		// list before it is cancelled.
		assertEquals(STATUS.ANDAMENTO, espera(c.getIdAgenda(), 150, STATUS.ANDAMENTO));
		boolean executando = false;
		for (int i = 0; i < 20 && !executando; i++) {
			for (Agenda x : ma.getAgendasEmExecucao()) {
				executando |= x.getIdAgenda().equals(c.getIdAgenda());
			}
			Thread.sleep(500);
		}
		assertTrue(executando);
		// Before the cancel the agenda reports that it is still running; after CANCELADO it
		// reports stopped, and its date stays unexecuted.
		assertFalse(ma.verificaAgendaParouExecutar(c.getIdAgenda()));
		assertTrue(ma.cancelarExecucaoRelatorio(c.getIdAgenda()));
		assertEquals(STATUS.CANCELADO, espera(c.getIdAgenda(), 30, STATUS.CANCELADO));
		Thread.sleep(2000);
		assertTrue(ma.verificaAgendaParouExecutar(c.getIdAgenda()));
		assertTrue(datas(c.getIdAgenda()).get(0).endsWith(";0;null"));
		assertTrue(amb.log().contains("Removendo o JOB: Demorado do Servidor de Agendas"));
	}

	@Test
	public void erroNoServCliDeixaADataSemExecutar() throws Exception {
		File log = new File(amb.dir, "log/AgendaID-" + e.getIdAgenda() + "-");
		// Waits up to 150 s for the per-agenda log to show that the run ended, then checks for the
		// failure message.
		for (int i = 0; i < 150 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("notificando observadores")); i++) {
			Thread.sleep(1000);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Não conseguiu processar relatório"));
		assertTrue(datas(e.getIdAgenda()).get(0).endsWith(";0;null"));
		assertEquals(0, periodos(e.getIdAgenda()));
	}

	@Test
	public void agendaSemanalGanhaAsDatasDoMes() throws Exception {
		// Gives the first day of the next month at 08:30. On a month's last day, adding one day
		// first moves the result to the first day of the month after next.
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(GregorianCalendar.DAY_OF_MONTH, 1);
		gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
		gc.add(GregorianCalendar.MONTH, 1);
		gc.set(GregorianCalendar.HOUR_OF_DAY, 8);
		gc.set(GregorianCalendar.MINUTE, 30);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);
		Agenda s = nova("semanal", PERIODICIDADE.SEMANA, gc.getTime());
		s.setDiasDaSemana("SEG");
		s.setSemanasDeOcorrencia("PRIMEIRA,ULTIMA");
		s = grava(ma, mr, s, 15, "Semanal", 1);
		assertEquals(STATUS.AGENDADO, espera(s.getIdAgenda(), 20, STATUS.AGENDADO));

		List<String> esperadas = new ArrayList<String>();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		int mes = gc.get(GregorianCalendar.MONTH);
		GregorianCalendar d = (GregorianCalendar) gc.clone();
		// Expects the Mondays that fall in the first seven days or the last seven days of the
		// month. In a 31-day month, day 25 counts (31 − 25 = 6 < 7) but day 24 does not.
		while (d.get(GregorianCalendar.MONTH) == mes) {
			if (d.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.MONDAY
					&& (d.get(GregorianCalendar.DAY_OF_MONTH) <= 7 || d.getActualMaximum(GregorianCalendar.DAY_OF_MONTH) - d.get(GregorianCalendar.DAY_OF_MONTH) < 7)) {
				esperadas.add(f.format(d.getTime()) + ";0;null");
			}
			d.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		assertEquals(esperadas, datas(s.getIdAgenda()));
	}
}
