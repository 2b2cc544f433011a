package agenda.conexao;

import agenda.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Classe de para controle de conexões com o banco de dados
 */
public class ConexaoBanco {

	/**
	 * Variável de conexão com o banco de dados.
	 */
	private static Connection connection = null;

	private static String url;

	private static String user;

	private static String pass;

	private ConexaoBanco() throws SQLException {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			connection = DriverManager.getConnection(url, user, pass);
		}
		catch (ClassNotFoundException cnf) {
			Log.escreveError("ServAgenda", "Erro ao conectar no banco de dados.", cnf);
			throw new SQLException(cnf.getMessage());
		}
		catch (IllegalAccessException ia) {
			Log.escreveError("ServAgenda", "Erro ao conectar no banco de dados.", ia);
			ia.printStackTrace();
			throw new SQLException(ia.getMessage());
		}
		catch (InstantiationException i) {
			Log.escreveError("ServAgenda", "Erro ao conectar no banco de dados.", i);
			i.printStackTrace();
			throw new SQLException(i.getMessage());
		}
	}

	public static void setInfoDB(String usuario, String senha, String conexao) throws SQLException {

		url = conexao;
		user = usuario;
		pass = senha;

	}

	/**
	 * Pega a conexão com o banco de dados.
	 * 
	 * @return conexão com o banco de dados.
	 */
	public static Connection getConnection() throws SQLException {
		if (connection == null) {
			new ConexaoBanco();
		}
		else if (connection.isClosed()) {
			new ConexaoBanco();
		}
		return connection;
	}

}
