/*
 * Reads and writes Agenda schedule records through Hibernate, keeping most lookups scoped to the
 * host whose IP comes from ConfigXml. Each method opens its own session from HibernateUtil, runs
 * one HQL query or one save inside a transaction, and closes the session in a finally block. The
 * host record is fetched through a shared DAORelatorioCfg. On any exception a method logs it and
 * returns null or false rather than propagating, so callers must test the result.
 */
package agenda.dao;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Agenda.STATUS;
import agenda.beans.dominio.Host;
import agenda.beans.dominio.RelatoriosCfg;
import agenda.beans.outros.ConfigXml;
import agenda.hibernate.HibernateUtil;
import agenda.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Classe que faz acesso no banco para manipular as entidades agendas
 * 
 */
@SuppressWarnings("all")
public class DAOAgenda
{
	/**
	 * Used only for buscarHost, to turn the configured IP into the Host entity that inserts,
	 * updates and profile-scoped queries attach to.
	 */
	private DAORelatorioCfg daoRelatorioCfg = new DAORelatorioCfg(); 
	
	/**
	 * Looks up a single schedule by primary key without any host filter, returning null both when
	 * no row matches and when the query fails.
	 */
	public Agenda buscar(int idAgenda)
	{
		Log.escreveDebug("ServAgenda",
				"(Agenda) Agenda:buscar(0) - Buscando " + "registro no banco");
		Agenda agenda = null;
		String sql = "";
		Query query = null;
		Session session = null;

		try
		{
			session = HibernateUtil.getSession();
			HibernateUtil.refresh(session);
			sql = 	  "from Agenda agenda where "
					+	"agenda.idAgenda = ?";
			
			query = session.createQuery(sql);
			query.setInteger(0, idAgenda);
			// uniqueResult yields null for no match and throws if the id matched more than one
			// row, which the catch turns into a null return.
			agenda = (Agenda) query.uniqueResult();
			
			session.flush();

		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);
			return agenda = null;
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
		}

