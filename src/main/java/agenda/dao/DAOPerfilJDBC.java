/*
 * Reads and writes Perfil rows, each tied to a host and a CDRview profile id. salvarOuAtualizar
 * inserts or updates a profile for the host whose ip comes from ConfigXml, then stores the row id
 * back into the passed Perfil. It uses the generated key when one is returned; otherwise it looks
 * the row up again through DAORelatorioCfgJDBC.buscarHost and buscar. buscarTudo lists profiles
 * with their hosts.
 */
package agenda.dao;

import agenda.beans.dominio.Host;
import agenda.beans.dominio.Perfil;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoBanco;
import agenda.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class DAOPerfilJDBC
{
	
	public boolean salvarOuAtualizar(Perfil perfil)
	{
		Log.escreveDebug("ServAgenda","\nPerfil - Inserindo/Atualizando perfil no banco\n");
		Connection con = null;
		String sql = null;
		// Locks on the DAORelatorioCfgJDBC class object, so saves run one at a time, along with
		// any other code that holds that same lock.
		synchronized (DAORelatorioCfgJDBC.class)
		{
		
			try
			{
				String ip = ConfigXml.getInstance().getIp();
				con = ConexaoBanco.getConnection();
				// The subquery turns the configured ip into id_host; if no host has that ip, it
				// yields NULL.
				sql ="INSERT INTO  Perfil " +
						" (nome,id_host,id_perfilcdrview,permissao) "+
						" VALUES " +
						"(?,(SELECT id_host FROM  host  WHERE ip=?),"+
							"?,?)"+
							" ON DUPLICATE KEY UPDATE " +
							"permissao=?,"+
							" nome = ?";
							
				PreparedStatement stat = con.prepareStatement(sql,Statement.RETURN_GENERATED_KEYS);
				stat.setString(1, perfil.getNome());
				stat.setString(2, ip);
				stat.setObject(3, perfil.getIdPerfilCDRview());
				stat.setObject(4, perfil.getPermissao());
				// Parameters 5 and 6 feed only the ON DUPLICATE KEY UPDATE branch, so an existing
				// row gets the new permission and name.
				stat.setObject(5, perfil.getPermissao());
				stat.setString(6, perfil.getNome());
				stat.executeUpdate();

				//Recuperar o id inserido.
				ResultSet rs = stat.getGeneratedKeys();
				int autoIncValue = -1;
				if(rs.next()){ 
					 //Retrieve the auto generated key(s).
					 autoIncValue = rs.getInt(1);
					 
					 //atualiza o objeto pra nao precisar fazer select depois
					 perfil.setIdPerfil(autoIncValue);
						
				}
				// The code treats a missing generated key as the update case.
				if(autoIncValue != -1)
				{
					//perfil foi inserido
					Log.escreveInfo("ServAgenda","perfil inserido com sucesso! id:("+autoIncValue+")");
				}else{
					//realizou update no caso de duplicata
					
					//apenas pra pegar o id desse perfil jà cadastrado
					DAORelatorioCfgJDBC daoR = new DAORelatorioCfgJDBC();
					Host h = daoR.buscarHost(ip);
					// If buscar fails it returns null, so the next line throws and the outer catch
					// makes the method return false.
					Perfil pAux = buscar(perfil.getIdPerfilCDRview(), h);
					autoIncValue = pAux.getIdPerfil();//recupera o id
					perfil.setIdPerfil(autoIncValue);
					
					Log.escreveInfo("ServAgenda","perfil atualizado com sucesso! id:("+autoIncValue+")");
					
				}
				
				stat.close();
				if(rs != null)
					rs.close();
				
			}catch (Exception e)
			{
				Log.escreveError("ServAgenda","Erro ao inserir perfil: "+e.getMessage(), e);
				Log.escreveError("ServAgenda","SQL QUERY: "+sql);
				return false;
			}
			return true;
		}
	}

	/**
	 * Because of the INNER JOIN, profiles whose id_host matches no Host row are left out; on any
	 * error the method returns an empty list.
	 */
	public ArrayList<Perfil> buscarTudo()
	{
		Log.escreveDebug("ServAgenda","Perfil - Buscando todos os registros do banco");
		Connection con = null;
		String sql = null;
		try
		{
			con = ConexaoBanco.getConnection();
			sql = "SELECT"
				+ " h.id_host, h.nome, h.ip,"
				+ " p.id_perfil, p.nome, p.id_perfilcdrview, p.permissao"
			+ " FROM  Perfil  p"
			+ " INNER JOIN Host h ON p.id_host=h.id_host";
			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			ArrayList<Perfil> list = new ArrayList<>();
			Perfil p;
			Host host;
			while(rs.next())
			{
				p = new Perfil();
					host = new Host();
					// Both tables have a nome column, so columns are read by alias-qualified
					// labels.
					host.setIdHost(rs.getInt("h.id_host"));
					host.setNome(rs.getString("h.nome"));
					host.setIp(rs.getString("h.ip"));
				p.setIdPerfil(rs.getInt("p.id_perfil"));
				p.setNome(rs.getString("p.nome"));
				p.setHost(host);
				p.setIdPerfilCDRview(rs.getInt("p.id_perfilcdrview"));
				p.setPermissao(rs.getInt("p.permissao"));
				list.add(p);
			}

			stat.close();
			if(rs != null)
				rs.close();
			return list;
		}catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro ao inserir perfil: "+e, e);
			Log.escreveError("ServAgenda","SQL QUERY: "+sql);
			return new ArrayList<>();
		}
	}
	
	/**
	 * The ids are joined straight into the SQL text. If no row matches, the method returns a new,
	 * unfilled Perfil. If several match, the last row wins. It returns null on error.
	 */
	public Perfil buscar(int idPerfilCdrview,Host host)
	{
		Log.escreveDebug("ServAgenda","Perfil - Buscando um registro");
		Connection con = null;
		String sql = null;
		try
		{
			con = ConexaoBanco.getConnection();
			sql = "SELECT p.* FROM  Perfil  p"
			+ " WHERE p.id_perfilcdrview="+idPerfilCdrview+" and"
			+ " p.id_host="+host.getIdHost();
			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			Perfil p = new Perfil();
			while(rs.next())
			{
				// Positional reads assume the Perfil column order id_perfil, nome, id_host,
				// id_perfilcdrview, permissao; column 3 is skipped because the host is taken from
				// the argument.
				p.setIdPerfil(rs.getInt(1));
				p.setNome(rs.getString(2));
				p.setHost(host);
				p.setIdPerfilCDRview(rs.getInt(4));
				p.setPermissao(rs.getInt(5));
			}

			stat.close();
			if(rs != null)
				rs.close();
			return p;
		}catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro ao inserir perfil: "+e, e);
			Log.escreveError("ServAgenda","SQL QUERY: "+sql);
			return null;
		}
	}
}
