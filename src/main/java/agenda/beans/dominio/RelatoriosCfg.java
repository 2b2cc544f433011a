/*
 * Maps one row of relatorios_cfg as a JPA entity whose identity is the embedded composite key
 * relatoriosCfgPK, which the constructors build from the config, report-type and profile ids. The
 * report-type and profile associations cannot write their columns, so setTipoRelatorio and
 * setPerfil copy the related entity's id into the key to keep the two in step. Host, agenda, type
 * and profile load eagerly with the row, and equality and hashing depend on the key alone.
 */
package agenda.beans.dominio;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "relatorios_cfg")

public class RelatoriosCfg extends RemoteException implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty key so that the id setters, setPerfil and setTipoRelatorio can write into
     * it on a no-arg instance; setting it to null makes those methods throw NullPointerException.
     */
    @EmbeddedId
    protected RelatoriosCfgPK relatoriosCfgPK = new RelatoriosCfgPK();

    /**
     * A read-only copy of the column: getIdRelatorioCfg ignores this field and reads the key, and
     * only the four-argument constructor assigns it.
     */
    @Column(name = "id_relatorio_cfg", nullable = false, updatable = false, insertable = false)
    private Integer idRelatorioCfg;

    
    /**
     * Written on insert but not on update, so a saved row keeps its original host.
     */
    @JoinColumn(name = "id_host", referencedColumnName = "id_host", updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private Host host;


    @Basic(optional = false)
    @Column(name = "nome")
    private String nome;

    @JoinColumn(name = "id_agenda", referencedColumnName = "id_agenda")
    @OneToOne(fetch = FetchType.EAGER)
    private Agenda agenda;

    /**
     * Neither inserted nor updated through this association, so the type id has to reach the row
     * through relatoriosCfgPK, which setTipoRelatorio updates.
     */
    @JoinColumn(name = "id_tipo_relatorio", referencedColumnName = "id_tipo_relatorio", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private TipoRelatorio tipoRelatorio;

    @JoinColumn(name = "id_perfil", referencedColumnName = "id_perfil", insertable = false, updatable = false)
    @ManyToOne(optional = false, fetch = FetchType.EAGER)
    private Perfil perfil;


    public RelatoriosCfg() {
    }

    public RelatoriosCfg(RelatoriosCfgPK relatoriosCfgPK) {
        this.relatoriosCfgPK = relatoriosCfgPK;
    }

    public RelatoriosCfg(RelatoriosCfgPK relatoriosCfgPK, String nome) {
        this.relatoriosCfgPK = relatoriosCfgPK;
        this.nome = nome;
    }

    /**
     * Builds only the key and leaves idRelatorioCfg null, though getIdRelatorioCfg still returns
     * the id held in the key.
     */
    public RelatoriosCfg(int idRelatorioCfg, int idTipoRelatorio, int idPerfil) {
        this.relatoriosCfgPK = new RelatoriosCfgPK(idRelatorioCfg, idTipoRelatorio, idPerfil);
    }

    public RelatoriosCfg(int idRelatorioCfg, int idTipoRelatorio, int idPerfil, String nome) {

        this.nome = nome;
        this.idRelatorioCfg = idRelatorioCfg;
        this.relatoriosCfgPK = new RelatoriosCfgPK(idRelatorioCfg, idTipoRelatorio, idPerfil);
    }

    public RelatoriosCfgPK getRelatoriosCfgPK() {
        return relatoriosCfgPK;
    }

    public void setRelatoriosCfgPK(RelatoriosCfgPK relatoriosCfgPK) {
        this.relatoriosCfgPK = relatoriosCfgPK;
    }


    public Integer getIdRelatorioCfg() {
        return this.relatoriosCfgPK.getIdRelatorioCfg();
    }

    public void setIdRelatorioCfg(Integer idRelatorioCfg) {
        this.relatoriosCfgPK.setIdRelatorioCfg(idRelatorioCfg);
    }


    public String getNome() {
        return this.nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Agenda getAgenda() {
        return this.agenda;
    }

    public void setAgenda(Agenda agenda) {
        this.agenda = agenda;
    }


    public Perfil getPerfil() {
        return perfil;
    }

    /**
     * A null profile clears the association but leaves the profile id already in the key
     * unchanged.
     */
    public void setPerfil(Perfil perfil) {
        if (perfil != null) {
            this.relatoriosCfgPK.setIdPerfil(perfil.getIdPerfil());
        }
        this.perfil = perfil;
    }

    public TipoRelatorio getTipoRelatorio() {
        return this.tipoRelatorio;
    }

    public void setTipoRelatorio(TipoRelatorio tipoRelatorio) {
        if (tipoRelatorio != null) {
            this.relatoriosCfgPK.setIdTipoRelatorio(tipoRelatorio.getIdTipoRelatorio());
        }
        this.tipoRelatorio = tipoRelatorio;
    }

    /**
     * The hash uses only the key, and is 0 when the key is null, so it agrees with equals;
     * changing the key after the object is placed in a hash-based set leaves it under its old
     * hash.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash +=
            (this.relatoriosCfgPK != null ? this.relatoriosCfgPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof RelatoriosCfg)) {
            return false;
        }
        RelatoriosCfg other = (RelatoriosCfg) object;
        // Two instances with null keys count as equal; otherwise the result is whatever
        // RelatoriosCfgPK.equals decides, so no other field is compared.
        if (this.relatoriosCfgPK == null &&
            other.relatoriosCfgPK != null ||
            this.relatoriosCfgPK != null &&
            !this.relatoriosCfgPK.equals(other.relatoriosCfgPK)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "agenda.beans.dominio.RelatoriosCfg[relatoriosCfgPK=" +
            this.relatoriosCfgPK + "]";
    }


    public Host getHost() {
        return this.host;
    }

    public void setHost(Host host) {
        this.host = host;
    }


}
