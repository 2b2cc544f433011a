/*
 * JPA entity for one schedule or historico row. The persisted columns describe when and how a
 * report runs, and the @Transient fields hold working state for a run that is never written back.
 * Status and periodicity go in and out as enum names, either through JPA or through the String
 * constructor and setStatus(String). The numeric fields infinito, exportacao and privacidade are
 * filled by callers with enum ordinals. getPeriodicidadeEmSegundos turns the periodicity into a
 * fixed length that getLatenciaCorrigida builds on, and equality and hashing depend only on
 * idAgenda, which the database assigns on insert.
 */
package agenda.beans.dominio;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Agenda (ou historico) de um relatorio, da tabela Agenda. Status e periodicidade sao gravados
 * pelo nome; os demais enums pela posicao (ordinal), que tambem entra nas expressoes cron e nos
 * nomes de arquivo: a ordem das constantes nao deve mudar.
 */
@Entity
@Table(name = "agenda")

public class Agenda implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by constant name (EnumType.STRING), so renaming a constant leaves existing rows
	 * unreadable, while reordering the constants is harmless here.
	 */
	public enum STATUS { ESPERA, AGENDADO, ANDAMENTO, PROCESSADO, CANCELADO, INTERROMPIDO, STANDBY }

	/**
	 * Also stored by name. UMA_VEZ has no period length, so getPeriodicidadeEmSegundos gives 0 for
	 * it.
	 */
	public enum PERIODICIDADE { MINUTO_15, MINUTO_30, HORA, DIA, SEMANA, MES, UMA_VEZ }

	/** Agenda comum e historico com termino: HISTORICO_NORMAL (0). */
	public enum STATUS_INFINITO { HISTORICO_NORMAL, HISTORICO_INFINITO, AGENDA_TODOS_ANOS, AGENDA_TODOS_MESES, AGENDA_TODOS_MES_ANO }

	/** Semana do mes; ordinal + 1 e o "#n" do cron. */
	public enum OCORRENCIA { PRIMEIRA, SEGUNDA, TERCEIRA, QUARTA, ULTIMA }

	/** Dia da semana; ordinal + 1 e o dia da semana do cron (1 = domingo). */
	public enum SEMANA { DOM, SEG, TER, QUA, QUI, SEX, SAB }

	/** Tipo de exportacao do ServCli + 1 (VAZIO = sem exportacao). */
	public enum EXPORTACAO { VAZIO, HTML, TXT, CSV, CSV_TXT, HTML_CSV, HTML_CSV_TXT, HTML_TXT, FTP, BD }

	/**
	 * The privacidade column holds this enum's ordinal as an int, so PUBLICO is 0 and PRIVADO is
	 * 1.
	 */
	public enum PRIVACIDADE { PUBLICO, PRIVADO }

	/**
	 * Filled by the database identity column on insert and null before that. equals and hashCode
	 * use only this value.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id_agenda")
	private Integer idAgenda;

	/**
	 * Inverse side of the one-to-one: the link is owned by the agenda field of RelatoriosCfg, so
	 * setting only this side does not store the association. EAGER loads the configuration
	 * together with every Agenda.
	 */
	@OneToOne(mappedBy = "agenda", fetch = FetchType.EAGER)
	private RelatoriosCfg relatoriosCfg;

	@Column(name = "nome")
	private String nome;

	@Enumerated(EnumType.STRING)
	@Column(name = "periodicidade")
	private PERIODICIDADE periodicidade;

	@Enumerated(EnumType.STRING)
	@Column(name = "status")
	private STATUS status;

	@Column(name = "progresso")
	private float progresso;

	/**
	 * Holds a STATUS_INFINITO ordinal; the tests set it, for example, to
	 * AGENDA_TODOS_MES_ANO.ordinal(), which is 4.
	 */
	@Column(name = "infinito")
	private short infinito;

	@Column(name = "inicio")
	private Timestamp inicio;

	@Column(name = "termino")
	private Timestamp termino;

	/**
	 * getLatenciaCorrigida compares this value with the period length in seconds, so it is read in
	 * seconds.
	 */
	@Column(name = "latencia")
	private int latencia;

	@Column(name = "periodo")
	private int periodo;

	@Column(name = "horaInicio")
	private Timestamp horaInicio;

	@Column(name = "horaTermino")
	private Timestamp horaTermino;

	/**
	 * Comma-separated SEMANA constant names; the tests store "SEG".
	 */
	@Column(name = "dias_da_semana")
	private String diasDaSemana;

	@Column(name = "dias_do_mes")
	private String diasDoMes;

	/**
	 * Comma-separated OCORRENCIA constant names, for example "PRIMEIRA,ULTIMA".
	 */
	@Column(name = "semanas_de_ocorrencia")
	private String semanasDeOcorrencia;

	@Column(name = "eh_historico")
	private boolean eh_historico;

	@Column(name = "executado_em")
	private Timestamp executadoEm;

	@Column(name = "ultima_exec")
	private Timestamp ultimaExec;

	/**
	 * Any value above zero turns the feature on (see isReprocessarUltimasHoras); zero or a
	 * negative value turns it off.
	 */
	@Column(name = "reprocessarUltimasHoras")
	private int reprocessarUltimasHoras;

	/**
	 * EXPORTACAO ordinal, where 0 (VAZIO) means no export; TXT is 2 and FTP is 8.
	 */
	@Column(name = "exportacao")
	private short exportacao;

	@Column(name = "usuario")
	private String usuario;

	@Column(name = "privacidade")
	private int privacidade;

	@Column(name = "processando")
	private boolean processando;

	/**
	 * Not persisted. It starts as an empty set, so the getter returns null only if the setter was
	 * given null.
	 */
	@Transient
	private Set<PeriodosExecutados> periodosExecutados = new HashSet<PeriodosExecutados>();

	@Transient
	private Timestamp ultimaDataVerificadaExec;

	@Transient
	private Timestamp dataParaExecutar;

	@Transient
	private String nomeArquivoGeradoExecucao;

	@Transient
	private boolean nextScheduler;

	@Transient
	private boolean executouTodosPeriodos;

	@Transient
	private boolean reprocessarUltimoPeriodo;

	@Transient
	private int periodoReprocessarUltimasHoras;

	/**
	 * JPA needs a no-argument constructor to build the entity when it loads rows.
	 */
	public Agenda() {
	}

	/**
	 * Builds the entity from column values given as strings, typically from a query that returns
	 * enum names.
	 */
	public Agenda(Integer idAgenda, String nome, String periodicidade, String status, float progresso,
			short infinito, Timestamp inicio, Timestamp termino, int latencia, int periodo) {
		this.idAgenda = idAgenda;
		this.nome = nome;
		// Null or empty gives null. Any other text must match a constant name exactly, or valueOf
		// throws IllegalArgumentException.
		this.periodicidade = (periodicidade == null || periodicidade.isEmpty()) ? null : PERIODICIDADE.valueOf(periodicidade);
		setStatus(status);
		this.progresso = progresso;
		this.infinito = infinito;
		this.inicio = inicio;
		this.termino = termino;
		this.latencia = latencia;
		this.periodo = periodo;
	}

	/**
	 * Same conversion as the constructor: null or empty clears the status, and an unknown name
	 * throws.
	 */
	public void setStatus(String status) {
		this.status = (status == null || status.isEmpty()) ? null : STATUS.valueOf(status);
	}

	/** Duracao, em segundos, de um periodo da periodicidade (MES conta 30 dias; UMA_VEZ, 0). */
	public long getPeriodicidadeEmSegundos() {
		// A null periodicity returns 0, the same as UMA_VEZ, so callers cannot tell the two apart
		// from the result.
		if (periodicidade == null) {
			return 0;
		}
		switch (periodicidade) {
		case MINUTO_15: return 15 * 60;
		case MINUTO_30: return 30 * 60;
		case HORA: return 60 * 60;
		case DIA: return 24 * 60 * 60;
		case SEMANA: return 7 * 24 * 60 * 60;
		// The month is a fixed 30 days: 30 × 86,400 = 2,592,000 seconds, which fits easily in int
		// arithmetic.
		case MES: return 30 * 24 * 60 * 60;
		default: return 0;
		}
	}

	/**
	 * Latencia arredondada para cima em periodos inteiros (historicos de 15 min, 30 min e 1 hora,
	 * cujo cron dispara no inicio de cada periodo).
	 */
	public int getLatenciaCorrigida() {
		// The cast is lossless because the largest value, MES, is 2,592,000.
		int p = (int) getPeriodicidadeEmSegundos();
		// The latency is returned unchanged for UMA_VEZ or a null periodicity (p = 0), for DIA,
		// SEMANA and MES (longer than 3,600 s), and for a latency of zero or below.
		if (p == 0 || p > 60 * 60 || latencia <= 0) {
			return latencia;
		}
		// Integer ceiling to a multiple of p. For HORA with latency 4,000: (4,000 + 3,599) / 3,600
		// = 2, giving 7,200. A latency of exactly 900 with MINUTO_15 stays 900.
		return ((latencia + p - 1) / p) * p;
	}

	public boolean isReprocessarUltimasHoras() {
		return reprocessarUltimasHoras > 0;
	}

	public Integer getIdAgenda() {
		return idAgenda;
	}

	public void setIdAgenda(Integer idAgenda) {
		this.idAgenda = idAgenda;
	}

	public RelatoriosCfg getRelatoriosCfg() {
		return relatoriosCfg;
	}

	public void setRelatoriosCfg(RelatoriosCfg relatoriosCfg) {
		this.relatoriosCfg = relatoriosCfg;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public PERIODICIDADE getPeriodicidade() {
		return periodicidade;
	}

	public void setPeriodicidade(PERIODICIDADE periodicidade) {
		this.periodicidade = periodicidade;
	}

	public STATUS getStatus() {
		return status;
	}

	public void setStatus(STATUS status) {
		this.status = status;
	}

	public float getProgresso() {
		return progresso;
	}

	public void setProgresso(float progresso) {
		this.progresso = progresso;
	}

	public short getInfinito() {
		return infinito;
	}

	public void setInfinito(short infinito) {
		this.infinito = infinito;
	}

	public Timestamp getInicio() {
		return inicio;
	}

	public void setInicio(Timestamp inicio) {
		this.inicio = inicio;
	}

	public Timestamp getTermino() {
		return termino;
	}

	public void setTermino(Timestamp termino) {
		this.termino = termino;
	}

	public int getLatencia() {
		return latencia;
	}

	public void setLatencia(int latencia) {
		this.latencia = latencia;
	}

	public int getPeriodo() {
		return periodo;
	}

	public void setPeriodo(int periodo) {
		this.periodo = periodo;
	}

	public Timestamp getHoraInicio() {
		return horaInicio;
	}

	public void setHoraInicio(Timestamp horaInicio) {
		this.horaInicio = horaInicio;
	}

	public Timestamp getHoraTermino() {
		return horaTermino;
	}

	public void setHoraTermino(Timestamp horaTermino) {
		this.horaTermino = horaTermino;
	}

	public String getDiasDaSemana() {
		return diasDaSemana;
	}

	public void setDiasDaSemana(String diasDaSemana) {
		this.diasDaSemana = diasDaSemana;
	}

	public String getDiasDoMes() {
		return diasDoMes;
	}

	public void setDiasDoMes(String diasDoMes) {
		this.diasDoMes = diasDoMes;
	}

	public String getSemanasDeOcorrencia() {
		return semanasDeOcorrencia;
	}

	public void setSemanasDeOcorrencia(String semanasDeOcorrencia) {
		this.semanasDeOcorrencia = semanasDeOcorrencia;
	}

	public boolean isEh_historico() {
		return eh_historico;
	}

	public void setEh_historico(boolean eh_historico) {
		this.eh_historico = eh_historico;
	}

	public Timestamp getExecutadoEm() {
		return executadoEm;
	}

	public void setExecutadoEm(Timestamp executadoEm) {
		this.executadoEm = executadoEm;
	}

	public Timestamp getUltimaExec() {
		return ultimaExec;
	}

	public void setUltimaExec(Timestamp ultimaExec) {
		this.ultimaExec = ultimaExec;
	}

	public int getReprocessarUltimasHoras() {
		return reprocessarUltimasHoras;
	}

	public void setReprocessarUltimasHoras(int reprocessarUltimasHoras) {
		this.reprocessarUltimasHoras = reprocessarUltimasHoras;
	}

	public short getExportacao() {
		return exportacao;
	}

	public void setExportacao(short exportacao) {
		this.exportacao = exportacao;
	}

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public int getPrivacidade() {
		return privacidade;
	}

	public void setPrivacidade(int privacidade) {
		this.privacidade = privacidade;
	}

	public boolean isProcessando() {
		return processando;
	}

	public void setProcessando(boolean processando) {
		this.processando = processando;
	}

	public Set<PeriodosExecutados> getPeriodosExecutados() {
		return periodosExecutados;
	}

	public void setPeriodosExecutados(Set<PeriodosExecutados> periodosExecutados) {
		this.periodosExecutados = periodosExecutados;
	}

	public Timestamp getUltimaDataVerificadaExec() {
		return ultimaDataVerificadaExec;
	}

	public void setUltimaDataVerificadaExec(Timestamp ultimaDataVerificadaExec) {
		this.ultimaDataVerificadaExec = ultimaDataVerificadaExec;
	}

	public Timestamp getDataParaExecutar() {
		return dataParaExecutar;
	}

	public void setDataParaExecutar(Timestamp dataParaExecutar) {
		this.dataParaExecutar = dataParaExecutar;
	}

	public String getNomeArquivoGeradoExecucao() {
		return nomeArquivoGeradoExecucao;
	}

	public void setNomeArquivoGeradoExecucao(String nomeArquivoGeradoExecucao) {
		this.nomeArquivoGeradoExecucao = nomeArquivoGeradoExecucao;
	}

	public boolean isNextScheduler() {
		return nextScheduler;
	}

	public void setNextScheduler(boolean nextScheduler) {
		this.nextScheduler = nextScheduler;
	}

	public boolean isExecutouTodosPeriodos() {
		return executouTodosPeriodos;
	}

	public void setExecutouTodosPeriodos(boolean executouTodosPeriodos) {
		this.executouTodosPeriodos = executouTodosPeriodos;
	}

	public boolean isReprocessarUltimoPeriodo() {
		return reprocessarUltimoPeriodo;
	}

	public void setReprocessarUltimoPeriodo(boolean reprocessarUltimoPeriodo) {
		this.reprocessarUltimoPeriodo = reprocessarUltimoPeriodo;
	}

	public int getPeriodoReprocessarUltimasHoras() {
		return periodoReprocessarUltimasHoras;
	}

	public void setPeriodoReprocessarUltimasHoras(int periodoReprocessarUltimasHoras) {
		this.periodoReprocessarUltimasHoras = periodoReprocessarUltimasHoras;
	}

	@Override
	public int hashCode() {
		// An unsaved entity hashes to 0. If the id is assigned while the entity sits in a HashSet,
		// the set can no longer find it.
		return idAgenda != null ? idAgenda.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object) {
		// Also returns false for null, because instanceof fails on null.
		if (!(object instanceof Agenda)) {
			return false;
		}
		Agenda other = (Agenda) object;
		// Two unsaved agendas, both with a null id, count as equal even when every other field
		// differs.
		return idAgenda == null ? other.idAgenda == null : idAgenda.equals(other.idAgenda);
	}
}
