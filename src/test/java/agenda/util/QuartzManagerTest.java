/*
 * Checks the cron expressions that QuartzManager.criaScheduler builds for agendas and history
 * agendas of each periodicity. agenda builds an in-memory Agenda that starts next year on March 2
 * at 10:25. crons builds a scheduler for it, reads the triggers of job "rel_<id>", and returns
 * their expressions with spaces collapsed, in sorted order. Each id comes from a static counter,
 * so every agenda has its own job key. limpa clears the current scheduler after each test, and
 * between cases within a test.
 */
package agenda.util;

import static org.junit.Assert.assertEquals;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.PERIODICIDADE;
import agenda.beans.dominio.Agenda.STATUS_INFINITO;
import agenda.beans.dominio.RelatoriosCfg;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

/** As expressoes cron que o QuartzManager monta para cada periodicidade de agenda e de historico. */
public class QuartzManagerTest {

	private static int id = 1;
	private Scheduler sched;

	@After
	public void limpa() throws Exception {
		sched.clear();
	}

	/** 2 de marco do ano que vem, 10:25 (segunda-feira ou nao, tanto faz para o cron). */
	private static Timestamp data(int hora, int minuto) {
		// Month index 2 is March, in the year after the current one, so the dates are always in
		// the future.
		GregorianCalendar gc = new GregorianCalendar(new GregorianCalendar().get(GregorianCalendar.YEAR) + 1, 2, 2, hora, minuto, 0);
		return new Timestamp(gc.getTimeInMillis());
	}

	private static Agenda agenda(PERIODICIDADE p, int infinito, boolean historico) {
		Agenda ag = new Agenda();
		ag.setIdAgenda(id++);
		ag.setNome("cron");
		ag.setPeriodicidade(p);
		ag.setInfinito((short) infinito);
		ag.setEh_historico(historico);
		ag.setInicio(data(10, 25));
		// 365 × 86,400,000 ms is 31,536,000,000, which is too large for an int. The L suffix keeps
		// the product a long.
		ag.setTermino(new Timestamp(data(23, 0).getTime() + 365 * 86400000L));
		ag.setHoraInicio(data(10, 25));
		RelatoriosCfg rel = new RelatoriosCfg();
		rel.setNome("rel");
		ag.setRelatoriosCfg(rel);
		return ag;
	}

	private List<String> crons(Agenda ag) throws Exception {
		sched = QuartzManager.criaScheduler(ag);
		List<String> l = new ArrayList<String>();
		for (Trigger t : sched.getTriggersOfJob(JobKey.jobKey("rel_" + ag.getIdAgenda()))) {
			// Collapsing runs of whitespace and trimming makes the comparison ignore spacing
			// differences.
			l.add(((CronTrigger) t).getCronExpression().trim().replaceAll("\\s+", " "));
		}
		// Sorting in natural order gives a fixed order to compare, whatever order the triggers
		// come back in.
		l.sort(null);
		return l;
	}

	@Test
	public void agendaUmaVezNoAnoOuTodosOsAnos() throws Exception {
		int ano = data(0, 0).toLocalDateTime().getYear();
		assertEquals(List.of("0 25 10 2 3 ? " + ano), crons(agenda(PERIODICIDADE.UMA_VEZ, 0, false)));
		limpa();
		// With AGENDA_TODOS_ANOS the year field becomes "*" instead of the fixed year.
		assertEquals(List.of("0 25 10 2 3 ? *"), crons(agenda(PERIODICIDADE.UMA_VEZ, STATUS_INFINITO.AGENDA_TODOS_ANOS.ordinal(), false)));
	}

	@Test
	public void agendaSemanalUmTriggerPorDiaEOcorrencia() throws Exception {
		int ano = data(0, 0).toLocalDateTime().getYear();
		Agenda ag = agenda(PERIODICIDADE.SEMANA, 0, false);
		ag.setDiasDaSemana("SEG,SEX");
		ag.setSemanasDeOcorrencia("SEGUNDA,ULTIMA");
		// Two days times two occurrences gives four triggers. SEG maps to day 2 and SEX to day 6,
		// SEGUNDA to "#2" and ULTIMA to "L", in the agenda's month and year.
		assertEquals(List.of("0 25 10 ? 3 2#2 " + ano, "0 25 10 ? 3 2L " + ano, "0 25 10 ? 3 6#2 " + ano, "0 25 10 ? 3 6L " + ano), crons(ag));
		limpa();
		ag = agenda(PERIODICIDADE.SEMANA, STATUS_INFINITO.AGENDA_TODOS_MES_ANO.ordinal(), false);
		ag.setDiasDaSemana("DOM");
		ag.setSemanasDeOcorrencia("PRIMEIRA");
		// With AGENDA_TODOS_MES_ANO both the month and the year become "*".
		assertEquals(List.of("0 25 10 ? * 1#1 *"), crons(ag));
	}

	@Test
	public void agendaMensalNosDiasDoMes() throws Exception {
		int ano = data(0, 0).toLocalDateTime().getYear();
		Agenda ag = agenda(PERIODICIDADE.MES, 0, false);
		ag.setDiasDoMes("1,15,28");
		assertEquals(List.of("0 25 10 1,15,28 3 ? " + ano), crons(ag));
		limpa();
		ag = agenda(PERIODICIDADE.MES, STATUS_INFINITO.AGENDA_TODOS_MESES.ordinal(), false);
		ag.setDiasDoMes("5");
		// With AGENDA_TODOS_MESES only the month becomes "*"; the year stays fixed.
		assertEquals(List.of("0 25 10 5 * ? " + ano), crons(ag));
	}

	@Test
	public void historicosPorPeriodicidade() throws Exception {
		assertEquals(List.of("0 0/15 * * * ?"), crons(agenda(PERIODICIDADE.MINUTO_15, 0, true)));
		limpa();
		assertEquals(List.of("0 0/30 * * * ?"), crons(agenda(PERIODICIDADE.MINUTO_30, 0, true)));
		limpa();
		assertEquals(List.of("0 0 0/1 * * ?"), crons(agenda(PERIODICIDADE.HORA, 0, true)));
		limpa();
		Agenda dia = agenda(PERIODICIDADE.DIA, 0, true);
		dia.setLatencia(600);
		// A latency of 600 s is 10 minutes, so a 10:25 start fires at 10:35.
		assertEquals("a latencia empurra a hora do disparo", List.of("0 35 10 * * ?"), crons(dia));
		limpa();
		Agenda semana = agenda(PERIODICIDADE.SEMANA, 0, true);
		semana.setDiasDaSemana("QUA");
		semana.setSemanasDeOcorrencia("TERCEIRA");
		// History agendas get "*" in the month and no year field. Here QUA maps to 4 and TERCEIRA
		// to "#3".
		assertEquals(List.of("0 25 10 ? * 4#3 *"), crons(semana));
		limpa();
		Agenda mes = agenda(PERIODICIDADE.MES, 0, true);
		mes.setDiasDoMes("10,20");
		assertEquals(List.of("0 25 10 10,20 * ?"), crons(mes));
	}
}
