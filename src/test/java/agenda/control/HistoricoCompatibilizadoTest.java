/*
 * Checks that, with Compatibilizar turned on in the configuration, every execution of a history
 * agenda ends up in one stored file. Each test builds its own environment, edits the configuration
 * text, and feeds ServCli a profile and reports. It then starts the server and stores history
 * agendas through ExecucaoTest's helpers. It waits until enough periods have run, then counts the
 * data lines and log lines in the single output file against the number of executions.
 */
package agenda.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import agenda.Ambiente;
import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.PERIODICIDADE;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Com Compatibilizar, cada execucao do historico e juntada (JuntaArquivosHistorico) ao arquivo ja armazenado. */
public class HistoricoCompatibilizadoTest {

	/**
	 * A new environment is made in each test and closed in encerra after it.
	 */
	private Ambiente amb;

	@After
	public void encerra() {
		amb.encerra();
	}

	@Test
	public void execucoesSeguidasSaoJuntadasNoMesmoArquivo() throws Exception {
		amb = new Ambiente("compatibilizado");
		// configura swaps literal fragments of the configuration text, so each fragment must
		// appear exactly as written. This turns Compatibilizar on and lowers MaximoHistorico from
		// 2 to 1.
		amb.configura("<Compatibilizar>false<", "<Compatibilizar>true<");
		amb.configura("<MaximoHistorico>2<", "<MaximoHistorico>1<");
		amb.servCli("perfil;1;admin", "relatorio;admin;1;14;Trafego diario;ana;0;0;0;;5;1;ok");
		amb.sobe();
		// ExecucaoTest's static helpers read these fields, so they must point at this environment
		// before nova, grava or periodos are called.
		ExecucaoTest.amb = amb;
		ExecucaoTest.ma = amb.agenda();

		GregorianCalendar ini = ExecucaoTest.meiaNoite(-3);
		Agenda h = ExecucaoTest.nova("compatibilizado", PERIODICIDADE.DIA, ini.getTime());
		h.setEh_historico(true);
		// The end is five days after the start (5 × 86,400,000 ms). The first run hour is one hour
		// after midnight, and the end hour equals it.
		h.setTermino(new Timestamp(ini.getTimeInMillis() + 5 * 86400000L));
		h.setHoraInicio(new Timestamp(ini.getTimeInMillis() + 3600000L));
		h.setHoraTermino(h.getHoraInicio());
		h.setPeriodo(100);
		h = ExecucaoTest.grava(amb.agenda(), amb.relatorio(), h, 14, "Trafego diario", 1);

		// Polls once a second, at most 120 times, until at least two periods are recorded.
		for (int i = 0; i < 120 && ExecucaoTest.periodos(h.getIdAgenda()) < 2; i++) {
			Thread.sleep(1000);
		}
		assertTrue(ExecucaoTest.periodos(h.getIdAgenda()) >= 2);
		Thread.sleep(2000);

		// The output folder is named by the date in executadoEm, formatted as yyyyMMdd.
		String criacao = new SimpleDateFormat("yyyyMMdd").format(amb.agenda().buscar(h.getIdAgenda()).getExecutadoEm());
		File dir = new File(amb.dir, "saida/historico/1/1/Trafego diario/" + criacao);
		File[] txt = dir.listFiles((d, n) -> n.endsWith("-14.txt"));
		// Only one file ending in "-14.txt", the report id, may exist: a second execution must
		// join the first rather than write a new file.
		assertEquals(1, txt.length);
		List<String> linhas = Files.readAllLines(txt[0].toPath());
		int execucoes = ExecucaoTest.periodos(h.getIdAgenda());
		// For example, with 3 executions the file must state QtdLinhas=15, hold 15 lines starting
		// with "0;" or "6;", and hold 3 lines starting with "1;".
		assertTrue(linhas.contains("QtdLinhas=" + 5 * execucoes));
		assertEquals(5 * execucoes, linhas.stream().filter(l -> l.startsWith("0;") || l.startsWith("6;")).count());
		assertEquals(execucoes, linhas.stream().filter(l -> l.startsWith("1;")).count());
		assertTrue(new String(Files.readAllBytes(new File(amb.dir, "ServCli.out").toPath())).contains("Relatorio armazenado: 14 tipo 1 Trafego diario@"));
	}

