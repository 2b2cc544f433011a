package agenda.util;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

/**
 * Appender de arquivo do ServAgenda: grava no arquivo informado e troca de arquivo
 * conforme o padrao de data (ex.: "'.'yyyy-MM-dd").
 */
public class CDRViewFileAppender extends DailyRollingFileAppender {

	public CDRViewFileAppender(Layout layout, String nomeArquivo, String padraoData) throws IOException {
		super(layout, nomeArquivo, padraoData);
	}
}
