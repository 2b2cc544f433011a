/*
 * Starts the server once and checks, in a fixed order, that it starts up, that removing its lock
 * stops it, and that launching it without arguments ends with an error message.
 * MethodSorters.NAME_ASCENDING runs the tests as a_, b_, c_. b_ stops the server started in sobe,
 * so a_ must run before it.
 */
package agenda.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agenda.Ambiente;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServAgendaTest {

	private static Ambiente amb;

	@BeforeClass
	public static void sobe() throws Exception {
		amb = new Ambiente("inicio");
		amb.sobe();
	}

	@AfterClass
	public static void encerra() {
		amb.encerra();
	}

	@Test
	public void a_sobeCriaLockERegistraAsFachadas() throws Exception {
		assertTrue(amb.log().contains("Entrando no loop de execução principal"));
		assertTrue(new File(amb.dir, "lock/ServidorAgenda.lock").exists());
		List<String> nomes = Arrays.asList(amb.registry().list());
		// The facades are registered under their name followed by the configured IP.
		assertTrue(nomes.contains("ManutencaoAgenda127.0.0.1"));
		assertTrue(nomes.contains("ManutencaoRelatorio127.0.0.1"));
		assertTrue(amb.agenda().ping());
	}

	@Test
	public void b_removerOLockEncerraOProcesso() throws Exception {
		// Deleting the lock file must make the server end within 200 s and log its shutdown.
		assertTrue(new File(amb.dir, "lock/ServidorAgenda.lock").delete());
		assertTrue(amb.servidor.waitFor(200, TimeUnit.SECONDS));
		assertTrue(amb.log().contains("Finalizando servidor"));
	}

	@Test
	public void c_semArgumentoTerminaComAMensagemDoServidor() throws Exception {
		Process p = amb.processo("semargumento.out", Ambiente.java(), Ambiente.FLAGS, "-cp", Ambiente.classpath(), "agenda.main.ServAgenda");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// A launch without arguments exits with code 0, reports the error, and never enters the
		// main loop.
		assertEquals(0, p.exitValue());
		String saida = new String(Files.readAllBytes(new File(amb.dir, "semargumento.out").toPath()));
		assertTrue(saida, saida.contains("Erro inicializando servidor: Parametros a ser passado"));
		assertFalse(saida.contains("Entrando no loop"));
	}
}