	@Test
	public void semanalJuntadoTemAsLinhasDeTodasAsExecucoes() throws Exception {
		amb = new Ambiente("compat_semanal");
		amb.configura("<Compatibilizar>false<", "<Compatibilizar>true<");
		// Report 17 and report 18 differ in one ServCli field. Below, report 17 is expected to add
		// no data lines and report 18 five per execution.
		amb.servCli("perfil;1;admin", "relatorio;admin;1;17;Semanal vazio;ana;0;0;0;;0;1;ok", "relatorio;admin;1;18;Semanal;ana;0;0;0;;5;1;ok");
		amb.sobe();
		ExecucaoTest.amb = amb;
		// o dia da semana de hoje, desde 15 dias atras: tres datas ja passadas
		GregorianCalendar ini = ExecucaoTest.meiaNoite(-15);
		Agenda[] semanais = new Agenda[2];
		for (int i = 0; i < 2; i++) {
			semanais[i] = ExecucaoTest.nova("semanal" + i, PERIODICIDADE.SEMANA, ini.getTime());
			semanais[i].setEh_historico(true);
			// The end is 40 days ahead, so it falls after every run date the test waits for.
			semanais[i].setTermino(new Timestamp(ExecucaoTest.meiaNoite(40).getTimeInMillis()));
			semanais[i].setHoraInicio(new Timestamp(ini.getTimeInMillis() + 3600000L));
			semanais[i].setHoraTermino(semanais[i].getHoraInicio());
			semanais[i].setPeriodo(100);
			// Calendar numbers the weekdays from 1 for Sunday to 7 for Saturday, so % 7 turns
			// Saturday into index 0. The chosen value depends on the order of Agenda.SEMANA's
			// constants.
			semanais[i].setDiasDaSemana(Agenda.SEMANA.values()[ini.get(GregorianCalendar.DAY_OF_WEEK) % 7].name());
			// All five occurrences are listed, so every week of the month matches the weekday.
			semanais[i].setSemanasDeOcorrencia("PRIMEIRA,SEGUNDA,TERCEIRA,QUARTA,ULTIMA");
			semanais[i] = ExecucaoTest.grava(amb.agenda(), amb.relatorio(), semanais[i], 17 + i, i == 0 ? "Semanal vazio" : "Semanal", 1);
		}
		// Both agendas are stored in the same run, and the first one's executadoEm date names the
		// output folder for both.
		String criacao = new SimpleDateFormat("yyyyMMdd").format(amb.agenda().buscar(semanais[0].getIdAgenda()).getExecutadoEm());
		for (int i = 0; i < 2; i++) {
			int id = semanais[i].getIdAgenda();
			ExecucaoTest.esperaDatasVencidas(id, 200);
			Thread.sleep(2000);
			String fim = "-" + (17 + i) + ".txt";
			File[] txt = new File(amb.dir, "saida/historico/1/1/" + (i == 0 ? "Semanal vazio" : "Semanal") + "/" + criacao).listFiles((d, n) -> n.endsWith(fim));
			assertEquals(1, txt.length);
			List<String> linhas = Files.readAllLines(txt[0].toPath());
			int execucoes = ExecucaoTest.periodos(id);
			assertTrue(execucoes >= 2);
			// The expected count is i × 5 × execucoes. For example, with 3 executions it is 0 for
			// "Semanal vazio" and 15 for "Semanal". Each report also needs one log line per
			// execution.
			assertEquals("linhas de dados", i * 5 * execucoes, linhas.stream().filter(l -> l.startsWith("0;") || l.startsWith("6;")).count());
			assertEquals("linhas de log", execucoes, linhas.stream().filter(l -> l.startsWith("1;")).count());
		}
	}
}
