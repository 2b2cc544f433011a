/*
 * Reads, saves and deletes report configurations (RelatoriosCfg) through Hibernate, mostly limited
 * to the host whose IP comes from the ConfigXml singleton. Most methods first find that Host with
 * buscarHost, then ask DAOPerfil for the matching Perfil, and use the loaded entities to filter or
 * fill the configuration. Each method opens its own session from HibernateUtil and closes it in a
 * finally block. Failures are logged and turned into null or false, so callers cannot tell "not
 * found" apart from an error.
 */
package agenda.dao;

import agenda.beans.dominio.Host;
import agenda.beans.dominio.Perfil;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.outros.ConfigXml;
import agenda.hibernate.HibernateUtil;
import agenda.util.Log;

import java.util.ArrayList;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

public class DAORelatorioCfg
{
	/**
	 * Created on first use by the methods that resolve a profile, then reused for later calls on
	 * this instance.
	 */
	private DAOPerfil daoPerfil = null;

	public DAORelatorioCfg()
	{	
	}

	//BUSCA RELATORIO SEM O IP, O IP SERA DO HOST CADASTRADO NO XML
	public RelatoriosCfg buscar(int idRelatorioCfg, int idTipoRelatorio, int idPerfil)
	{
		Log.escreveDebug("ServAgenda","Relatorio buscar(0) - Buscando registro no banco");
		RelatoriosCfg relatorioCfg = null;
		Session session = null;
		Query query = null;
		String sql;
        Host host;
        Perfil perf;
        
		if (daoPerfil == null ){daoPerfil = new DAOPerfil();}
		
		try 
		{
			// If the configured IP has no Host row, buscarHost returns null, and that null is
			// passed on to daoPerfil.buscar as it is.
			host = buscarHost(ConfigXml.getInstance().getIp());
			perf = daoPerfil.buscar(idPerfil, host);
			
			session = HibernateUtil.getSession();
			sql = " FROM RelatoriosCfg relatorioCfg "+
					" WHERE  relatorioCfg.relatoriosCfgPK.idRelatorioCfg = ? "+
					" AND relatorioCfg.relatoriosCfgPK.idTipoRelatorio = ? "+
					" AND relatorioCfg.relatoriosCfgPK.idPerfil = ? "+
					" AND relatorioCfg.host.ip = ?";
		
			query = session.createQuery(sql);
			query.setInteger(0, idRelatorioCfg);
			query.setInteger(1, idTipoRelatorio);
			// Binds the id of the profile loaded by daoPerfil, not the idPerfil argument. If no
			// profile was found, the NullPointerException is caught below and the method returns
			// null.
			query.setInteger(2, perf.getIdPerfil());
			query.setString(3, ConfigXml.getInstance().getIp());
			// Returns null when no row matches. More than one match throws, which the catch also
			// turns into null.
			relatorioCfg = (RelatoriosCfg) query.uniqueResult();
			session.flush();
		}
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			relatorioCfg = null;
		} 
		finally 
		{
			if ( session != null ) {session.close();}
		}
		
