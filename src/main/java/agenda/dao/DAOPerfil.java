/*
 * Stores and reads Perfil records through Hibernate, attaching the host resolved from the
 * configured IP before a profile is saved. Every method opens and closes its own session and logs
 * failures, returning false or null instead of throwing.
 */
package agenda.dao;

import agenda.beans.dominio.Host;
import agenda.beans.dominio.Perfil;
import agenda.beans.outros.ConfigXml;
import agenda.hibernate.HibernateUtil;
import agenda.util.Log;

import java.util.ArrayList;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Classe para manipulação de registros do perfil
 * 
 */
public class DAOPerfil
{
	
	private DAORelatorioCfg daoRelatorioCfg = new DAORelatorioCfg();
	
	/**
	 * Saves a new profile or updates an existing one for the configured host; a constraint
	 * violation with the duplicate-key error code counts as success, while any other failure
	 * returns false.
	 */
	@SuppressWarnings("all")
	public boolean salvarOuAtualizar(Perfil perfil)
	{
		Log.escreveDebug("ServAgenda","Perfil - Inserindo perfil registro no banco");
		Session session = null;

		try
		{
			Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
			perfil.setHost(host);
			session = HibernateUtil.getSession();
			session.beginTransaction();
			session.saveOrUpdate(perfil);
			session.getTransaction().commit();
			session.flush();

		}
		catch(ConstraintViolationException e)
		{
			//perfil já está cadastrado no banco (chave duplicada)
			if (e.getErrorCode() == 1062)
				return true;
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "+e, e);
			return false;
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "+e, e);
			return false;
		}
		finally
		{
			// Rolls back only if the commit was not reached.
			if (session != null)
			{
				if (session.getTransaction().isActive())
					session.getTransaction().rollback();
				session.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Returns every profile of every host, with no host filter.
	 */
	@SuppressWarnings("all")
	public ArrayList<Perfil> buscarTudo()
	{
		Log.escreveDebug("ServAgenda","Perfil - Buscando todos os registros do banco");
		String sql = "";
		Query query = null;
		Session session = null;
		
		try
		{
			session = HibernateUtil.getSession();
			sql = "from Perfil perfil";
			query = session.createQuery(sql);
			ArrayList<Perfil> lista = (ArrayList<Perfil>) query.list();
			
			session.flush();
			return lista;

		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "+e, e);
			return null;
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
		}
	}
	
	/**
	 * Finds the profile identified by the pair of external profile id and host id; a null host
	 * makes getIdHost throw, so the method returns null.
	 */
	public Perfil buscar(int idPerfilCdrview,Host host)
	{
		Log.escreveDebug("ServAgenda","Perfil - Buscando um registro");
		String sql = "";
		Query query = null;
		Session session = null;
		try
		{
			session = HibernateUtil.getSession();
			sql = "from Perfil perfil where " +
					"perfil.idPerfilCDRview = ? and " +
					"perfil.host.idHost = ?";
			
			query = session.createQuery(sql);
			query.setInteger(0, idPerfilCdrview);
			query.setInteger(1, host.getIdHost());
			Perfil perf = (Perfil) query.uniqueResult();
			session.flush();
			
			// A missing profile is logged as an error but still returned as null, leaving the
			// caller to handle it.
			if(perf == null)
			{
				Log.escreveError("ServAgenda","ATENCAO - A CHAVE UNIQUE(perfilcdrview,idhost):(" +
						idPerfilCdrview+","+host.getIdHost()+") DO PERFIL NAO ESTA CADASTRADO NO BANCO.");
			}
			
			return perf;
			
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "+e, e);
			return null;
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
		}
	}
}
