/*
 * Runs the scheduling server once in FIX mode against a fresh database and a set of ServCli
 * records, then checks what that run stored. Before the run it adds one report type and builds a
 * profile folder that holds a subfolder and a stray .txt file. After the run it reads every stored
 * agenda and its report and profile into a shared static map. The tests then check the stored
 * profiles, the history and event agendas, and a second FIX run with a bad profile folder or none.
 * One test then starts the server normally and checks that it schedules every agenda the FIX run
 * left waiting.
 */
package agenda.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agenda.Ambiente;

import java.io.File;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Modo FIX (ServAgenda <conf>/ true <cfgusrdir>): perfis, historicos e agendas do ServCli
 * (substituto) gravados no banco; depois um inicio normal agenda o que o FIX gravou.
 */
public class FixAgendasHistoricosTest {

	private static Ambiente amb;
	/**
	 * Keyed by report name (r.nome). Each value holds the 17 columns that follow the name in the
	 * query, in query order, so index 16 is a.id_agenda. Filled once in executaFix and only read
	 * by the tests.
	 */
	private static Map<String, String[]> agendas = new HashMap<String, String[]>();

	@BeforeClass
	public static void executaFix() throws Exception {
		amb = new Ambiente("fix");
		try (java.sql.Connection c = amb.conexao()) {
			// Adds report type 1 before the server starts, so it is already there during the FIX
			// run. The VALUES list is positional, so it depends on the table's column order.
			c.createStatement().execute("INSERT INTO Tipo_Relatorio VALUES (1, 'DESEMPENHO')");
		}
		amb.servCli("perfil;1;admin", "perfil;2;vendas",
				"relatorio;admin;1;20;Hist 15 min;ana;0;0;101;;3;1;ok",
				"relatorio;admin;1;21;Hist semanal;ana;2;1;102;;3;1;ok",
				"relatorio;admin;1;22;Evento mensal;ana;8;0;0;mensal;3;1;ok",
				"relatorio;vendas;1;30;Evento semanal;bia;0;0;0;semanal;3;1;ok",
				"relatorio;vendas;1;31;Evento unico;bia;0;1;0;unico;3;1;ok",
				"historico;101;202701010000;202701312359;300;1;50;0;0;0;0;0000000;00000;0000000000000000000000000000000",
				"historico;102;202701010000;202712312359;0;5;50;8;30;9;0;0101000;10001;0000000000000000000000000000000",
				"evento;1;mensal;-1;-1;7;15;0000000;1000000000000010000000000000000;00000",
				"evento;2;semanal;2027;-1;9;0;0010100;0000000000000000000000000000000;00000",
				"evento;3;unico;2027;5;10;30;0000000;0000000001000000000000000000000;00000");
		// The profile folder gets one subfolder, admin, and one plain file, notas.txt. The first
		// test checks that the file is not taken as a profile.
		File cfgusr = new File(amb.dir, "cfgusr");
		new File(cfgusr, "admin").mkdirs();
		new File(cfgusr, "notas.txt").createNewFile();
		// The "true" argument and the folder path start FIX mode, as the class comment describes.
		// waitFor returns false if the process is still alive after 180 s, and the assertion then
		// fails.
		Process fix = amb.sobe("true", cfgusr.getPath());
		assertTrue(fix.waitFor(180, TimeUnit.SECONDS));
		ResultSet rs = amb.conexao().createStatement().executeQuery("SELECT r.nome, a.status, a.periodicidade, a.eh_historico, a.infinito, "
				+ "a.dias_da_semana, a.semanas_de_ocorrencia, a.dias_do_mes, a.exportacao, a.privacidade, a.latencia, a.periodo, "
				+ "a.inicio, a.horaInicio, a.usuario, p.nome, a.nome, a.id_agenda "
				+ "FROM Relatorios_cfg r JOIN Agenda a ON a.id_agenda = r.id_agenda JOIN Perfil p ON p.id_perfil = r.id_perfil");
		while (rs.next()) {
			String[] linha = new String[17];
			for (int i = 0; i < 17; i++) {
				// JDBC columns start at 1 and column 1 is the map key, so linha[i] takes column
				// i+2. For example, linha[0] is a.status and linha[16] is a.id_agenda.
				linha[i] = rs.getString(i + 2);
			}
			agendas.put(rs.getString(1), linha);
		}
	}

	@AfterClass
	public static void encerra() {
		amb.encerra();
	}

	/**
	 * Joins the 17 fields with "|". String.join writes a null column as the text "null", which is
	 * why the expected strings contain "null".
	 */
	private static String campos(String relatorio) {
		return String.join("|", agendas.get(relatorio));
	}

