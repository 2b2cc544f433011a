/*
 * Reads the sample configuration file with ConfigXmlReader and checks each value it yields. It
 * also checks how the log level text is mapped, and that a missing file throws. The path is
 * relative, so these tests depend on the working directory holding conf/ConfigAgenda.xml.
 */
package agenda.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import agenda.beans.outros.ConfigXml;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Level;
import org.junit.Test;

public class ConfigXmlReaderTest {

	@Test
	public void leTodasAsTagsDaConfiguracaoDeExemplo() {
		ConfigXml c = new ConfigXmlReader("conf/ConfigAgenda.xml").getConfig();
		assertEquals("run/ServCtrl.ior", c.getConexaoRef());
		assertEquals("CDRView Analise", c.getModulo());
		assertEquals("run/saida", c.getDirSaida());
		assertEquals("run/log", c.getDirLog());
		assertEquals("run/lock", c.getDirLock());
		assertEquals("run/tmp", c.getDirTmp());
		assertEquals("run/exportacao/dw", c.getDirExportacaoDW());
		assertEquals("run/exportacao/texto", c.getDirExportacaoTexto());
		assertEquals("run/exportacao/ftp", c.getDirExportacaoFTP());
		assertEquals("run/exportacao/bd", c.getDirExportacaoBD());
		assertEquals("_Serv_Agenda_", c.getLoginCli());
		assertFalse(c.isCompatibilizarVersao());
		assertEquals(0, c.getReprocessarUltimasHoras());
		assertFalse(c.isDataUltimaExecucao());
		assertEquals("127.0.0.1", c.getIp());
		assertEquals("127.0.0.1", c.getHostName());
		assertEquals(1099, c.getPortaRMI());
		assertEquals(1100, c.getRmi1());
		assertEquals(1101, c.getRmi2());
		assertEquals(Level.DEBUG, c.getLogger());
		assertEquals(2, c.getMaximoHistoricosExecutando());
		assertEquals(2, c.getMaximoAgendasExecutando());
		assertEquals("root", c.getBancoUsuario());
		// With no password in the file, getBancoSenha returns null.
		assertEquals(null, c.getBancoSenha());
		assertEquals("jdbc:mysql://127.0.0.1:3307/servagenda", c.getBancoUrl());
		assertEquals(5, c.getTempoSleepBuscaBD());
	}

	@Test
	public void mapeiaONivelDoLogSemDiferencaDeMaiusculasEUsaInfoParaOResto() throws Exception {
		// Each pair holds the text written to the file and the level expected back. Case is
		// ignored, and an unmapped name such as "trace" gives INFO.
		String[][] casos = { { "WARN", "WARN" }, { "error", "ERROR" }, { "Fatal", "FATAL" }, { "info", "INFO" }, { "trace", "INFO" } };
		String xml = new String(Files.readAllBytes(Paths.get("conf/ConfigAgenda.xml")));
		for (String[] caso : casos) {
			File f = File.createTempFile("ConfigAgenda", ".xml");
			// Only an exact "<Log>debug</Log>" fragment is replaced. Without it, every case would
			// read the sample's DEBUG level.
			Files.write(f.toPath(), xml.replace("<Log>debug</Log>", "<Log>" + caso[0] + "</Log>").getBytes());
			assertEquals(caso[0], Level.toLevel(caso[1]), new ConfigXmlReader(f.getPath()).getConfig().getLogger());
		}
	}

	@Test(expected = RuntimeException.class)
	public void arquivoDeConfiguracaoAusenteEErro() {
		// The constructor itself fails when the file is absent, before getConfig is ever called.
		new ConfigXmlReader("conf/NaoExiste.xml");
	}
}