		return relatorioCfg;
	}
	
	/**
	 * Metodo - estes parametro são: idRelatorioCfg, idTipoRelatorio, idPerfil, ip
	 * Descrição:
	 * METODO BUSCA O RELATORIO NO BANCO COM O FILTRO IP,ETC..
	 * O IP INFORMADO E UTILIZADO NO LUGAR DO IP DO XML.
	 */
	public RelatoriosCfg buscar(int idRelatorioCfg, int idTipoRelatorio, int idPerfil, String ip)
	{
		Log.escreveDebug("ServAgenda","Relatorio buscar(0) - Buscando registro no banco");
		RelatoriosCfg relatorioCfg = null;
		Session session = null;
		SQLQuery query = null;
        
		if (daoPerfil == null ){daoPerfil = new DAOPerfil();}
		
		try 
		{
			
			// Uses native SQL. The inner join on agenda drops configurations with no matching
			// agenda row. Here idPerfil is matched against p.id_perfilcdrview, and the IP comes
			// from the argument instead of ConfigXml.
			session = HibernateUtil.getSession();
			StringBuffer bf = new StringBuffer();
			bf.append(" select rel.*  from Relatorios_Cfg rel "+
					" inner join Host h on h.id_host = rel.id_host "+
					" inner join perfil p on p.id_perfil = rel.id_perfil "+
					" inner join agenda a on a.id_agenda= rel.id_agenda "+
					" where rel.id_Relatorio_Cfg=");
			// The integer ids are appended straight into the text; only the IP is bound as a
			// parameter.
			bf.append(idRelatorioCfg);
			bf.append(" AND rel.id_Tipo_Relatorio =");
			bf.append(idTipoRelatorio);
			bf.append(" AND h.ip = ? AND p.id_perfilcdrview =");
			bf.append(idPerfil);
			query = session.createSQLQuery(bf.toString());
			query.setString(0, ip);
			// Maps the rel.* columns onto RelatoriosCfg so uniqueResult returns an entity and not
			// an Object array.
			query.addEntity(RelatoriosCfg.class);
			
			relatorioCfg = (RelatoriosCfg) query.uniqueResult();
			session.flush();
		}
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			relatorioCfg = null;
		} 
		finally 
		{
			if ( session != null ) {session.close();}
		}
		
		return relatorioCfg;
	}
	
	@Deprecated
	public RelatoriosCfg buscar(int idRelatorioCfg) 
	{
		Log.escreveDebug("ServAgenda","Relatorio deprecated - Buscando registro no banco");
		RelatoriosCfg relatorioCfg = null;
		Session session = null;
		Query query = null;
		String sql;

		try
		{
			session = HibernateUtil.getSession();
			// Filters only on idRelatorioCfg, with no type, profile or host restriction.
			sql = " FROM RelatoriosCfg relatorioCfg "+
					" WHERE  relatorioCfg.idRelatorioCfg = ? ";
					
			query = session.createQuery(sql);
			query.setInteger(0, idRelatorioCfg);
			relatorioCfg = (RelatoriosCfg) query.uniqueResult();
			session.flush();
		} 
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			relatorioCfg = null;
		} 
		finally 
		{
			if ( session != null ) {session.close();}
		}
		
		return relatorioCfg;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<RelatoriosCfg> buscarTudo()
	{
		Log.escreveDebug("ServAgenda","Relatorio buscartudo(0) - Buscando todos os registros do banco do host");
		Session session = null;
		String sql;
		Query query = null;

		try 
		{
			session = HibernateUtil.getSession();
			sql = "from RelatoriosCfg relatorioCfg where relatorioCfg.host.ip = ?";
			query = session.createQuery(sql);
			query.setString(0, ConfigXml.getInstance().getIp());
			// Returns every configuration bound to the configured host's IP. If there are none,
			// the list is empty.
			ArrayList<RelatoriosCfg> lista = (ArrayList<RelatoriosCfg>) query.list();
			session.flush();
			return lista;
		} 
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "+e,e);
		} 
		finally 
		{
			if ( session != null ) {session.close();}
		}
		// Reached only after an exception, so null means failure, not an empty result.
		return null;
	}
	
	/**
	 * SALVA OU ATUALIZA O RELATORIO NO BANCO,
	 * ASSOCIANDO O HOST DO XML E O PERFIL ENCONTRADO NO BANCO
	 */
	public boolean salvarOuAtualizar(RelatoriosCfg relatorio) 
	{
		Log.escreveDebug("ServAgenda","Relatorio - Inserindo registro no banco");

		Session session = null;
		Host host;
		Perfil perf;
		
		if (daoPerfil == null ){daoPerfil = new DAOPerfil();}
		
		try 
		{
			host = buscarHost(ConfigXml.getInstance().getIp());
			// The incoming profile only supplies idPerfilCDRview as the lookup key. The host and
			// profile loaded from the database then replace the ones on the entity, so the saved
			// row is always tied to the configured host.
			perf = daoPerfil.buscar(relatorio.getPerfil().getIdPerfilCDRview(), host);
			
			relatorio.setHost(host);
			relatorio.setPerfil(perf);
			
			session = HibernateUtil.getSession();
			session.beginTransaction();
			// Hibernate decides between insert and update from the entity's identifier state.
			session.saveOrUpdate(relatorio);
			// Commit comes before flush, so the changes are written by the commit itself. The
			// later flush runs after the transaction has ended.
			session.getTransaction().commit();
			session.flush();
		} 
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			return false;
		} 
		finally 
		{
			if ( session != null ){session.close();}
		}
		return true;
	}

	/**
	 * Unlike salvarOuAtualizar, this keeps the entity's host and profile as given. update requires
	 * the row to exist already.
	 */
	public boolean atualizar(RelatoriosCfg relatorio)
	{
		Log.escreveDebug("ServAgenda","Relatorio - Atualizando registro no banco");

		Session session = null;
				
		try 
		{
			session = HibernateUtil.getSession();
			session.beginTransaction();
			session.update(relatorio);
			session.getTransaction().commit();
			session.flush();
		} 
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			return false;
		} 
		finally 
		{
			if ( session != null ){session.close();}
		}
		return true;
	}
	
	public boolean deletar(int idRelatorioCfg, int idTipoRelatorio, int idPerfil) 
	{
		Log.escreveDebug("ServAgenda","Relatorio - Deletando registro do banco");
		String sql = "";
		Query query = null;
		Session session = null;
		Host host;
		Perfil perf;
		
		if (daoPerfil == null ){daoPerfil = new DAOPerfil();}
		
		try 
		{
			// The host is used only to resolve the profile. The DELETE itself filters on the three
			// key parts, not on the host.
			host = buscarHost(ConfigXml.getInstance().getIp());
			perf = daoPerfil.buscar(idPerfil, host);
			
			session = HibernateUtil.getSession();
			session.beginTransaction();
			
			sql = " DELETE FROM RelatoriosCfg r "+
					"WHERE  r.relatoriosCfgPK.idRelatorioCfg = ? "+
					"AND r.relatoriosCfgPK.idTipoRelatorio = ? "+
					"AND r.relatoriosCfgPK.idPerfil = ? ";
					
			query = session.createQuery(sql);
			query.setInteger(0, idRelatorioCfg);
			query.setInteger(1, idTipoRelatorio);
			query.setInteger(2, perf.getIdPerfil());
			
			// The affected row count is ignored, so deleting zero rows still returns true.
			query.executeUpdate();
			session.getTransaction().commit();
			session.flush();
		} 
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			return false;
		} 
		finally 
		{
			if ( session != null ){session.close();}
		}	
		return true;
	}
	
	public Host buscarHost(String ip)
	{
		Log.escreveDebug("ServAgenda","Relatorio - Buscando Host no banco");
		Host host = null;
		Session session = null;
		String sql = "";
		
		try 
		{
			session = HibernateUtil.getSession();
			sql = " FROM Host host "+
					" WHERE  host.ip = ? ";
					
			Query query = session.createQuery(sql);
			query.setString(0, ip);
			// Expects at most one Host per IP. A duplicate IP throws, and the catch returns null.
			host = (Host) query.uniqueResult();
			session.flush();
			
			if(host == null)
			{
				Log.escreveError("ServAgenda", "ATENCAO - O HOST:("+ip+") NAO ESTA CADASTRADO NO BANCO.");
			}
		} 
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda", "sql: "+sql);
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			host = null;
		} 
		finally 
		{
			if ( session != null ) {session.close();}
		}
		return host;
	}
}
