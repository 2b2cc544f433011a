/*
 * Merges a history file produced by the client into an existing history file by writing a new
 * temporary file and moving it over the old one. The entry method opens one reader on each source
 * and hands the same readers to five write steps in a fixed order. Each step continues reading
 * where the one before it stopped: header, old data (0/6 records), new data, old log (1) records,
 * then new log records. The header step stores the new file's dates in fields, and each data step
 * stores the log line it consumed so a later step can write it. For weekly schedules,
 * ajustaArquivoSaida then regroups the result and sorts it by date.
 */
package agenda.control;

import agenda.beans.dominio.Agenda;
import agenda.beans.outros.ConexCli;
import agenda.beans.outros.ConfigXml;
import agenda.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class JuntaArquivosHistorico {

	/**
	 * Set at the start of juntaArquivosDeHistorico. pingServidor and incluiRelatorioArmazenado
	 * both dereference it, so it must be set before either runs.
	 */
	private ConexCli conexaoCli;
	
	/**
	 * Holds one data group for sorting: a record line plus any 6 lines that follow it. Groups are
	 * ordered by the timestamp in the second field of linha_0.
	 */
	class OrdenaLinhas implements Comparable<OrdenaLinhas>
	{
		public String linha_0;
		public String linha_6;
		
		private Date data_0;
		
		public OrdenaLinhas() {
			super();
		}
		
		/**
		 * Parses field [1] of linha_0 as yyyyMMddHHmmss and returns it in epoch milliseconds. A
		 * null line, a line with no second field (the index error is caught) or an unparseable
		 * date gives 0, so such groups sort first.
		 */
		public long pegaDatas()
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	
				if (linha_0 == null)
				{
					return 0;
				}
				
				String[] ret = linha_0.split(";");
				if (ret.length == 0)
					return 0;
				data_0 = sdf.parse(linha_0.split(";")[1]);
				return data_0.getTime();
			}
			catch (Exception e) {
				Log.escreveInfo("ServAgenda", "Linha erro: " + data_0);
				e.printStackTrace();
			}
			return 0;
		}
		
		/**
		 * Returns field [2] of linha_0, or "" when the line is null or has fewer than three
		 * fields.
		 */
		public String pegaDatasFinal()
		{
			try
			{
				return linha_0.split(";")[2];
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return "";
		}
		
		/**
		 * Re-parses both dates on every comparison. Equal or unparseable dates compare as 0, and
		 * Collections.sort, being stable, then keeps their file order.
		 */
		@Override
		public int compareTo(OrdenaLinhas o) {
			if (pegaDatas() > o.pegaDatas())
				return 1;
			else if (pegaDatas() < o.pegaDatas())
				return -1;
			return 0;
		}
	}
	
	/**
	 * Set only after a merge completes. If a merge fails, it keeps its previous value, which is
	 * null on a new instance.
	 */
	private File arquivoCriado = null;
	/**
	 * Time before which pingServidor skips the ping. It starts at 0, so the first call always
	 * pings.
	 */
	private long lTimeOut = 0;
	private long TIMEOUT_30_SEG = 30 * 1000;
	
	/**
	 * Set by escreveCabecalho from the new file's DataIni/DataFim lines. escreveLinhasNovas stamps
	 * both into every new data record.
	 */
	private String dataIni = "";
	private String dataFim = "";
	
	//Variaveis com os tipos de linhas a serem lidas
	private char TIPO_REGISTRO_0 = '0';
	private char TIPO_REGISTRO_1 = '1';	
	private char TIPO_REGISTRO_6 = '6';
	
	// Junta o arquivo de historico antigo com o arquivo de historico gerado do cliente
	public boolean juntaArquivosDeHistorico(Agenda agenda, File arquivoGeradoServCli, File arquivoHistoricoAntigo, ConexCli conexaocli, boolean primeiraVez ){
	
		conexaoCli = conexaocli;
		
		try {
			Log.escreveInfo("ServAgenda", "Iniciando juncao de arquivo de historico.");
			pingServidor(); //Informa ao gerenciador de execucao que está funcionando.
			
			// Temporary files go in <dirTmp>/historico_tmp. The slash check makes sure the
			// separator appears exactly once whether or not the configured directory ends with
			// "/".
			String dirtmp = ConfigXml.getInstance().getDirTmp();
			if(!dirtmp.endsWith("/")){
				dirtmp += "/";
			}
			dirtmp += "historico_tmp";
			File histTmp = new File(dirtmp);	
			if(!histTmp.exists()){
				histTmp.mkdirs();
			}
			
			// The millisecond timestamp gives each merge its own temporary file name.
			String nomeHistTmp = "/historicotmp_"+System.currentTimeMillis()+".txt";
			histTmp = new File(dirtmp+nomeHistTmp);	
			histTmp.setReadable(true,false);
			histTmp.setWritable(true,false);
			
			FileWriter fw = new FileWriter(histTmp);
			BufferedWriter bfw_HistTmp = new BufferedWriter(fw);
			
			FileReader fr	= new FileReader(arquivoGeradoServCli);
			BufferedReader bfr_ServCli = new BufferedReader(fr);
			
			FileReader fr2 = null;
			BufferedReader bfr_HistAntigo = null;
			// When no old file exists, the reader stays null. Every step that reads the old file
			// checks for null, so only the new file's content is copied.
			if(arquivoHistoricoAntigo.exists()){
				fr2 = new FileReader(arquivoHistoricoAntigo);
				bfr_HistAntigo = new BufferedReader(fr2);
			}

			
				// These steps must run in this order because they share reader positions and
				// fields. Exceptions inside them are only printed, so a partial output still goes
				// on to be moved.
				escreveCabecalho(agenda, bfw_HistTmp, bfr_HistAntigo, bfr_ServCli );
				
				escreveLinhasAntigas(agenda, bfw_HistTmp, bfr_HistAntigo, bfr_ServCli );
				
				escreveLinhasNovas(agenda, bfw_HistTmp, bfr_HistAntigo, bfr_ServCli );
				
				escreveLinhasLogsAntigas(agenda, bfw_HistTmp, bfr_HistAntigo, bfr_ServCli );
				
				escreveLinhasLogsNovas(agenda, bfw_HistTmp, bfr_HistAntigo, bfr_ServCli );
				
				Log.escreveDebug("ServAgenda","Servidor::fnArmazenaRel(" + agenda.getIdAgenda() + "): Juncao de arquivos finalizada");
	
							
			bfr_ServCli.close();
			fr.close();
			
			if(bfr_HistAntigo != null){
				bfr_HistAntigo.close();
				fr2.close();
			}
			
			bfw_HistTmp.close();
			fw.close();

			arquivoHistoricoAntigo.setReadable(true,false);
			arquivoHistoricoAntigo.setWritable(true,false);
			
			//Deleta o arquivo antigo.
			if(arquivoHistoricoAntigo.exists()){
				// The old file has to be removed before the rename can put the temporary file in
				// its place. After a failed delete, it is retried about once a second for up to
				// ten more attempts.
				if(!arquivoHistoricoAntigo.delete()){
					Log.escreveDebug("ServAgenda","Servidor::fnArmazenaRel(): NAO CONSEGUIU APAGAR O ARQUIVO. ");
					int tentativas = 0;
					while(!arquivoHistoricoAntigo.delete() && tentativas < 10){
						try{
							Thread.sleep(1 * 1000);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						tentativas++;
					}
				}else{
					Log.escreveDebug("ServAgenda","Servidor::fnArmazenaRel(): Arquivo antigo apagado ");
				}
			}
			//Move o arquivo do temporario para o definitivo.
			boolean moveu = histTmp.renameTo(new File(arquivoHistoricoAntigo.getAbsolutePath()));
			
			if(moveu){
				Log.escreveInfo("ServAgenda","Arquivo movido para diretorio final. ");
				
			}else{
				Log.escreveInfo("ServAgenda","Servidor::fnArmazenaRel(): NAO CONSEGUIU MOVER O ARQUIVO. ");
				int tentativas = 0;
				// The rename is retried on the same one-second schedule. If the temporary file
				// still exists afterwards, the merge is reported as failed and the old path may
				// now be missing.
				while(!histTmp.renameTo(new File(arquivoHistoricoAntigo.getAbsolutePath())) && tentativas < 10){
					try{
						Thread.sleep(1 * 1000);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					tentativas++;
				}
				
				if(histTmp.exists()){
					return false;
				}
			}
			
			// Only merges whose export setting is VAZIO are registered with the configuration
			// service.
			if(agenda.getExportacao() == Agenda.EXPORTACAO.VAZIO.ordinal()){
				// Captura o caminho do relatorio.
				int pos = arquivoHistoricoAntigo.getPath().lastIndexOf("\\ ");
				String dirDestData = arquivoHistoricoAntigo.getPath().substring(pos+1);
				String dirRelatorio = agenda.getRelatoriosCfg().getNome()+ "@" + dirDestData + "/" + arquivoHistoricoAntigo.getName();
				
				// Registra o relatorio armazenado.
				incluiRelatorioArmazenado( agenda.getRelatoriosCfg().getIdRelatorioCfg(), agenda.getRelatoriosCfg().getTipoRelatorio().getIdTipoRelatorio(), dirRelatorio);
			}
			
			
			// Weekly files are rewritten in place after the move, so the stored file ends up
			// sorted.
			if(agenda.getPeriodicidade() == Agenda.PERIODICIDADE.SEMANA)
			{
				// Chama o metodo para ordenar as linhas de dados / Reordena as linhas de dados...
				ajustaArquivoSaida(arquivoHistoricoAntigo);
			}

			// Guarda o arquivo criado para consulta via getArquivoCriado().
			arquivoCriado = arquivoHistoricoAntigo;

		} catch (Exception e) {
			Log.escreveError("ServAgenda","Erro na classe que junta os arquivos de historico. "+e.getMessage(),e);
			return false;
		} catch (Throwable e) {
			Log.escreveError("ServAgenda","Erro Throwable na classe que junta os arquivos de historico. "+e.getMessage(),e);
			return false;
		}
		return true;
	}
	
	/*
	 * Metodo responsavel por reordenar as linhas no arquivo resultado do Historico.
	 */
	public void ajustaArquivoSaida(File arqSaida)
	{
		ArrayList<String> cabecalhoLinhas = new ArrayList<String>();
		ArrayList<String> datasLinhas = new ArrayList<String>();
		ArrayList<String> cabecalhoLinhas2 = new ArrayList<String>();
		ArrayList<String> periodoLinhas = new ArrayList<String>();
		ArrayList<OrdenaLinhas> linhasDados = new ArrayList<OrdenaLinhas>();
		ArrayList<OrdenaLinhas> linhasInfoSemDados = new ArrayList<OrdenaLinhas>();
		
		boolean primeiraParte = true;
		
		try
		{
			FileReader fr = new FileReader(arqSaida);
			BufferedReader bfr = new BufferedReader(fr);
			OrdenaLinhas olinha = null;
			OrdenaLinhas olinhaSemDados = null;
			String linha = null;
			while ((linha = bfr.readLine()) != null)
			{
				// Each 0 line starts a new group. A 6 line is appended to the current group,
				// joined by the line separator. A 6 line that appears before any 0 line becomes
				// its own group's linha_0.
				if (linha.startsWith("0;") || linha.startsWith("6;"))
				{
					// uma linha 0 (ou uma 6 sem linha 0 antes) abre um grupo; as linhas 6 seguintes ficam nele
					if (linha.startsWith("0;") || olinha == null)
					{
						olinha = new OrdenaLinhas();
						olinha.linha_0 = linha;
						linhasDados.add(olinha);
					}
					else if (linha.startsWith("6;"))
					{
						olinha.linha_6 = (olinha.linha_6 == null) ? linha : olinha.linha_6 + System.getProperty("line.separator") + linha;
					}
					continue;
				}
				// Each log line is wrapped on its own so it can be sorted by the same date field.
				if (linha.startsWith("1;"))
				{
					olinhaSemDados = new OrdenaLinhas();
					olinhaSemDados.linha_0 = linha;
					linhasInfoSemDados.add(olinhaSemDados);
					continue;
				}
				if (linha.startsWith("2;"))
				{
					periodoLinhas.add(linha);
					continue;
				}
				// The original DataIni/DataFim lines are dropped and rebuilt from the sorted data.
				// Lines after the first of them go into the second header part.
				if (linha.startsWith("DataIni=") || linha.startsWith("DataFim="))
				{
					datasLinhas.add(linha);
					primeiraParte = false;
					continue;
				}
				
				if (primeiraParte)
					cabecalhoLinhas.add(linha);
				else
					cabecalhoLinhas2.add(linha);
			}
			fr.close();
			bfr.close();
			
			// Ordena a lista de dados.
			Collections.sort(linhasDados);
			// Both lists are sorted ascending by the date in field [1].
			Collections.sort(linhasInfoSemDados);
			
			// sem linhas de dados nao ha o que reordenar: o arquivo fica como esta
			if (linhasDados.isEmpty())
				return;
			
			// Reopening the file with FileWriter truncates it, which is why all lines were read
			// into memory first.
			FileWriter fw = new FileWriter(arqSaida);
			BufferedWriter bfw = new BufferedWriter(fw);
			
			for (String string : cabecalhoLinhas)
			{
				bfw.write(string + System.getProperty("line.separator"));
			}
			
			//Datas de inicio e fim - Sobreposicao. Constroe nova linha de periodo...
			String dtIni = linhasDados.get(0).linha_0.split(";")[1];
			// Example: groups starting at A and B with A before B give DataIni=A's start and
			// DataFim=B's field [2]. Each period line becomes "2;" + B's start + ";" + B's end +
			// ";".
			String dtFim1 = linhasDados.get(linhasDados.size() - 1).linha_0.split(";")[1];
			String dtFim2 = linhasDados.get(linhasDados.size() - 1).linha_0.split(";")[2];
			
			bfw.write("DataIni=" + dtIni + System.getProperty("line.separator"));
			bfw.write("DataFim=" + dtFim2 + System.getProperty("line.separator"));
			
			for (String string : cabecalhoLinhas2)
			{
				bfw.write(string + System.getProperty("line.separator"));
			}
			
			// Every 2 line is replaced by the same rebuilt period, so the number of 2 lines is
			// kept.
			for (String string : periodoLinhas)
			{
				// So havera um periodo...
				string = "2;" + dtFim1 + ";" + dtFim2 + ";";
				bfw.write(string + System.getProperty("line.separator"));
			}
			
			//Adiciona os dados.
			for (OrdenaLinhas ordenaLinhas : linhasDados)
			{
				// The group's 6 lines follow their own record line, keeping each group together
				// after sorting.
				bfw.write(ordenaLinhas.linha_0 + System.getProperty("line.separator"));
				if (ordenaLinhas.linha_6 != null)
					bfw.write(ordenaLinhas.linha_6 + System.getProperty("line.separator"));
			}
			
			//Adiciona os demais registros de info.
			for (OrdenaLinhas ordenaLinhas : linhasInfoSemDados)
			{
				bfw.write(ordenaLinhas.linha_0 + System.getProperty("line.separator"));
			}
			
			bfw.close();
			fw.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// Escreve o cabeçalho do arquivo de historico
	private void escreveCabecalho(Agenda agenda, BufferedWriter histTmp, BufferedReader histAntigo, BufferedReader arqServCli ){
		try {
			String linha;
			String linhaTeste = "";
			long quantidadeLinhas = 0;

			// Copies header lines from the new file. For each one, it also reads one line from the
			// old file, on the assumption that both headers have the same line layout.
			while( (linha = arqServCli.readLine()) != null ){
				
				pingServidor();
				// The 2 line marks the end of the header. The old file's matching line is read and
				// discarded so that the old reader is left at its data records.
				if(linha.startsWith("2;" )){
					if(histAntigo != null){
						linhaTeste = histAntigo.readLine();
					}
					histTmp.write(linha);
					histTmp.newLine();
					return;
				}

				// Adds the line counts of both files and caps the sum at agenda.getPeriodo(). For
				// example, 5 new + 8 old with a period of 10 writes QtdLinhas=10.
				if(linha.startsWith("QtdLinhas")){
					quantidadeLinhas = Long.parseLong(linha.split("=")[1].trim());
					if(histAntigo != null){
						linha = histAntigo.readLine();
						quantidadeLinhas += Long.parseLong(linha.split("=")[1].trim());
					}
					if(quantidadeLinhas > agenda.getPeriodo()){
						linha = "QtdLinhas="+agenda.getPeriodo();
					}else{
						linha = "QtdLinhas="+quantidadeLinhas;
					}
				}else if(linha.startsWith("DataIni")){
					// dataIni keeps the new file's value, but the line written is the old file's
					// DataIni line whenever an old file exists.
					dataIni = linha.split("=")[1];
					if(histAntigo != null){
						linha = histAntigo.readLine();
					}
				}else{
					if(histAntigo != null){
						linhaTeste = histAntigo.readLine();
					}
				}
				// DataFim is taken from the new file. In the else branch above, the old file's
				// line was only consumed.
				if(linha.startsWith("DataFim")){
					dataFim = linha.split("=")[1];
				}
				histTmp.write(linha);
				histTmp.newLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first 1 line of the old file, consumed by escreveLinhasAntigas and written later by
	 * escreveLinhasLogsAntigas.
	 */
	private String primeiraLinhaLogAntiga = "";
	// Escreve as linhas com conteudo de dados antigas
	private void escreveLinhasAntigas(Agenda agenda, BufferedWriter histTmp, BufferedReader histAntigo, BufferedReader arqServCli ){
		try {
			String linha;
			if(histAntigo == null){
				return;
			}
			// Copies only 0 and 6 records and skips everything else until the first 1 line, which
			// ends this step.
			while( (linha = histAntigo.readLine()) != null ){
				if(linha.startsWith("0;" ) || linha.startsWith("6;" )){
					histTmp.write(linha);
					histTmp.newLine();
				}
				if(linha.startsWith("1;")){
					primeiraLinhaLogAntiga = linha;
					return;
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first 1 line of the new file, passed on to escreveLinhasLogsNovas in the same way.
	 */
	private String primeiraLinhaLogNova = "";
	// Escreve as linhas com conteudo de dados novas
	private void escreveLinhasNovas(Agenda agenda, BufferedWriter histTmp, BufferedReader histAntigo, BufferedReader arqServCli ){
		try {
			String linha;
			boolean primeiraLinha = true;
			
			while( (linha = arqServCli.readLine()) != null ){
				if(primeiraLinha){
					if(linha.startsWith("0;" ) || linha.startsWith("6;" )){
						// The first new data line becomes a 0 record stamped with the new file's
						// period. For example, "0;x" becomes "0;" + dataIni + ";" + dataFim +
						// ";x".
						linha = TIPO_REGISTRO_0+";" + dataIni +";"+dataFim +linha.substring(1);
						System.out.println(" \n\n>>>>>> LINHA ZERO "+linha+"\n");
						histTmp.write(linha);
						histTmp.newLine();
						primeiraLinha = false;
					}
					// Until the first data line is found, lines that are neither data nor log
					// lines are skipped.
					if(!linha.startsWith("1;" ))
						continue;
				}else{
					if(linha.startsWith("0;" ) || linha.startsWith("6;" )){
						// Later data lines are stamped the same way but typed 6, so all new data
						// forms one group under its 0 record.
						linha = TIPO_REGISTRO_6+";" + dataIni +";"+dataFim +linha.substring(1);
						System.out.println(" \n\n >>>>>> LINHA SEIS "+linha+"\n");
						histTmp.write(linha);
						histTmp.newLine();
					}
				}
				
				if(linha.startsWith("1;" )){
					primeiraLinhaLogNova = linha;
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// Escreve as linhas de Log antigas
	private void escreveLinhasLogsAntigas(Agenda agenda, BufferedWriter histTmp, BufferedReader histAntigo, BufferedReader arqServCli ){
		try {
			String linha;
			if(histAntigo == null){
				return;
			}
			// The 1 line consumed by escreveLinhasAntigas is written first, ahead of the remaining
			// old log lines.
			if(primeiraLinhaLogAntiga.length() != 0){
				histTmp.write(primeiraLinhaLogAntiga);
				histTmp.newLine();
			}
			
			while( (linha = histAntigo.readLine()) != null ){
				if(linha.startsWith("1;" )){
					histTmp.write(linha);
					histTmp.newLine();
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Escreve as linhas de Log novas
	private void escreveLinhasLogsNovas(Agenda agenda, BufferedWriter histTmp, BufferedReader histAntigo, BufferedReader arqServCli ){
		try {
			String linha;
			
			// An empty value means escreveLinhasNovas found no log line in the new file.
			if(primeiraLinhaLogNova.length() != 0){
				histTmp.write(primeiraLinhaLogNova);
				histTmp.newLine();
			}
			
			while( (linha = arqServCli.readLine()) != null ){
				if(linha.startsWith("1;" )){
					histTmp.write(linha);
					histTmp.newLine();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	
	
	/*
	 * Envia a fnPing na conexão com o cliente no máximo uma vez a cada TIMEOUT_30_SEG,
	 * informando que a execução continua em andamento.
	 */
	private boolean pingServidor(){
		try {
			// Calls fnPing at most once per 30 seconds, even though escreveCabecalho calls this
			// method for every header line.
			if(System.currentTimeMillis() > lTimeOut){
				lTimeOut = System.currentTimeMillis() + TIMEOUT_30_SEG;
				conexaoCli.getProcCli().fnPing();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	//Registra o relatorio armazenado no ServCfg.
	private boolean incluiRelatorioArmazenado(int idRelatorio, int idTipoRelatorio, String nomeRel )
	{
		try{
			Log.escreveInfo("ServAgenda", "Incluindo Relatorio de historico no ServCfg.");
			// The relation and type ids are narrowed to short, and the last argument is passed as
			// 1.
			conexaoCli.getConfiguracao().fnIncluiRelatorioArmazenado( idRelatorio, (short)idTipoRelatorio, nomeRel, (short)1);
			Log.escreveDebug("ServAgenda", "Relatorio incluido Ok.");
			
		}catch(Exception e){
			e.printStackTrace();
			Log.escreveInfo("ServAgenda", "ERRO ao incluir Relatorio de historico no ServCfg.");
			return false;
		}
		return true;
	}
	
	// Retorna o arquivo criado
	public File getArquivoCriado(){
		return arquivoCriado;
	}
}// class JuntaArquivosHistorico
