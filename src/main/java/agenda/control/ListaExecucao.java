package agenda.control;

import org.quartz.JobExecutionContext;

/**
 * Item de execução passado aos threads.
 * Contém o job em execução, se já processou e se está travado.
 */

public class ListaExecucao
{
	JobExecutionContext job = null;//Contexto de execucao do Job.
	private boolean processou = false; //Usado para parametrizar que a execucao terminou. Para nao ficar reexecutando...
	private boolean lock = false; //Usado para tirar da lista de reprocessamento. Nao montar nova thread com uma que ja esta parada;
	
	public ListaExecucao(JobExecutionContext j, boolean processou) {
		this.job = j;
		this.processou = processou;
	}
	
	public JobExecutionContext getJob() {
		return job;
	}
	
	public void setJob(JobExecutionContext job) {
		this.job = job;
	}
	
	public boolean isProcessou() {
		return processou;
	}
	
	public void setProcessou(boolean processou) {
		this.processou = processou;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
	

}//classe ListaExecucao
