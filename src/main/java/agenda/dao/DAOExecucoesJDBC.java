/*
 * Reads and writes rows of the Datas_execucoes table, where each row ties an agenda id to a
 * scheduled timestamp and an executou flag stored as 0 or 1, together with a row id and, for some
 * updates, an execution time and file name. Each method gets a connection from ConexaoBanco,
 * builds its SQL, runs it through a Statement or PreparedStatement, and maps the rows to
 * PeriodosExecutados objects or Timestamp values. When a caught exception occurs, the method logs
 * it with the query or statement text and returns null, false or its default. insereAgendaNovoAno
 * builds one timestamp per day of the current year and hands the list to insereExecucoes; the
 * other methods read or change the executou flag, find the next, last or pending dates, or delete
 * rows. Apart from the sdf formatter and the calendar constants, no state is kept between calls.
 */
package agenda.dao;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.PeriodosExecutados;
import agenda.conexao.ConexaoBanco;
import agenda.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class DAOExecucoesJDBC
{
	/**
	 * Formats with second precision and no fractional part; updateDatasExecucoes uses it for the
	 * data_execucao value and for the scheduled date it matches.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Used with ULTIMO_MES_ANO to set a calendar to the last day of December in
	 * insereAgendaNovoAno.
	 */
	private final int ULTIMO_DIA_ANO = 31;

	// Meses do GregorianCalendar comecam em 0 (dezembro = 11)
	private final int ULTIMO_MES_ANO = 11;

	/**
	 * Used with PRIMEIRO_MES_ANO, which is 0 (January), to set a calendar to the first day of the
	 * year.
	 */
	private final int PRIMEIRO_DIA_ANO = 1;

	private final int PRIMEIRO_MES_ANO = 0;

	/**
	 * Holds no state of its own; each method gets its own connection when it is called.
	 */
	public DAOExecucoesJDBC()
	{
	}

	//Inicio execucoes
	public ArrayList<PeriodosExecutados> recuperaGapExecucoes(Agenda agenda, boolean isAgendasExecutadas)
	{
		// Returns the agenda's rows dated from getInicio() to getUltimaExec(), with both ends
		// included because BETWEEN is inclusive, whose executou matches the flag, ordered by date.
		// Each row becomes a PeriodosExecutados that carries the given agenda, its flag and its
		// row id. The result is an empty list when no row matches, and null when an exception is
		// caught.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar execucoes passadas");

		PeriodosExecutados p;
		String sql = "";
		Connection con = null;
		try
		{
			con = ConexaoBanco.getConnection();
			// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.f form, which is quoted as a string
			// literal. The flag becomes the digit 1 or 0, so passing true yields "d.executou = 1".
			// A null getUltimaExec() throws here, and the broad catch turns that into a null
			// result.
			sql = " SELECT " + "d.data" + ", " + "d.executou" + ", " + "d.id" + " "
					+ " FROM "+ " Datas_execucoes " + " d " + " WHERE "
					+ "d.id_agenda" + " = " + (agenda.getIdAgenda()).toString() + " AND "
					+ "d.data" + " BETWEEN " + "\"" + agenda.getInicio().toString() + "\"" + " AND "
					+ "\"" + agenda.getUltimaExec().toString() + "\"" + " AND "
					+ "d.executou" + " = " + (new Integer((isAgendasExecutadas ? 1 : 0))).toString()
					+ " ORDER BY " + "d.data";

			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			ArrayList<PeriodosExecutados> lista = new ArrayList<PeriodosExecutados>();

			while (rs.next())
			{
				// Values are read with the same alias-qualified labels that the SELECT list uses.
				p = new PeriodosExecutados(rs.getTimestamp("d.data"));
				p.setAgenda(agenda);
				p.setExecutado(rs.getInt("d.executou") == 1);
				p.setId(rs.getInt("d.id"));

				lista.add(p);
			}

			stat.close();
			if (rs != null)
			{
				rs.close();
			}

			return lista;
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
		}

		return null;
	}
	//Fim execucoes 

	//Inicio execucoes
	public ArrayList<PeriodosExecutados> recuperaExecucoesPassada(Integer idAgenda, Timestamp dataInicio, Timestamp dataFinal, boolean isAgendasExecutadas)
	{
		// Works like recuperaGapExecucoes, but the bounds and agenda id come from the caller.
		// There is no ORDER BY, so the list follows the order the database returns, and the row id
		// is not read. The result is null when an exception is caught.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar execucoes passadas");

		PeriodosExecutados p;
		String sql = "";
		Connection con = null;
		// Created once and reused inside the loop, but buscar(idAgenda) is still called once per
		// row, so n rows cost n lookups of the same agenda.
		DAOAgendaJDBC daoAgendaJDBC = new DAOAgendaJDBC();
		try
		{
			con = ConexaoBanco.getConnection();
			sql = " SELECT " 
					+ "d.data" + ", " 
					+ "d.executou" + " "
					+ " FROM " + " Datas_execucoes " + " d " 
					+ " WHERE " + "d.id_agenda" + " = " + (idAgenda).toString() + " AND " 
					+ "d.data" + " BETWEEN " + "\"" + dataInicio.toString() + "\"" + " AND "
					+ "\"" + dataFinal.toString() + "\"" + " AND " 
					+ "d.executou" + " = "+(new Integer( (isAgendasExecutadas) ? 1 : 0 ) ).toString();

			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			ArrayList<PeriodosExecutados> lista = new ArrayList<PeriodosExecutados>();

			while (rs.next())
			{
				p = new PeriodosExecutados(rs.getTimestamp("d.data"));
				p.setAgenda(daoAgendaJDBC.buscar(idAgenda));
				p.setExecutado(rs.getInt("d.executou") == 1);

				lista.add(p);
			}

			stat.close();
			if (rs != null)
			{
				rs.close();
			}

			return lista;
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
		}

		return null;
	}
	//Fim execucoes

	//Inicio execucoes
	public boolean isDataExecutada(Timestamp data, Agenda agenda){
		// Asks the database whether a row exists with exactly this timestamp, executou = 1 and the
		// agenda's id. EXISTS always yields a single row holding 1 or 0, which becomes the
		// boolean. The method returns false when an exception is caught.
		Log.escreveDebug("ServAgenda", " Verifica se a data já foi executada");
		
		String sql = "";
		Connection con = null;
		boolean ret = false;
		Integer existeData = new Integer(0);
		
		try
		{
			con = ConexaoBanco.getConnection();
			sql = "  SELECT " +  " EXISTS " + 
				  "("+
					  " SELECT " + " * " + 
					  " FROM "+ " Datas_execucoes " + " d " + " WHERE "+
					  " d.data " + " = " + "\"" + data.toString() + "\" " + " AND " + 
					  " d.executou " + " = " + " 1 " +  " AND " + 
					  " d.id_agenda " + " = " + agenda.getIdAgenda() +
				  " )";

			
				Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			
			// If no row came back, existeData keeps its initial 0 and the result is false.
			while(rs.next())
				existeData =  rs.getInt(1);

			// Any non-zero value counts as existing, so an EXISTS result of 1 gives true.
			ret = existeData != 0;
			
			stat.close();
			if (rs != null)
			{
				rs.close();
			}

			return ret;
			
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
		}
		return ret;
		
	}

	//Fim execucoes

	//Inicio execucoes 
	public boolean isHistoricoConfGerado(Agenda agenda)
	{
		// Returns true if the agenda has at least one row of any flag. Only whether a first row
		// exists is checked. Only SQLException is caught, so any other exception reaches the
		// caller.
		Log.escreveDebug("ServAgenda", "(Execucao) - Verifica se esse historico já tem dados gerados");

		String sql = "";
		Connection con = null;
		Statement stat = null;

		try
		{
			con = ConexaoBanco.getConnection();
			sql = " SELECT " + "d.data" + ", " + "d.executou" + ", " + "d.id" + " "
					+ " FROM "+ " Datas_execucoes " + " d " + " WHERE "
					+ "d.id_agenda" + " = " + (agenda.getIdAgenda()).toString();

			stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			boolean gerado = rs.next();
			rs.close();
			stat.close();
			return gerado;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			// Logs the Statement object rather than the sql string; if createStatement failed,
			// this prints null.
			Log.escreveError("ServAgenda", "SQL QUERY: " + stat);
			return false;
		}
	}

	//Fim execucoes

	/** Insere automaticamente na lista de banco de dados, as datas de execução */
	//Inicio execucoes 
	public boolean insereExecucoes(Agenda agenda, ArrayList<Timestamp> listaData)
	{
		// Sends one multi-row INSERT IGNORE with a (?,?,?) group per timestamp; each group binds
		// the agenda id, the timestamp and 0. With INSERT IGNORE, rows that would break a unique
		// or primary key are skipped instead of failing the whole statement. A null or empty list
		// returns false without any database access.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar execucoes passadas");

		String sql = "";
		Connection con = null;
		PreparedStatement pst = null;
		
		if(listaData != null && !listaData.isEmpty()){
			try
			{
				con = ConexaoBanco.getConnection();

				sql = " " 
						+ "INSERT IGNORE INTO " + " " + " Datas_execucoes " + " " + " (id_agenda, data, executou) "
						+ " VALUES ";
				// With three dates this yields " VALUES (?,?,?),(?,?,?),(?,?,?),", and the next
				// step trims the trailing comma.
				for (int i = 0; i < listaData.size(); i++)
					sql += "(?,?,?),";

				// The guard above ensures the list is not empty, so the last character is always a
				// comma from the loop.
				sql = sql.substring(0, sql.length() - 1);

				int indexAgenda = 1, indexData = 2, indexFlag = 3;
				pst = con.prepareStatement(sql);

				for (Timestamp timestamp : listaData)
				{
					pst.setInt(indexAgenda, agenda.getIdAgenda());
					pst.setTimestamp(indexData, timestamp);
					pst.setInt(indexFlag, 0);

					// Moves every index forward by three: the first group uses 1,2,3, the next
					// uses 4,5,6, then 7,8,9. Group k, counted from 0, uses positions 3k+1 to
					// 3k+3.
					indexAgenda = indexFlag + 1;
					indexData = indexAgenda + 1;
					indexFlag = indexData + 1;
				}

				System.out.println(pst.toString());

				pst.executeUpdate();

				pst.close();
				// Returns true once executeUpdate completes, whatever number of rows the IGNORE
				// actually added.
				return true;
			}
			catch (SQLException e)
			{
				Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
				Log.escreveError("ServAgenda", "SQL QUERY: " + pst);
			}
		}

		return false;
	}

	//Fim execucoes

	//Inicio execucoes 
	public boolean updateExecucoes(Agenda agenda, ArrayList<Timestamp> listaData)
	{
		// Sets executou to 0 on the agenda's rows whose data is in the list; parameter 1 is always
		// bound to 0. Parameter 2 is the agenda id, and the dates start at position 3, so two
		// dates build "IN (?,?)" bound at positions 3 and 4. A null list throws
		// NullPointerException, which is not caught here.
		Log.escreveDebug("ServAgenda", "(Execucao) - Dar update em execuções passadas.");

		String sql = "";
		Connection con = null;
		PreparedStatement pst = null;
		try
		{
			con = ConexaoBanco.getConnection();

			sql = " " 
					+ "UPDATE " + " " + " Datas_execucoes " + " " + " SET executou = ? "
					+ " WHERE id_agenda = ? AND data IN (";
			// With an empty list no "?," is added, so the trim below removes the opening
			// parenthesis instead. The statement then fails to parse, and the method logs the
			// error and returns false.
			for (int i = 0; i < listaData.size(); i++)
				sql += "?,";

			sql = sql.substring(0, sql.length() - 1);
			sql += ")";

			int indexData = 3;
			pst = con.prepareStatement(sql);
			pst.setInt(1, 0);
			pst.setInt(2, agenda.getIdAgenda());

			for (Timestamp timestamp : listaData)
			{
				pst.setTimestamp(indexData, timestamp);
				indexData++;
			}

			System.out.println(pst.toString());

			pst.executeUpdate();

			pst.close();
			return true;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + pst);
		}

		return false;
	}

	//Fim execucoes

	//Inicio execucoes 
	public boolean removeExecucoes(Agenda agenda)
	{
		// Deletes every row of the agenda, whatever its flag. Returns true when the DELETE runs,
		// even if no row was removed.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		Statement st = null;

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " " +
					" DELETE FROM "
					+ " Datas_execucoes " + " WHERE " + " id_agenda" + " = " + (agenda.getIdAgenda()).toString();

			st = con.createStatement();
			st.executeUpdate(sql);

			st.close();
			return true;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
			return false;
		}

	}
	//Fim Execucoes

	public static boolean removeExecucoes(int idAgenda)
	{
		// Static form that takes the raw id, so it can run without a DAO instance; it runs the
		// same DELETE as the instance method.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		Statement st = null;
		boolean ret = false;

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " " +
					" DELETE FROM "+ " Datas_execucoes " + " WHERE " + " id_agenda "
					+ "=" + Integer.toString(idAgenda);

			st = con.createStatement();
			st.executeUpdate(sql);

			st.close();
			ret = true;
			return ret;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "[removeExecucoes] Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
			return false;
		}
	}

	//Captura da última execução com o estado de execução informado
	//Inicio execucoes 
	public PeriodosExecutados recuperaUltimaExecucao(Agenda agenda, boolean executada)
	{
		// Selects the agenda's rows with the given flag. The boolean is concatenated as the word
		// true or false, which MySQL reads as 1 or 0. There is no ORDER BY, so the result is
		// whichever row the database returns last; null when none match. The executado field of
		// the result is not set.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		Statement st = null;

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " SELECT  " + "d.data" + ", " + "d.executou" + ", " + "d.id" + " "
					+ " FROM "
					+ " Datas_execucoes " + " " + "d" + " " + " WHERE "
					+ "d.id_agenda" + " = " + (agenda.getIdAgenda()).toString() + " AND "
					+ "d.executou" + " = " + executada;

			st = con.createStatement();

			st.execute(sql);

			ResultSet rs = st.getResultSet();

			PeriodosExecutados p = null;
			while (rs.next())
			{
				// Each row replaces p, so only the final row read is returned.
				p = new PeriodosExecutados();
				p.setAgenda(agenda);
				p.setData(rs.getTimestamp("d.data"));
				p.setId(rs.getInt("d.id"));
			}

			st.close();
			if (rs != null)
			{
				rs.close();
			}
			return p;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
			return null;
		}
	}

	//Último período da agenda
	public PeriodosExecutados recuperaUltimaData(Agenda agenda)
	{
		// Returns the agenda's row with the highest id, chosen by ORDER BY id DESC LIMIT 1,
		// holding its date and id. Returns null when the agenda has no rows or when an
		// SQLException is caught.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		Statement st = null;

		try
		{
			con = ConexaoBanco.getConnection();
			sql = " SELECT  " + "d.data" + ", " + "d.executou" + ", " + "d.id" + " "
					+ " FROM "+ " Datas_execucoes " + " " + "d" + " " + " WHERE "
					+ "d.id_agenda" + " = " + (agenda.getIdAgenda()).toString() + " "
					+ "ORDER BY " + "d.id"	+ "  DESC LIMIT 1";

			st = con.createStatement();

			// Prints the plain Statement, which was created without SQL text, before the query
			// runs.
			System.out.println(st.toString());
			
			st.execute(sql);

			ResultSet rs = st.getResultSet();

			PeriodosExecutados p = null;
			while (rs.next())
			{
				p = new PeriodosExecutados();
				p.setAgenda(agenda);
				p.setData(rs.getTimestamp("d.data"));
				p.setId(rs.getInt("d.id"));
			}

			st.close();
			if (rs != null)
			{
				rs.close();
			}

			return p;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
			return null;
		}

	}
	
	//Fim Data do período

	//Atualizando período de execução para executou
	public void updatePeriodoExecutado(Agenda agenda, boolean isExecutado, PeriodosExecutados periodo)
	{

		// Sets executou to 1 or 0 on the single row whose id is periodo.getId(); the row is found
		// by that id alone. Nothing is returned, so a failure is only visible in the log. A null
		// periodo throws before the try.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		Statement st = null;

		Integer executado = new Integer((isExecutado ? 1 : 0));
		Integer idPeriodo = new Integer(periodo.getId());

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " UPDATE "+ " " + " Datas_execucoes " + " " + " d"
					+ " SET " + " "
					+ "d.executou" + " = " + executado.toString()
					+ " WHERE " + " "
					+ "d.id" + " = " + idPeriodo.toString();

			st = con.createStatement();

			System.out.println(st.toString());
			
			st.executeUpdate(sql);

			st.close();
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
		}

	}

	//Fim Atualizando

	/** Recupera a proxima execucao que deverá ser feita */
	//Inicio execucoes 
	public Timestamp recuperaProximaExecucao(Agenda agenda)
	{
		// Finds the agenda's next scheduled timestamp. If there is a last execution, it takes the
		// earliest row strictly after it. Otherwise it takes the row at exactly getInicio(), for a
		// first run. Returns null when no row qualifies.
		Log.escreveDebug("ServAgenda", "(Execucao) - Recupera a proxima execucao a ser feita");

		String sql = "", apartir = ">";
		Connection con = null;
		Statement st = null;
		Timestamp time = null;

		Timestamp data = null;

		data = agenda.getUltimaExec();

		// For example, with daily rows at 08:00 and a last execution at 08:00 today, the ">"
		// comparison picks 08:00 tomorrow. With no last execution, "=" matches only the start
		// timestamp itself.
		if (data == null)
		{
			data = agenda.getInicio();
			apartir = "= ";
		}

		try
		{

			con = ConexaoBanco.getConnection();

			sql = " " 
					+ "SELECT " + " " + " d.data " + " " + " FROM "+ " Datas_execucoes "
					+ " " + "d" + " " + " WHERE " + "d.id_agenda" + " = "+ (agenda.getIdAgenda()).toString() + " AND " 
					+ " d.data " + apartir
					+ "\""	+ data + "\"" + " "
					+ " ORDER BY " + " d.data LIMIT 1 ";

			st = con.createStatement();

			st.execute(sql);

			ResultSet rs = st.getResultSet();

			// LIMIT 1 means this loop runs at most once.
			while (rs.next())
			{
				time = rs.getTimestamp("d.data");
			}

			st.close();
			if (rs != null)
			{
				rs.close();
			}

		
			
			return time;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar proxima execucao do historico id = " + (agenda.getIdAgenda()).toString() + " (Log) : " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
		}

		return time;
	}

	/** Recupera a proxima execucao que deverá ser feita */
	public Timestamp recuperaProximaExecucao(Agenda agenda, Date dataExecAnterior)
	{
		// Same strict "later than" lookup, but it starts from a caller-given date and has no
		// fallback to getInicio(). A null dataExecAnterior throws at the conversion, outside the
		// try.
		Log.escreveDebug("ServAgenda", "(Execucao) - Recupera a proxima execucao a ser feita");

		String sql = "", apartir = ">";
		Connection con = null;
		Statement st = null;
		// Converting to Timestamp makes the literal use the Timestamp text form, including
		// fractional seconds.
		Timestamp data = new Timestamp(dataExecAnterior.getTime());
		Timestamp time = null;

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " " 
					+ "SELECT " +  "d.data "
					+ " FROM " + "Datas_execucoes "	+ "d"
					+ " WHERE " + "d.id_agenda" + " = "+ (agenda.getIdAgenda()).toString() + " AND " 
					+ "d.data " + apartir
					+ "\""	+ data + "\"" + " "      
					+ " ORDER BY " + " d.data LIMIT 1 ";

			st = con.createStatement();

			st.execute(sql);

			ResultSet rs = st.getResultSet();

			while (rs.next())
			{
				time = rs.getTimestamp("d.data");
			}

			st.close();
			if (rs != null)
			{
				rs.close();
			}

			return time;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar proxima execucao do historico id = " + (agenda.getIdAgenda()).toString() + " (Log) : " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
		}

		return time;
	}

	/** Atualiza o estado de execução da agenda no dia informado */
	public void updatePeriodoExecutado(Agenda agenda, Date dia, boolean isExecutado)
	{

		// Matches the row by its exact timestamp and agenda id, not by row id. A date that differs
		// from the stored value, even in milliseconds, which appear in the literal, updates no
		// rows and reports nothing.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		Statement st = null;

		String strDia = new Timestamp(dia.getTime()).toString();
		Integer executado = new Integer((isExecutado ? 1 : 0));

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " " 
					+ "UPDATE " + " " + " Datas_execucoes "+ " " + " d"+ " " 
					+ "SET" + " " + "d.executou"+ " = " 
					+ executado.toString() +" " + "WHERE"+ " "
					+ "d.data" + " = " + "\"" + strDia+ "\""
					+ " AND " + "d.id_agenda" + " = " + (agenda.getIdAgenda()).toString();

			st = con.createStatement();
			System.out.println(st.toString());
			st.executeUpdate(sql);

			st.close();
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
		}

	}

	//Fim execucoes

	//Datas ainda não executadas até o fim do dia atual (do banco Datas_execucoes)
	public ArrayList<Timestamp> buscaTodasDataParaExecutar(Agenda agenda)
	{
		// Returns the agenda's pending dates (executou = 0) that fall before the end of today, in
		// ascending order. Earlier days that were never run are included. Returns an empty list
		// when none are pending and null when an exception is caught.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar execucoes passadas");

		String sql = "";
		Connection con = null;
		try
		{
			con = ConexaoBanco.getConnection();

			// Uses the current JVM time in the default time zone, moved to 23:59:59. The formatter
			// drops milliseconds, and because the comparison is strict, a row at exactly 23:59:59
			// today is left out.
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(new Date());
			gc.set(GregorianCalendar.HOUR_OF_DAY, 23);
			gc.set(GregorianCalendar.MINUTE, 59);
			gc.set(GregorianCalendar.SECOND, 59);

			// This local formatter hides the sdf field inside this method.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			sql = " SELECT " + " d.data" + " FROM "+ " Datas_execucoes " + " d " + " WHERE "
					+ "d.id_agenda" + " = " + (agenda.getIdAgenda()) + " AND "
					+ " d.executou" + "=" + "0" + " AND "
					+ " d.data" + " < '" + sdf.format(gc.getTime()) + "' "
					+ " ORDER BY " + "d.data";

			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			ArrayList<Timestamp> lista = new ArrayList<Timestamp>();
			while (rs.next())
				lista.add(rs.getTimestamp(1));

			stat.close();
			if (rs != null)
				rs.close();

			return lista;
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar periodos de execucao da agenda/historico id("+agenda.getIdAgenda()+") --  " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
		}
		return null;
	}

	public Timestamp buscaUltimaDataParaExecutar(Agenda agenda)
	{
		// Returns the latest date among all the agenda's rows, whatever their flag. MAX over no
		// rows still gives one row holding SQL NULL, so getTimestamp returns null in that case.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar execucoes passadas");

		String sql = "";
		Connection con = null;
		try
		{
			con = ConexaoBanco.getConnection();

			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(new Date());
			gc.set(GregorianCalendar.HOUR_OF_DAY, 23);
			gc.set(GregorianCalendar.MINUTE, 59);
			gc.set(GregorianCalendar.SECOND, 59);

			sql = " SELECT " + " MAX(d.data)"  + " FROM "+ " Datas_execucoes "
					+ " d " + " WHERE "
					+ "d.id_agenda" + " = " + (agenda.getIdAgenda());

			Statement stat = con.createStatement();
			stat.execute(sql);
			ResultSet rs = stat.getResultSet();
			Timestamp ts=null;
			while (rs.next())
			{
				ts = rs.getTimestamp(1);
			}

			stat.close();
			if (rs != null)
				rs.close();

			return ts;
		}
		catch (Exception e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar periodos de execucao da agenda/historico id("+agenda.getIdAgenda()+") --  " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + sql);
		}
		return null;
	}

	//Inicio execucoes 
	public boolean updateDatasExecucoes(Agenda agenda, boolean isExecutado)
	{
		// Marks the row dated agenda.getDataParaExecutar() with the given flag, stamps
		// data_execucao with the JVM's current time, and stores the generated file name. Returns
		// true when the UPDATE runs, even if no row matched.
		Log.escreveDebug("ServAgenda", "(Execucao) - Buscar removendo execucoes passadas");

		String sql = "";
		Connection con = null;
		PreparedStatement st = null;

		Integer executado = new Integer((isExecutado ? 1 : 0));

		try
		{
			con = ConexaoBanco.getConnection();

			sql = " "
					+ "UPDATE " + " " + " Datas_execucoes " + " d"+ " " + "SET" + " " + "d.executou"+ " = " + executado.toString()+"," 
					+ " d.data_execucao" + " = '"+ sdf.format(new Date())+"' ," 
					+ " d.nome_arquivo" + " = ? "
					+ " WHERE" + " d.id_agenda" + " = " + (agenda.getIdAgenda()) + " AND "
					+ " d.data" + " = '" + sdf.format(agenda.getDataParaExecutar())+"' ";

			st = con.prepareStatement(sql);
			st.setString(1, agenda.getNomeArquivoGeradoExecucao());
			st.executeUpdate();

			st.close();
			return true;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar historicos que podem estar atrasados no banco: " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
			return false;
		}

	}

	//Fim execucoes

	public boolean isDataCerta(Date dataExec, Integer idAgenda)
	{
		// Returns true if the agenda has at least one executed row dated strictly before dataExec.
		// Returns false for a null date, when no such row exists, or when an SQLException is
		// caught. ORDER BY with LIMIT 1 only caps the result at one row.
		Log.escreveDebug("ServAgenda", "(Execucao) - Recupera a proxima execucao a ser feita");

		String sql = "", apartir = "<";
		Connection con = null;
		Statement st = null;

		if (dataExec == null)
			return false;

		Timestamp data = new Timestamp(dataExec.getTime());
		boolean ret = false;
		try
		{
			con = ConexaoBanco.getConnection();

			sql = " " 
					+ "SELECT " + " " + "d.data" + " " + " FROM "+ " Datas_execucoes "
					+ " " + "d" + " " + " WHERE " + "d.id_agenda" + " = "+ (idAgenda).toString() + " AND " 
					+ "d.data" + " "+ apartir + " " + "\"" + data + "\"" + " AND " 
					+ "d.executou" + " = "+	"1" + " " 
					+ " ORDER BY " + " d.data LIMIT 1 ";

			st = con.createStatement();

			st.execute(sql);

			ResultSet rs = st.getResultSet();

			// Only whether a row exists matters; its value is not read.
			while (rs.next())
				ret = true;

			st.close();
			if (rs != null)
				rs.close();

			return ret;
		}
		catch (SQLException e)
		{
			Log.escreveError("ServAgenda", "Erro ao buscar proxima execucao do historico id = " + Integer.toString(idAgenda) + " (Log) : " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY: " + st);
		}

		return ret;
	}
	
	/** Insere datas da agenda para o Ano novo (mudança de ano )  */
	public void insereAgendaNovoAno(Agenda agenda)
	{
		// Builds one timestamp per day, each at the agenda's start time of day, from January 1 of
		// the current year to an end day, and inserts them all with executou 0. The end day is the
		// agenda's termino if set. With no termino and getInfinito() non-zero, it is December 31.
		// With no termino and getInfinito() equal to 0, it is today. A termino in a later year is
		// cut back to December 31 of this year.
		Log.escreveDebug("ServAgenda", "(Execucao) - Recupera a proxima execucao a ser feita no método para O ANO NOVO ");

		GregorianCalendar gcDataTermino = new GregorianCalendar();
		GregorianCalendar gcPrimeiraData = new GregorianCalendar();
		GregorianCalendar gcHrInicio = new GregorianCalendar();

		boolean isTerminoConfigurado = false;

		if (agenda.getTermino() != null)
		{
			// The termino date is taken as is here; the next lines replace its time of day with
			// the start time so the end day lines up with the daily timestamps.
			gcDataTermino.setTimeInMillis(agenda.getTermino().getTime());
			isTerminoConfigurado = true;
		}

		gcDataTermino.getTime();

		// Holds the current time; only its year is used to decide which year gets filled.
		GregorianCalendar gcPrimeiraDataAux = new GregorianCalendar();

		gcHrInicio.setTimeInMillis(agenda.getHoraInicio().getTime());

		gcDataTermino.set(GregorianCalendar.HOUR_OF_DAY, gcHrInicio.get(GregorianCalendar.HOUR_OF_DAY));
		gcDataTermino.set(GregorianCalendar.MINUTE, gcHrInicio.get(GregorianCalendar.MINUTE));
		gcDataTermino.set(GregorianCalendar.SECOND, gcHrInicio.get(GregorianCalendar.SECOND));
		// Milliseconds are zeroed so the end value can compare equal to the loop's timestamps,
		// which also have zero milliseconds.
		gcDataTermino.set(GregorianCalendar.MILLISECOND, 0);

		// Calling getTime() makes the calendar recompute itself after the set calls; the returned
		// value is discarded.
		gcDataTermino.getTime();
		// January 1 of the current year at the start time; the six-argument set leaves
		// milliseconds as they were, so the next line clears them.
		gcPrimeiraData.set(gcPrimeiraDataAux.get(GregorianCalendar.YEAR), PRIMEIRO_MES_ANO, PRIMEIRO_DIA_ANO, gcHrInicio.get(GregorianCalendar.HOUR_OF_DAY),
				gcHrInicio.get(GregorianCalendar.MINUTE), gcHrInicio.get(GregorianCalendar.SECOND));

		gcPrimeiraData.set(GregorianCalendar.MILLISECOND, 0);

		gcPrimeiraData.getTime();

		if ((agenda.getInfinito() != 0 && !isTerminoConfigurado))
		{
			// The three-argument set changes only the date, so the end keeps the start time
			// already copied in, giving December 31 at that time.
			gcDataTermino.set(gcPrimeiraData.get(GregorianCalendar.YEAR), ULTIMO_MES_ANO, ULTIMO_DIA_ANO);
		}

		// For example, a termino in an earlier year, or one before January 1 at the start time,
		// ends the method without inserting anything.
		if (gcDataTermino.before(gcPrimeiraData))
		{
			Log.escreveDebug("ServAgenda", "(Execucao) - A agenda id = " + agenda.getIdAgenda() + " tem data de termino [ " + gcDataTermino.toString() + " ] ANTES do primeiro dia a ser executado no ano [  "
					+ gcPrimeiraData.toString() + " ]");
			return;
		}

		// For example, a termino two years ahead has a year difference above 0 and is cut back to
		// December 31 of the current year.
		if (gcDataTermino.get(GregorianCalendar.YEAR) - gcPrimeiraDataAux.get(GregorianCalendar.YEAR) > 0)
			gcDataTermino.set(gcPrimeiraData.get(GregorianCalendar.YEAR), ULTIMO_MES_ANO, ULTIMO_DIA_ANO);

		ArrayList<Timestamp> listaDatasExec = new ArrayList<Timestamp>();

		// The comparison includes the end day, so a full non-leap year gives 365 timestamps and a
		// leap year gives 366.
		while (gcPrimeiraData.compareTo(gcDataTermino) <= 0)
		{
			listaDatasExec.add(new Timestamp(gcPrimeiraData.getTimeInMillis()));

			gcPrimeiraData.add(GregorianCalendar.DAY_OF_MONTH, 1);
			// After each one-day step the time of day is reset to the start time, so every entry
			// shares the same hour, minute and second.
			gcPrimeiraData.set(GregorianCalendar.HOUR_OF_DAY, gcHrInicio.get(GregorianCalendar.HOUR_OF_DAY));
			gcPrimeiraData.set(GregorianCalendar.MINUTE, gcHrInicio.get(GregorianCalendar.MINUTE));
			gcPrimeiraData.set(GregorianCalendar.SECOND, gcHrInicio.get(GregorianCalendar.SECOND));
			gcPrimeiraData.set(GregorianCalendar.MILLISECOND, 0);
		}

		// The boolean result is not used. Because the insert uses IGNORE, rows rejected by a
		// unique key are skipped rather than failing the batch.
		insereExecucoes(agenda, listaDatasExec);
	}
	
	/** Limpa o banco de dados de execuções passada, a partir de 90 dias */
	public void limpaExecucoesPassada(){
		// Deletes executed rows whose data_execucao is more than 90 days before the database's
		// NOW(). Pending rows are kept, and so are rows whose data_execucao is NULL, since a NULL
		// comparison is not true.
		Log.escreveDebug("ServAgenda", "(limpaExecucoesPassada) - Limpa o banco de execucoes com mais de 90 dias...");
		
		String sql = "";
		Connection con = null;
		Statement st = null;

		try{
			con = ConexaoBanco.getConnection();

			sql = " DELETE FROM "
					+ " Datas_execucoes " 
					+ " WHERE " + "executou" + " = " + 1 
					+ "  AND "+ " data_execucao" + " < " + "SUBDATE(NOW(),90)" + " ;";

			st = con.createStatement();

			// For a DELETE, execute returns no result set and getResultSet gives null, which is
			// why the close below is guarded.
			st.execute(sql);
			ResultSet rs = st.getResultSet();
			st.close();
			if (rs != null)
				rs.close();

		}catch(SQLException e){
			Log.escreveError("ServAgenda", "Erro ao deletar datas com mais de 90 dias (Log) : " + e.getMessage() + "", e);
			Log.escreveError("ServAgenda", "SQL QUERY : [  " + st + " ]");
		}
		
	}
}
