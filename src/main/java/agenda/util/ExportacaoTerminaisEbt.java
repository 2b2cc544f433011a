package agenda.util;

import java.io.Serializable;
import java.sql.Timestamp;

public class ExportacaoTerminaisEbt implements Serializable{
	
	/////////////////////////////////////////////////////////
	// Classe responsável por lidar com o nome do arquivo  //
	// de exportacao de terminais Ebt.					   //
	/////////////////////////////////////////////////////////
	
	private static final long serialVersionUID = 1L;

	// ID da data de execução
	private Integer idDataExecucao;
	
	// Data de execução
	private Timestamp dataExecucao;
	
	// Nome para arquivo de exportação de terminais Ebt
	private String nomeArquivoExportacao;
	
	/**
	 * Construtor da classe
	 * @param idData
	 * @param dataExec
	 * @param idAgenda
	 */
	public ExportacaoTerminaisEbt(Integer idData, Timestamp dataExec, Integer idAgenda){
		this.idDataExecucao = idData;
		this.dataExecucao = dataExec;
		this.nomeArquivoExportacao = idAgenda + "_" + this.idDataExecucao + "_" + getDataFormatada();
		Log.escreveInfo("ServAgenda", " Vai escrever o nome para exportacao EBT: " + this.nomeArquivoExportacao);
	}
	
	/**
	 * @return  idDataExecucao 
	 */
	public Integer getIdDataExecucao() {
		return this.idDataExecucao;
	}

	/**
	 * @param  idDataExecucao  the idDataExecucao to set
	 */
	public void setIdDataExecucao(Integer idDataExecucao) {
		this.idDataExecucao = idDataExecucao;
	}
	
	/**
	 * @return  dataExecucao 
	 */
	public Timestamp getDataExecucao() {
		return this.dataExecucao;
	}

	/**
	 * @param  dataExecucao  the dataExecucao to set
	 */
	public void setDataExecucao(Timestamp dataExecucao) {
		this.dataExecucao = dataExecucao;
	}

	/**
	 * @return  nomeArquivoExportacao 
	 */
	public String getNomeArquivoExportacao() {
		return this.nomeArquivoExportacao;
	}

	/**
	 * @param  nomeArquivoExportacao  the nomeArquivoExportacao to set
	 */
	public void setNomeArquivoExportacao(String nomeArquivoExportacao) {
		this.nomeArquivoExportacao = nomeArquivoExportacao;
	}
	
	
	
	// Parte da data de execução antes do horário, com '_' no lugar de '-'
	public String getDataFormatada(){
		String data = this.dataExecucao.toString();
		data = data.substring(0, data.indexOf(' '));
		data = data.replace('-', '_');
		return data;
	}
	
}
