/*
 * JPA entity that maps each row of table "host" to an integer id, a name and an ip string.
 * Equality and hashing depend only on the id, so the name and ip can change without changing
 * identity. Perfil points to this entity through its id_host column.
 */
package agenda.beans.dominio;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "host")

public class Host implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generation strategy is declared, so the caller sets the id before persisting, for example
	 * through the three-argument constructor.
	 */
	@Id
	@Column(name = "id_host")
	private Integer idHost;

	@Column(name = "nome")
	private String nome;

	@Column(name = "ip")
	private String ip;

	public Host() {
	}

	public Host(Integer idHost, String nome, String ip) {
		this.idHost = idHost;
		this.nome = nome;
		this.ip = ip;
	}

	public Integer getIdHost() {
		return idHost;
	}

	public void setIdHost(Integer idHost) {
		this.idHost = idHost;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, which matches equals treating two null ids as equal.
		return idHost != null ? idHost.hashCode() : 0;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Host)) {
			return false;
		}
		Host other = (Host) object;
		// Host(1,"a","x") equals Host(1,"b","y"), since name and ip are ignored.
		return idHost == null ? other.idHost == null : idHost.equals(other.idHost);
	}
}
