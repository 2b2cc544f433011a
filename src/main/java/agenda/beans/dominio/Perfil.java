/*
 * JPA entity for table "perfil" that holds a database-generated id, a name, an eagerly loaded Host
 * reached through column id_host, and two plain integer columns, id_perfilcdrview and permissao.
 * As with Host, equality and hashing use only the id.
 */
package agenda.beans.dominio;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "perfil")

public class Perfil implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY lets the database assign the key on insert, so idPerfil stays null until the row is
	 * written.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id_perfil")
	private Integer idPerfil;

	@Column(name = "nome")
	private String nome;

	/**
	 * EAGER loads the referenced Host together with every Perfil, and the join column matches the
	 * id_host column that Host maps.
	 */
	@JoinColumn(name = "id_host", referencedColumnName = "id_host")
	@ManyToOne(fetch = FetchType.EAGER)
	private Host host;

	@Column(name = "id_perfilcdrview")
	private Integer idPerfilCDRview;

	@Column(name = "permissao")
	private Integer permissao;

	public Perfil() {
	}

	public Perfil(Integer idPerfil, String nome) {
		this.idPerfil = idPerfil;
		this.nome = nome;
	}

	public Perfil(Integer idPerfil, String nome, Integer idPerfilCDRview, Integer permissao) {
		// This delegates id and name to the two-argument constructor, and host is left null.
		this(idPerfil, nome);
		this.idPerfilCDRview = idPerfilCDRview;
		this.permissao = permissao;
	}

	public Integer getIdPerfil() {
		return idPerfil;
	}

	public void setIdPerfil(Integer idPerfil) {
		this.idPerfil = idPerfil;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Host getHost() {
		return host;
	}

	public void setHost(Host host) {
		this.host = host;
	}

	public Integer getIdPerfilCDRview() {
		return idPerfilCDRview;
	}

	public void setIdPerfilCDRview(Integer idPerfilCDRview) {
		this.idPerfilCDRview = idPerfilCDRview;
	}

	public Integer getPermissao() {
		return permissao;
	}

	public void setPermissao(Integer permissao) {
		this.permissao = permissao;
	}

	@Override
	public int hashCode() {
		// Unsaved perfis all hash to 0.
		return idPerfil != null ? idPerfil.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Perfil)) {
			return false;
		}
		Perfil other = (Perfil) object;
		// Two unsaved perfis with null ids compare equal, so only one of them survives in a
		// HashSet until their inserts assign ids.
		return idPerfil == null ? other.idPerfil == null : idPerfil.equals(other.idPerfil);
	}
}
