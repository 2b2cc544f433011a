/*
 * Embeddable composite key made of three required integer columns, for use as an entity's embedded
 * identifier; JPA requires such a key class to be Serializable. Equality compares all three fields
 * null-safely, and the hash is their sum with null counted as zero, so objects that are equal
 * under equals always hash alike.
 */
package agenda.beans.dominio;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class RelatoriosCfgPK implements Serializable {

  private static final long serialVersionUID = 1L;
  @Basic(optional = false)
  @Column(name = "id_relatorio_cfg")
  private Integer idRelatorioCfg;
  @Basic(optional = false)
  @Column(name = "id_tipo_relatorio")
  private Integer idTipoRelatorio;
  @Basic(optional = false)
  @Column(name = "id_perfil")
  private Integer idPerfil;


  public RelatoriosCfgPK() {
  }

  public RelatoriosCfgPK(Integer idRelatorioCfg, Integer idTipoRelatorio, Integer idPerfil) {
    this.idRelatorioCfg = idRelatorioCfg;
    this.idTipoRelatorio = idTipoRelatorio;
    this.idPerfil = idPerfil;
  }

  public Integer getIdRelatorioCfg() {
    return idRelatorioCfg;
  }

  public void setIdRelatorioCfg(Integer idRelatorioCfg) {
    this.idRelatorioCfg = idRelatorioCfg;
  }

  public Integer getIdTipoRelatorio() {
    return idTipoRelatorio;
  }

  public void setIdTipoRelatorio(Integer idTipoRelatorio) {
    this.idTipoRelatorio = idTipoRelatorio;
  }

  public Integer getIdPerfil() {
    return idPerfil;
  }

  public void setIdPerfil(Integer idPerfil) {
    this.idPerfil = idPerfil;
  }

  /**
   * Sums the three values, so (1, 2, 3) and (3, 2, 1) both hash to 6; a large sum wraps around
   * under int overflow, which still gives equal keys equal hashes.
   */
  @Override
  public int hashCode() {
    int hash = 0;
    hash += (idRelatorioCfg != null ? idRelatorioCfg : 0);
    hash += (idTipoRelatorio != null ? idTipoRelatorio : 0);
    hash += (idPerfil != null ? idPerfil : 0);
    
    return hash;
  }

  @Override
  public boolean equals(Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not set
    if (!(object instanceof RelatoriosCfgPK)) {
      return false;
    }
    RelatoriosCfgPK other = (RelatoriosCfgPK) object;
    // Each field test treats two nulls as a match and a null against a value as a mismatch; a null
    // argument fails the instanceof check above and returns false.
    if (this.idRelatorioCfg == null ? other.idRelatorioCfg != null : !this.idRelatorioCfg.equals(other.idRelatorioCfg)) {
      return false;
    }
    if (this.idTipoRelatorio == null ? other.idTipoRelatorio != null : !this.idTipoRelatorio.equals(other.idTipoRelatorio)) {
      return false;
    }
    if (this.idPerfil == null ? other.idPerfil != null : !this.idPerfil.equals(other.idPerfil)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "javaapplication6.beans.RelatoriosCfgPK[idRelatorioCfg=" + idRelatorioCfg + ", idTipoRelatorio=" + idTipoRelatorio + ", idPerfil=" + idPerfil + "]";
  }
  
}