		return agenda;
	}
	
	/**
	 * Returns schedules in the given status that belong to the configured host's IP; the enum is
	 * bound by its name, so the column is compared as text.
	 */
	public ArrayList<Agenda> buscar(STATUS statusAgenda)
	{
		Log.escreveDebug("ServAgenda","ArrayList<agenda> Agenda:buscar(1) - Buscando "
				+ "registro no banco");
		String sql = "";
		Query query = null;
		Session session = null;
		try
		{
			session = HibernateUtil.getSession();
			sql = 	 "from Agenda agenda where "
					+ "agenda.status = ? AND " 
					+ "agenda.relatoriosCfg.host.ip = ?" ;
			
			query = session.createQuery(sql);
			
			query.setString(0, statusAgenda.name());
			query.setString(1, ConfigXml.getInstance().getIp());
			
			ArrayList<Agenda> lista = (ArrayList<Agenda>) query.list();
			
			session.flush();
			return lista;

		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);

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
	 * Shortcut for the non-distinct variant below.
	 */
	public ArrayList<Agenda> buscar(boolean historico)
	{
		return this.buscar(historico,false);
	}

	/**
	 * Lists schedules of the configured host filtered by the history flag; the distinct form also
	 * drops CANCELADO rows and groups by name, so it yields one row per schedule name ordered by
	 * name.
	 */
	public	ArrayList<Agenda> buscar(boolean historico,boolean distinct)
	{
		Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscar(2) - Buscando "
				+ "registro no banco");
		String sql = "";
		Query query = null;
		Session session = null;
		
		try
		{
			session = HibernateUtil.getSession();
			if(distinct)
			{
				sql = 	  "from Agenda agenda" +
							  " where agenda.eh_historico = ?"+
							  " and agenda.status <> 'CANCELADO'" +
							  " and agenda.relatoriosCfg.host.ip = ? " +
							  " group by agenda.nome "+
							  "order by agenda.nome";
			}else{
				sql = 	  "from Agenda agenda" +
						  " where agenda.eh_historico = ? " +
						  " and agenda.relatoriosCfg.host.ip = ? " +
						  " order by " +
						  "agenda.relatoriosCfg.perfil.nome," +
						  "agenda.relatoriosCfg.tipoRelatorio.nome," +
						  "agenda.relatoriosCfg.nome";
				//ordenacao: nome do perfil,nome do tipo do relatorio,nome do relatorio
			}
			// Both query texts use the same two placeholders in the same order, so the bindings
			// below serve either branch.
			query = session.createQuery(sql);
			query.setBoolean(0, historico);
			query.setString(1, ConfigXml.getInstance().getIp());
			ArrayList<Agenda> lista = (ArrayList<Agenda>) query.list();
			
			session.flush();
			return lista;

		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);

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
	 * Builds the HQL by hand: buscaTudo true drops the host filter, and an empty status list drops
	 * the status filter, while the history flag is always applied.
	 */
	public ArrayList<Agenda> buscarTudo(ArrayList<STATUS> listaStatus,boolean buscaTudo,boolean ehHistorico)
	{
		Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscarTudo(0) - Buscando "
				+ "todos os registros do banco");
		String sql = "";
		Query query = null;
		Session session = null;
		try
		{
			session = HibernateUtil.getSession();
			sql = "from Agenda agenda ";
			
			if(!buscaTudo)
			{
				sql+="where agenda.relatoriosCfg.host.ip = ? ";
				// Status names are written into the text as literals, not placeholders, so they
				// never shift the parameter indexes bound later.
				if(listaStatus.size()!=0)
				{
					sql+=" and agenda.status IN(";
					for (Iterator iter = listaStatus.iterator(); iter.hasNext();)
					{
						STATUS status = (STATUS) iter.next();
						sql+="'"+status.name()+"',";
					}
					// Removes the trailing comma; for statuses A and B the text goes from
					// "IN('A','B'," to "IN('A','B') ".
					sql = sql.substring(0,sql.lastIndexOf(","))+") ";
				}
				sql+=" and agenda.eh_historico = ?";
			}else{
				if(listaStatus.size()!=0)
				{
					sql+=" where agenda.status IN(";
					for (Iterator iter = listaStatus.iterator(); iter.hasNext();)
					{
						STATUS status = (STATUS) iter.next();
						sql+="'"+status.name()+"',";
					}
					sql = sql.substring(0,sql.lastIndexOf(","))+") ";
					sql+=" and agenda.eh_historico = ?";
				}else{
					sql+=" where agenda.eh_historico = ?";				
				}	}
			
			// With the host filter the IP is parameter 0 and the history flag parameter 1; without
			// it the history flag is the only parameter, at index 0.
			query = session.createQuery(sql);
			if(!buscaTudo)
			{
				query.setString(0,ConfigXml.getInstance().getIp());
				query.setBoolean(1,ehHistorico);
			}else{
				query.setBoolean(0,ehHistorico);
				
			}
			ArrayList<Agenda> lista = (ArrayList<Agenda>) query.list();
			
			session.flush();
			return lista;

		}catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);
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
	 * Lists schedules whose report configuration's profile has the given profile id and belongs to
	 * the configured host, matched by host id rather than IP, optionally narrowed to a status
	 * list.
	 */
	public ArrayList<Agenda> buscar(ArrayList<STATUS> listaStatus,int idPerfil,boolean isHistorico)
	{
		Log.escreveDebug("ServAgenda",
				"ArrayList<Agenda> Agenda:buscarTudo(1) - Buscando "
						+ "todos os registros do banco");
		String sql = "";
		Query query = null;
		Session session = null;
		try
		{
			session = HibernateUtil.getSession();
			sql = "from Agenda agenda ";
			// If buscarHost yields null, host.getIdHost() below throws and the method returns
			// null.
			Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
			if(listaStatus.size()>0)
			{
				sql+=" where agenda.status IN(";
				for (Iterator iter = listaStatus.iterator(); iter.hasNext();)
				{
					STATUS status = (STATUS) iter.next();
					sql+="'"+status.name()+"',";
				}
				sql = sql.substring(0,sql.lastIndexOf(","))+") ";
				sql+=" and agenda.relatoriosCfg.perfil.idPerfilCDRview = ?" +
					 " and agenda.relatoriosCfg.perfil.host.id = ?" +
					 " and agenda.eh_historico = ?";
			}else{
				sql+=" where agenda.relatoriosCfg.perfil.idPerfilCDRview = ?" +
					 " and agenda.relatoriosCfg.perfil.host.id = ?" +
					 " and agenda.eh_historico = ?";
			}
			
			// The three placeholders keep the same order in both branches, since the status list
			// is inlined as literals.
			query = session.createQuery(sql);
			query.setInteger(0,idPerfil);
			query.setInteger(1,host.getIdHost());
			query.setBoolean(2,isHistorico);
			
			Log.escreveInfo("ServAgenda",query.toString());
			
			ArrayList<Agenda> lista = (ArrayList<Agenda>) query.list();
			
			session.flush();
			return lista;

		}catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);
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
	 * Método NÃO deve ser usado pois não compara com os dados do host.
	 */
	@Deprecated
	public ArrayList<Agenda> buscarTudoERROR(ArrayList<STATUS> listaStatus, boolean isHistorico)
	{
		Log.escreveDebug("ServAgenda",
				"ArrayList<Agenda> Agenda:buscarTudo(2) - Buscando "
						+ "todos os registros do banco");
		String sql = "";
		Query query = null;
		Session session = null;
		try
		{
			session = HibernateUtil.getSession();
			sql = "from Agenda agenda ";

			if(listaStatus.size()>0)
			{
				sql+=" where agenda.status IN(";
				for (Iterator iter = listaStatus.iterator(); iter.hasNext();)
				{
					STATUS status = (STATUS) iter.next();
					sql+="'"+status.name()+"',";
				}
				sql = sql.substring(0,sql.lastIndexOf(","))+") ";
				sql+=" and agenda.eh_historico = ?";
			}else{
				sql+=" where agenda.eh_historico = ?";				
			}

			
			query = session.createQuery(sql);
			// Only the history flag is bound, so schedules of every host are returned.
			query.setBoolean(0,isHistorico);

			ArrayList<Agenda> lista = (ArrayList<Agenda>) query.list();
			
			session.flush();
			return lista;

		}catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);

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
	 * Same filters as buscar(STATUS), but the status is matched with LIKE against the enum name
	 * and the list is returned after the finally block.
	 */
	public	ArrayList<Agenda> buscarPorStatus(STATUS status)
	{
		Log.escreveDebug("ServAgenda","ArrayList<Agenda> Agenda:buscarPorStatus - Buscando "
				+ "registro no banco");
		ArrayList<Agenda> lista = null;
		String sql = "";
		Query query = null;
		Session session = null;
		
		try
		{
			session = HibernateUtil.getSession();
			sql = 	  "from Agenda agenda" +
						  " where agenda.status LIKE ? AND " +
						  "agenda.relatoriosCfg.host.ip = ?";
			//seta o ip do host que esta sendo gerenciado para 
			//conseguir selecionar apenas as agendas pendentes desse host.
			query = session.createQuery(sql);
			query.setString(0, status.name());
			query.setString(1, ConfigXml.getInstance().getIp());
			lista = (ArrayList<Agenda>) query.list();
			
			session.flush();

		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);

			return lista = null;
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
		}

		return lista;
	}
	
	/**
	 * Persists a new schedule after binding both its report configuration and that configuration's
	 * profile to the configured host, replacing any host already set; the host previously on the
	 * configuration is logged first.
	 */
	public Agenda inserir(Agenda agenda)
	{
		Log.escreveDebug("ServAgenda","Agenda inserir- Inserindo registro no banco");
		String nomeRel= "";
		String nomePerfil = "";
		String nomeAgenda = "";
		Session session = null;
		
		try
		{
			Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
			if(agenda.getRelatoriosCfg().getHost() != null) 
				Log.escreveInfo("ServAgenda",agenda.getRelatoriosCfg().getHost().getIp()+" - "+agenda.getRelatoriosCfg().getHost().getNome()+"\n");
			Log.escreveInfo("ServAgenda",host.getIp()     +" - "+host.getNome()+"\n");
			agenda.getRelatoriosCfg().setHost(host);
			agenda.getRelatoriosCfg().getPerfil().setHost(host);
			
			session = HibernateUtil.getSession();
			session.beginTransaction();
			// save assigns the generated id to the passed object, which is why the log below can
			// print getIdAgenda and the same instance is returned.
			session.save(agenda);
			session.getTransaction().commit();
			session.flush();
			nomeAgenda  = agenda.getNome();
			RelatoriosCfg rel = agenda.getRelatoriosCfg();
			if(rel!=null)
			{
			nomeRel = rel.getNome();
			nomePerfil = rel.getPerfil().getNome();
			}
			Log.escreveInfo("ServAgenda","\n" +
					"-------------------------------------\n" +
					"-\tNome Perfil: "+nomePerfil +"\n"+
					"-\tNome Relatorio: "+nomeRel +"\n"+
					"-\tNome Agenda: "+nomeAgenda +"\n"+
					"-\tId Agenda: "+agenda.getIdAgenda() +"\n"+
					"-\tData Agenda: "+agenda.getExecutadoEm() +"\n"+
					"-\tHost: "+agenda.getRelatoriosCfg().getHost().getIp()+"\n"+
					"-------------------------------------\n");
			
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage(), e);
			return null;
		}
		finally
		{
			if (session != null)
			{
				// The transaction is still active only when an exception struck before commit, so
				// this undoes a partial insert and does nothing on success.
				if (session.getTransaction().isActive())
					session.getTransaction().rollback();
				session.close();
			}
		}

		return agenda;
	}
	
	/**
	 * Saves or updates a schedule after attaching the configured host to its report configuration,
	 * though not to the profile, unlike inserir.
	 */
	public boolean atualizar(Agenda agenda)
	{
		Log.escreveDebug("ServAgenda","Agenda atualizar - Atualizando registro do banco");
		Session session = null;
		
		// The lock is on the class, so updates from every DAOAgenda instance in the process run
		// one at a time.
		synchronized (DAOAgenda.class)
		{
			try
			{
				Host host = daoRelatorioCfg.buscarHost(ConfigXml.getInstance().getIp());
				agenda.getRelatoriosCfg().setHost(host);
				
				Log.escreveDebug("ServAgenda","Atualizando agenda ("+agenda.getIdAgenda()+") status:"+agenda.getStatus().name());
				
				session = HibernateUtil.getSession();
				session.beginTransaction();
				// saveOrUpdate inserts the schedule if it has no identifier yet, so this also
				// works for unsaved objects.
				session.saveOrUpdate(agenda);
				session.getTransaction().commit();
				session.flush();
			}
			catch (Exception e)
			{
				Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: " + e.getMessage(),e);
				return false;
			}
			finally
			{
				if (session != null)
					session.close();
			}
			return true;
		}
	}
	
	/**
	 * Removes a schedule by id with a bulk HQL delete, bypassing loading the entity.
	 */
	public boolean deletar(int idAgenda)
	{
		Log.escreveDebug("ServAgenda","Agenda deletar - Deletando registro do banco");
		String sql = "";
		Query query = null;
		Session session = null;

		try
		{
			session = HibernateUtil.getSession();
			session.beginTransaction();
			sql = "delete from Agenda agenda where" +
					" agenda.idAgenda = ? ";
			
			query = session.createQuery(sql);
			query.setInteger(0, idAgenda);
			// The affected-row count is ignored, so an id with no matching row still returns true.
			query.executeUpdate();
			session.getTransaction().commit();
			session.flush();

		}
		catch (Exception e)
		{
			e.getStackTrace();
			Log.escreveError("ServAgenda","Erro nas configurações do Hibernate: "
					+ e.getMessage());
			return false;
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
		}
		return true;
	}
	
}
