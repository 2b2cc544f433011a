/*
 * Builds a separate runtime for one test class. The constructor recreates a database named after
 * the test, loads the schema script, and writes a copy of the configuration with fresh ports into
 * a temporary folder. The expected call order is configura as needed, then servCli, then sobe, and
 * only then agenda() and relatorio(), which look up the remote facades in the registry that sobe
 * started. Every child process is recorded in processos, and encerra kills them all.
 */
package agenda;

import agenda.facade.IManutencaoAgenda;
import agenda.facade.IManutencaoRelatorio;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Sobe para um teste o que o ServAgenda precisa, como bin/servagenda.sh: um banco novo no MariaDB
 * (127.0.0.1, porta 3307 ou -Dbanco.porta), um ConfigAgenda.xml numa pasta temporaria com portas
 * livres, o rmiregistry do JDK com as classes do projeto, o ServCli substituto e o ServAgenda.
 */
public class Ambiente {

	/**
	 * Passed to every child JVM started by servCli and sobe.
	 */
	public static final String FLAGS = "-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true";
	/**
	 * Can be overridden with -Dbanco.porta; 3307 is also the port text that the constructor
	 * replaces in the configuration.
	 */
	public static final String PORTA_BANCO = System.getProperty("banco.porta", "3307");

	public final File dir;
	public final String banco;
	public final int portaRmi;
	/**
	 * Every process started through processo lands here, which is what encerra walks over.
	 */
	private final List<Process> processos = new ArrayList<Process>();
	public Process servidor;
	private Process registro;

	public Ambiente(String nome) throws Exception {
		// For example, "Execucao" becomes "teste_execucao". The database is dropped first, so rows
		// from an earlier run never leak into a new test.
		this.banco = "teste_" + nome.toLowerCase();
		this.dir = Files.createTempDirectory("servagenda").toFile();
		this.portaRmi = portaLivre();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + PORTA_BANCO + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + banco);
			st.execute("CREATE DATABASE " + banco);
			st.execute("USE " + banco);
			// Splits the script on ";" and runs each piece. A piece that is blank once "--"
			// comments are stripped is skipped.
			for (String sql : new String(Files.readAllBytes(Paths.get("src/main/resources/agenda.sql"))).split(";")) {
				if (sql.replaceAll("--.*", "").trim().length() > 0) {
					st.execute(sql);
				}
			}
			st.execute("INSERT INTO host (nome, ip) VALUES ('teste', '127.0.0.1')");
		}
		// Each replace matches the literal text of the template, so if the template changes, the
		// matching replacement silently does nothing.
		String conf = new String(Files.readAllBytes(Paths.get("conf/ConfigAgenda.xml")))
				.replace("run/", dir.getPath() + "/")
				.replace("<PortaRMI>1099<", "<PortaRMI>" + portaRmi + "<")
				.replace("<PortaRMI_1>1100<", "<PortaRMI_1>" + portaLivre() + "<")
				.replace("<PortaRMI_2>1101<", "<PortaRMI_2>" + portaLivre() + "<")
				.replace("3307/servagenda", PORTA_BANCO + "/" + banco);
		Files.write(Paths.get(dir.getPath(), "ConfigAgenda.xml"), conf.getBytes());
		new File(dir, "lock").mkdirs();
	}

	/** Troca um trecho do ConfigAgenda.xml (antes de sobe). */
	public void configura(String de, String para) throws Exception {
		File f = new File(dir, "ConfigAgenda.xml");
		// A plain literal replacement that does nothing when the text is absent. The server reads
		// the file only when it starts, so call this before sobe.
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace(de, para).getBytes());
	}

	private static int portaLivre() throws Exception {
		// Port 0 lets the operating system pick a free port, which is read and then released when
		// the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static String classpath() throws Exception {
		// The build has to create target/classpath.txt first. The ":" separator assumes a
		// Unix-style classpath.
		return "target/classes:target/test-classes:" + new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim();
	}

	public static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	public Process processo(String saida, String... comando) throws Exception {
		// stderr is merged into stdout, and both go to the named file inside dir.
		Process p = new ProcessBuilder(comando).redirectErrorStream(true)
				.redirectOutput(new File(dir, saida)).start();
		processos.add(p);
		return p;
	}

	/** Grava os dados do ServCli substituto e o sobe, esperando o IOR no arquivo do ConexaoRef. */
	public void servCli(String... linhas) throws Exception {
		File dados = new File(dir, "ServCli.txt");
		Files.write(dados.toPath(), String.join("\n", linhas).getBytes());
		File ior = new File(dir, "ServCtrl.ior");
		processo("ServCli.out", java(), FLAGS, "-cp", classpath(), "ServCliSubstituto", ior.getPath(), dados.getPath());
		// Polls every 500 ms for up to 30 s until the IOR file is non-empty, and returns without
		// an error if that time runs out.
		for (int i = 0; i < 60 && ior.length() == 0; i++) {
			Thread.sleep(500);
		}
	}

	/** Sobe o rmiregistry e o ServAgenda (com argumentos extras, ex.: "true", cfgusrdir) e espera o loop principal. */
	public Process sobe(String... extras) throws Exception {
		// The registry is started only once; later calls to sobe reuse it and only start a new
		// server.
		if (registro == null) {
			registro = processo("rmiregistry.out", System.getProperty("java.home") + "/bin/rmiregistry", "-J-cp", "-J" + classpath(), "" + portaRmi);
			Thread.sleep(1500);
		}
		List<String> cmd = new ArrayList<String>();
		for (String s : new String[] { java(), FLAGS, "-Djava.rmi.server.ignoreStubClasses=true", "-cp", classpath(),
				"agenda.main.ServAgenda", dir.getPath() + "/" }) {
			cmd.add(s);
		}
		for (String s : extras) {
			cmd.add(s);
		}
		servidor = processo("ServAgenda.out", cmd.toArray(new String[0]));
		// Waits up to 30 s for the main-loop log line, but only when no extra arguments were
		// given. With extras it returns at once.
		for (int i = 0; i < 60 && extras.length == 0 && !log().contains("Entrando no loop"); i++) {
			Thread.sleep(500);
		}
		return servidor;
	}

	public String log() throws Exception {
		File f = new File(dir, "log/ServAgenda");
		// Returns an empty string until the server has created its log file.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	public Registry registry() throws Exception {
		return LocateRegistry.getRegistry("127.0.0.1", portaRmi);
	}

	public IManutencaoAgenda agenda() throws Exception {
		return (IManutencaoAgenda) registry().lookup("ManutencaoAgenda127.0.0.1");
	}

	public IManutencaoRelatorio relatorio() throws Exception {
		return (IManutencaoRelatorio) registry().lookup("ManutencaoRelatorio127.0.0.1");
	}

	public Connection conexao() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + PORTA_BANCO + "/" + banco, "root", "");
	}

	/**
	 * Kills the registry, the replacement ServCli and the server. The temporary folder and the
	 * database are left in place.
	 */
	public void encerra() {
		for (Process p : processos) {
			p.destroyForcibly();
		}
	}
}
