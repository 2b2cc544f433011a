/*
 * Plain serializable holder for one period date of an Agenda, together with an executed flag and a
 * reprocess-last-period flag. It carries no persistence annotations of its own. The
 * single-argument constructor sets only the date, leaving the id at 0, the agenda null and both
 * flags false.
 */
package agenda.beans.dominio;

import java.io.Serializable;
import java.util.Date;

/**
 * Periodo (data) de uma agenda ja executado, da tabela Periodos_executados.
 */
public class PeriodosExecutados implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private Date data;
	/**
	 * A back-reference to the owning Agenda; nothing here keeps it consistent with that agenda's
	 * periodosExecutados set.
	 */
	private Agenda agenda;
	private boolean executado;
	private boolean reprocessarUltimoPeriodo;

	public PeriodosExecutados() {
	}

	public PeriodosExecutados(Date data) {
		this.data = data;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public Agenda getAgenda() {
		return agenda;
	}

	public void setAgenda(Agenda agenda) {
		this.agenda = agenda;
	}

	public void setExecutado(boolean executado) {
		this.executado = executado;
	}

	public boolean isReprocessarUltimoPeriodo() {
		return reprocessarUltimoPeriodo;
	}

	public void setReprocessarUltimoPeriodo(boolean reprocessarUltimoPeriodo) {
		this.reprocessarUltimoPeriodo = reprocessarUltimoPeriodo;
	}
}