	@Test
	public void fixGravaPerfisHistoricosEAgendasEmEspera() throws Exception {
		assertEquals(5, agendas.size());
		ResultSet rs = amb.conexao().createStatement().executeQuery("SELECT nome, id_perfilcdrview FROM Perfil ORDER BY id_perfilcdrview");
		assertTrue(rs.next());
		// Joining the name and the id into one string lets a single assertion check both. The
		// ORDER BY fixes the sequence admin (1), then vendas (2).
		assertEquals("admin 1", rs.getString(1) + " " + rs.getInt(2));
		assertTrue(rs.next());
		assertEquals("vendas 2", rs.getString(1) + " " + rs.getInt(2));
		assertFalse(rs.next());
		assertFalse("entrada .txt do cfgusrdir nao e perfil", amb.log().contains("notas.txt"));
		// status|periodicidade|historico|infinito|dias semana|ocorrencias|dias mes|exportacao|privacidade|latencia|periodo|inicio|hora|usuario|perfil|nome
		assertEquals("ESPERA|MINUTO_15|1|0|null|null|null|1|0|300|50|2027-01-01 00:00:00|null|ana|admin|null", campos("Hist 15 min").replaceAll("\\|\\d+$", ""));
		assertEquals("ESPERA|SEMANA|1|0|SEG,QUA|PRIMEIRA,ULTIMA|null|3|1|0|50|2027-01-01 00:00:00|08:30:00|ana|admin|null", campos("Hist semanal").replaceAll("\\|\\d+$", ""));
	}

	@Test
	public void fixTerminaComPerfilQueOServCliNaoTemOuSemPastaDePerfis() throws Exception {
		File desconhecido = new File(amb.dir, "cfgusr_desconhecido");
		new File(desconhecido, "desconhecido").mkdirs();
		// split with limit -1 keeps trailing empty strings, so the length is always the number of
		// markers plus one, even when the log ends with a marker. Two more FIX runs must therefore
		// raise the length by exactly 2.
		int antes = amb.log().split("FINALIZANDO FIX", -1).length;
		// The first run points at a profile folder whose only subfolder is not among the ServCli
		// profiles. The second run passes no folder at all. Each run must still end within 120 s
		// and log its own marker.
		assertTrue(amb.sobe("true", desconhecido.getPath()).waitFor(120, TimeUnit.SECONDS));
		assertTrue(amb.sobe("true").waitFor(120, TimeUnit.SECONDS));
		assertEquals(antes + 2, amb.log().split("FINALIZANDO FIX", -1).length);
	}

	@Test
	public void eventosViramAgendasPelosSeusCampos() throws Exception {
		// Indices 0 to 10 are status through periodo. These fields do not include the date, time,
		// user or id, which vary.
		assertEquals("mensal: dias do mes, todos os meses e anos, exportacao 8 vira 9",
				"ESPERA|MES|0|4|null|null|1,15|9|0|0|0", String.join("|", java.util.Arrays.copyOfRange(agendas.get("Evento mensal"), 0, 11)));
		// The appended "|" must match the trailing "|" of the expected text.
		assertEquals("ESPERA|SEMANA|0|3|TER,QUI|PRIMEIRA,SEGUNDA,TERCEIRA,QUARTA,ULTIMA|null|0|0|0|0|", String.join("|", java.util.Arrays.copyOfRange(agendas.get("Evento semanal"), 0, 11)) + "|");
		assertEquals("ESPERA|UMA_VEZ|0|0|null|null|10|0|1|0|0|2027-06-10 10:30:00|null|bia|vendas|unico",
				campos("Evento unico").replaceAll("\\|\\d+$", ""));
	}

	@Test
	public void inicioNormalAgendaOQueOFixGravou() throws Exception {
		amb.sobe();
		// Index 16 is a.id_agenda, read before the normal start changes anything.
		int unico = Integer.parseInt(agendas.get("Evento unico")[16]);
		// Polls once a second, at most 40 times, until no agenda is left in ESPERA. If that never
		// happens, the assertions below fail.
		for (int i = 0; i < 40; i++) {
			ResultSet rs = amb.conexao().createStatement().executeQuery("SELECT COUNT(*) FROM Agenda WHERE status = 'ESPERA'");
			rs.next();
			if (rs.getInt(1) == 0) {
				break;
			}
			Thread.sleep(1000);
		}
		ResultSet rs = amb.conexao().createStatement().executeQuery("SELECT status, COUNT(*) FROM Agenda GROUP BY status");
		assertTrue(rs.next());
		// All five agendas the FIX run stored must be AGENDADO.
		assertEquals("AGENDADO 5", rs.getString(1) + " " + rs.getInt(2));
		// The single agenda must have exactly one execution date, at the start time the FIX run
		// stored for it.
		rs = amb.conexao().createStatement().executeQuery("SELECT data FROM Datas_execucoes WHERE id_agenda = " + unico);
		assertTrue(rs.next());
		assertEquals("2027-06-10 10:30:00", rs.getString(1));
		assertFalse(rs.next());
	}
}
