package agenda.util;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Same interface as Log, except the four-argument criarLog clears the logger's appenders first and
 * keeps the new one in append.
 */
public class LogThread {
	
	public static String LoggerConsole = "console";
	public static final String LoggerAgenda = "ServAgenda";
	
	public static final String nomeArquivoLog = "ServAgenda";
	public static Level defaultLevel = Level.DEBUG;
	public static boolean defaultMostraExtraInf = true;
	
	private LogThread() {
		
	}

	static {
		try {
			Logger logConsole = Logger.getLogger(LogThread.LoggerConsole);
			// EnhancedPatternLayout accepts the same pattern as the PatternLayout used in Log.
			EnhancedPatternLayout lay = new EnhancedPatternLayout();
			
			lay.setConversionPattern("%5p [%t] (%F:%L) - %m%n");
			ConsoleAppender console = new ConsoleAppender();
			
			console.setLayout(lay);
			console.setName("ServAgenda-Console");
			console.setTarget("System.out");
			console.setThreshold(Level.INFO);
			console.activateOptions();
			
			logConsole.setLevel(Level.INFO);
			logConsole.addAppender(console);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable te) {
			te.printStackTrace();
		}
	}
	
	/**
	 * Crie um Log.
	 * <p/>
	 * @param idLogger
	 * Identificador único para este Log.
	 * <p/>
	 * @param nomeArquivoLog
	 * Nome do arquivo a ser criado.
	 * <p/>
	 * @return
	 * Retorna um Logger com as configurações default.
	 */
	public static Logger criarLog(String idLogger, String nomeArquivoLog) {
		return criarLog(idLogger, nomeArquivoLog, defaultLevel, defaultMostraExtraInf);
	}
	
	/**
	 * Crie um Log.
	 * <p/>
	 * @param idLogger
	 * Identificador único para este Log.
	 * @param nomeArquivoLog
	 * Nome do arquivo a ser criado.
	 * <p/>
	 * @param levelThreshold
	 * Nível de "Threshold" do Log.
	 * @return
	 * Retorna um Logger.
	 */
	public static Logger criarLog(String idLogger, String nomeArquivoLog, Level levelThreshold) {
		return criarLog(idLogger, nomeArquivoLog, levelThreshold, defaultMostraExtraInf);
	}
	
	/**
	 * Crie um Log.
	 * <p/>
	 * @param idLogger
	 * Identificador único para este Log.
	 * <p/>
	 * @param nomeArquivoLog
	 * Nome do arquivo a ser criado.
	 * <p/>
	 * @param mostraExtraInf
	 * Novo valor de defaultMostraExtraInf.
	 * <p/>
	 * @return
	 * Retorna um Logger.
	 */
	public static Logger criarLog(String idLogger, String nomeArquivoLog, boolean mostraExtraInf) {
		return criarLog(idLogger, nomeArquivoLog, defaultLevel, mostraExtraInf);
	}
	
	
	/**
	 * Shared by all callers and replaced on each successful four-argument criarLog, so it holds
	 * only the most recently created file appender, whatever its id.
	 */
	public static Appender append;
	
	/**
	 * Crie um Log, removendo os appenders anteriores do Logger.
	 * <p/>
	 * @param idLogger
	 * Identificador único para este Log.
	 * <p/>
	 * @param nomeArquivoLog
	 * Nome do arquivo a ser criado.
	 * <p/>
	 * @param levelThreshold
	 * Nível de "Threshold" do Log.
	 * <p/>
	 * @param mostraExtraInf
	 * Novo valor de defaultMostraExtraInf.
	 * <p/>
	 * @return
	 * Retorna um Logger, ou null se o arquivo não puder ser aberto.
	 */
	public static Logger criarLog(String idLogger, String nomeArquivoLog, Level levelThreshold, boolean mostraExtraInf) {
		try {
			defaultMostraExtraInf = mostraExtraInf;
			Logger log = Logger.getLogger(idLogger);
			
			// In log4j 1.x this also closes the removed appenders, so calling again for an id
			// switches files rather than duplicating output.
			log.removeAllAppenders();
			
			EnhancedPatternLayout lay = new EnhancedPatternLayout();
			
			lay.setConversionPattern("%d{(HH:mm:ss) dd MMM } %5p [%t] %c - %m%n");
			
			// Cast needed because the field is declared as Appender.
			append = new CDRViewFileAppender(lay, nomeArquivoLog, "'.'yyyy-MM-dd");
			
			((CDRViewFileAppender)append).setName(nomeArquivoLog);
			((CDRViewFileAppender)append).setThreshold(levelThreshold);
			
			log.setLevel(levelThreshold);
			log.addAppender(append);
			
			Logger logQuartz = Logger.getLogger("org.quartz.core.QuartzSchedulerThread");
			
			// Same level as the new file logger, so the Quartz scheduler thread follows the latest
			// call.
			logQuartz.setLevel(levelThreshold);

			return log;

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only on IOException; the logger keeps no appenders then, since they were removed
		// above, and append still holds the previous one.
		return null;
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 */
	public static void escreveDebug(String idLogger, String text) {
		Logger logger = Logger.getLogger(idLogger);
		logger.debug(text);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 * @param e
	 * Exception a ser exibida no Log.
	 */
	public static void escreveDebug(String idLogger, String text, Throwable e) {
		Logger logger = Logger.getLogger(idLogger);
		logger.debug(text, e);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 */
	public static void escreveInfo(String idLogger, String text) {
		Logger logger = Logger.getLogger(idLogger);
		logger.info(text);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 * @param e
	 * Exception a ser exibida no Log.
	 */
	public static void escreveInfo(String idLogger, String text, Throwable e) {
		Logger logger = Logger.getLogger(idLogger);
		logger.info(text, e);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 */
	public static void escreveWarn(String idLogger, String text) {
		Logger logger = Logger.getLogger(idLogger);
		logger.warn(text);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 * @param e
	 * Exception a ser exibida no Log.
	 */
	public static void escreveWarn(String idLogger, String text, Throwable e) {
		Logger logger = Logger.getLogger(idLogger);
		logger.warn(text, e);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 */
	public static void escreveError(String idLogger, String text) {
		Logger logger = Logger.getLogger(idLogger);
		logger.error(text);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 * @param e
	 * Exception a ser exibida no Log.
	 */
	public static void escreveError(String idLogger, String text, Throwable e) {
		Logger logger = Logger.getLogger(idLogger);
		logger.error(text, e);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 */
	public static void escreveFatal(String idLogger, String text) {
		Logger logger = Logger.getLogger(idLogger);
		logger.fatal(text);
	}
	
	/**
	 * Método para escrever o Log.
	 * @param idLogger
	 * Identificador do Logger a ser utilizado.
	 * @param text
	 * Texto a ser exibido no Log.
	 * @param e
	 * Exception a ser exibida no Log.
	 */
	public static void escreveFatal(String idLogger, String text, Throwable e) {
		Logger logger = Logger.getLogger(idLogger);
		logger.fatal(text, e);
	}
}
