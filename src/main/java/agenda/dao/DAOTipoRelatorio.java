/*
 * Saves and lists TipoRelatorio records through Hibernate, each method opening its own session
 * from HibernateUtil and closing it before returning. Failures are logged rather than thrown:
 * saving reports them as false and listing as null, so callers must check the result.
 */
package agenda.dao;

import agenda.beans.dominio.TipoRelatorio;
import agenda.hibernate.HibernateUtil;
import agenda.util.Log;

import java.util.ArrayList;

import org.hibernate.Query;
import org.hibernate.Session;

public class DAOTipoRelatorio 
{
	
	public DAOTipoRelatorio() 
	{
	}

	public boolean salvarOuAtualizar(TipoRelatorio tipoRelatorio) 
	{
		Log.escreveDebug("ServAgenda","Inserindo registro no banco");
		try 
		{
			Session session = HibernateUtil.getSession();
			session.beginTransaction();
			// saveOrUpdate inserts an entity without an identifier and updates one that has one,
			// so one method covers both new and existing records.
			session.saveOrUpdate(tipoRelatorio);
			session.getTransaction().commit();
			session.close();
		} 
		catch (Exception e) {
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<TipoRelatorio> buscarTudo() 
	{
		Log.escreveDebug("ServAgenda","Buscando todos os registros do banco");
		try 
		{
			Session session = HibernateUtil.getSession();
			String sql = "from TipoRelatorio tp";
			Query query = session.createQuery(sql);
			// The list is read in full here, before the session closes on the next line.
			ArrayList<TipoRelatorio> lista = (ArrayList<TipoRelatorio>) query.list();
			session.close();
			return lista;
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda", "Erro nas configurações do Hibernate: "+e,e);
		}
		// Reached only after a caught exception, so null signals an error rather than an empty
		// table.
		return null;
	}
}
