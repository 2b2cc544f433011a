/*
 * Reads and upserts report types in the tipo_relatorio table with plain JDBC, using connections
 * from ConexaoBanco and SQL pieces from DaoConstantes. salvarOuAtualizar first calls
 * checkIdTipoRelatorio, which may swap the type id for one already stored under the same name. It
 * then inserts with ON DUPLICATE KEY, so an existing id only has its name rewritten. Errors are
 * logged and reported as false or null.
 */
package agenda.dao;

import agenda.beans.dominio.TipoRelatorio;
import agenda.conexao.ConexaoBanco;
import agenda.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class DAOTipoRelatorioJDBC 
{
	public boolean salvarOuAtualizar(TipoRelatorio tipoRelatorio) 
	{
		Log.escreveDebug("ServAgenda","[JDBC - CONNECTION] Inserindo registro no banco ");
		Connection con = null;
		String sql = null;

		// Has to run before the SQL is built, because it may change the id that goes into the
		// statement.
		checkIdTipoRelatorio(tipoRelatorio);
		
		try 
		{
			con = ConexaoBanco.getConnection();
			
			// The id is placed into the text as a quoted literal. The name is bound twice: first
			// for the VALUES, then for the update clause.
			sql = DaoConstantes.INSERT+DaoConstantes.TAB_TIPO_RELATORIO+" "+
					"(id_tipo_relatorio, nome) "+
					" VALUES ( '"+tipoRelatorio.getIdTipoRelatorio()+"' , ? )"+
					DaoConstantes.ON_DUPLICATE_KEY+
					" nome = ?";

			PreparedStatement stat = con.prepareStatement(sql);
			stat.setString(1, tipoRelatorio.getNome());
			stat.setString(2, tipoRelatorio.getNome());
			stat.executeUpdate();
			stat.close();
		}  
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda","Erro ao tentar exectuar a sql de insert no banco para a tabela de tipo_relatorio: " +e,e);
			Log.escreveError("ServAgenda","SQL QUERY: "+sql);
			return false;
		}
		return true;
	}

	/**
	 * QUANDO OS IDS COINCIDEM, DEVERA SER PRIORIZADO O ID 
	 * JA GRAVADO NO BANCO PARA O MESMO NOME.
	 * @param tipoRelatorio
	 */
	public void checkIdTipoRelatorio(TipoRelatorio tipoRelatorio) 
	{
		Log.escreveDebug("ServAgenda","[JDBC - CONNECTION] Inserindo registro no banco ");
		Connection con = null;
		String sql = null;
		
		Integer idTipo = tipoRelatorio.getIdTipoRelatorio();
		
		// The stored id is looked up only when the report id equals the type id. Otherwise the
		// object keeps its own type id.
		if(tipoRelatorio.getIdRelatorio().equals(tipoRelatorio.getIdTipoRelatorio()))
		{
			try 
			{
				con = ConexaoBanco.getConnection();
				sql = "SELECT t.id_tipo_relatorio "+ 
						DaoConstantes.FROM+DaoConstantes.TAB_TIPO_RELATORIO+" t "+
						DaoConstantes.WHERE+" t.nome = ? LIMIT 1";
		
	
				PreparedStatement stat = con.prepareStatement(sql);
				stat.setString(1, tipoRelatorio.getNome());
				stat.execute();
				ResultSet rs = stat.getResultSet();
				
				// LIMIT 1 allows at most one row. When no type has this name, idTipo keeps the
				// object's original id.
				while ( rs.next() )
				{
					idTipo = rs.getInt(1);
				}
				
				if ( idTipo != tipoRelatorio.getIdTipoRelatorio() )
				{
					tipoRelatorio.setIdTipoRelatorio(idTipo);
				}
				stat.close();
			}
			catch (Exception e) 
			{
				// On failure the id is left as it was, and salvarOuAtualizar still goes on to the
				// insert.
				Log.escreveError("ServAgenda","Erro ao tentar exectuar a sql de insert no banco para a tabela de tipo_relatorio: " +e,e);
				Log.escreveError("ServAgenda","SQL QUERY: "+sql);
			}
		}
	}

	public ArrayList<TipoRelatorio> buscarTudo() 
	{
		Log.escreveDebug("ServAgenda","Buscando todos os registros do banco");
		Connection con = null;
		String sql = null;
		
		try 
		{
			con = ConexaoBanco.getConnection();
			
			sql = DaoConstantes.SELECT+" t.id_tipo_relatorio, t.nome "+ 
					DaoConstantes.FROM+DaoConstantes.TAB_TIPO_RELATORIO+" t";
			
			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			
			ArrayList<TipoRelatorio> lista = new ArrayList<TipoRelatorio>();
			
			while (rs.next()) 
			{
				// Columns are read by their table-qualified labels, matching the alias t used in
				// the SELECT.
				TipoRelatorio tipoRelatorio = new TipoRelatorio(new Integer(rs.getInt("t.id_tipo_relatorio")), rs.getString("t.nome"));
				lista.add(tipoRelatorio);
			}
			stat.close();
			
			if ( rs != null ){rs.close();}
			return lista;
		}
		catch (Exception e) 
		{
			Log.escreveError("ServAgenda","Erro ao tentar buscar tipo de relatorio no banco: "+e.getMessage(),e);
			Log.escreveError("ServAgenda","SQL QUERY: "+sql);
		}
		// Null only follows an exception. An empty table gives an empty list.
		return null;
	}
}
