/*
 * Carries a process id and start date, and reports the JVM's current heap use.
 */
package agenda.util;

import java.util.Date;

public class InfoProcessServAGN {

	private int pid;
	private Date dataInicioProcesso;
	private long memoria;

	public Date getDataInicioProcesso() {
		return dataInicioProcesso;
	}

	public void setDataInicioProcesso(Date dataInicioProcesso) {
		this.dataInicioProcesso = dataInicioProcesso;
	}

	public long getMemoria() {
		// Recomputes used heap as total minus free on every call, replacing any value given to
		// setMemoria.
		memoria = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		return memoria;
	}

	public void setMemoria(long memoria) {
		this.memoria = memoria;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}
}
