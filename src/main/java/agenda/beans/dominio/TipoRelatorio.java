/*
 * Maps the tipo_relatorio table as a JPA entity identified by idTipoRelatorio, and holds the
 * eagerly loaded set of RelatoriosCfg rows that point at each type. Equality and hashing use only
 * that id, while idRelatorio is a transient value carried in memory but never stored.
 */
package agenda.beans.dominio;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "tipo_relatorio")

public class TipoRelatorio extends RemoteException implements Serializable {
  private static final long serialVersionUID = 1L;
  @Id
  @Basic(optional = false)
  @Column(name = "id_tipo_relatorio")
  private Integer idTipoRelatorio;
 
  @Column(name = "nome")
  private String nome;

  /**
   * Transient, so JPA neither reads nor writes it, and an instance loaded from the database has it
   * null.
   */
  @Transient
  private Integer idRelatorio;

  /**
   * This is the inverse side of RelatoriosCfg.tipoRelatorio, so changing this set alone writes
   * nothing. CascadeType.ALL still passes persist, merge and remove of a type on to every config
   * in the set.
   */
  @OneToMany(cascade = CascadeType.ALL, mappedBy = "tipoRelatorio", fetch = FetchType.EAGER)
  private Set<RelatoriosCfg> relatoriosCfgSet;

  public TipoRelatorio() {
  }

  public TipoRelatorio(Integer idTipoRelatorio) {
    this.idTipoRelatorio = idTipoRelatorio;
  }

  public TipoRelatorio(Integer idTipoRelatorio, String nome) {
    this.idTipoRelatorio = idTipoRelatorio;
    this.nome = nome;
  }

  public Integer getIdTipoRelatorio() {
    return this.idTipoRelatorio;
  }

  public void setIdTipoRelatorio(Integer idTipoRelatorio) {
    this.idTipoRelatorio = idTipoRelatorio;
  }

  public String getNome() {
    return this.nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public Set<RelatoriosCfg> getRelatoriosCfgSet() {
    return this.relatoriosCfgSet;
  }

  public void setRelatoriosCfgSet(Set<RelatoriosCfg> relatoriosCfgSet) {
    this.relatoriosCfgSet = relatoriosCfgSet;
  }

  public Integer getIdRelatorio() {
    return this.idRelatorio;
  }

  public void setIdRelatorio(Integer idRelatorio) {
    this.idRelatorio = idRelatorio;
  }

  /**
   * Returns 0 for an unsaved type with a null id, so all such instances share one bucket.
   */
  @Override
  public int hashCode() {
    int hash = 0;
    hash += (this.idTipoRelatorio != null ? this.idTipoRelatorio.hashCode() : 0);
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof TipoRelatorio)) {
      return false;
    }
    TipoRelatorio other = (TipoRelatorio) object;
    // Two types with null ids compare equal, and a null id never equals a set one. For example,
    // ids 3 and 3 match, but 3 and null do not.
    if (
        (this.idTipoRelatorio == null && other.idTipoRelatorio != null) ||
            (this.idTipoRelatorio != null &&
                !this.idTipoRelatorio.equals(other.idTipoRelatorio))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "agenda.beans.dominio.TipoRelatorio[idTipoRelatorio=" +
        this.idTipoRelatorio + "]";
  }

}
