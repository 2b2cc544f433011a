/*
 * Keeps one process-wide Hibernate SessionFactory, built from hibernate.cfg.xml with the given
 * URL, user and password replacing the file's values. inicializa must run first; it stores the
 * credentials so getSession can rebuild the factory after rebuild or refresh has closed it.
 * getSession opens a session and, if that one is not connected and open, waits two seconds and
 * returns a second one unchecked.
 */
package agenda.hibernate;

import agenda.util.Log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TransactionException;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.exception.JDBCConnectionException;

public class HibernateUtil {

	private static SessionFactory sessionFactory;
	private static AnnotationConfiguration configuration;
	private static String url = "";
	private static String username = "";
	private static String password = "";

	@SuppressWarnings("deprecation")
	public static void inicializa(String url, String username, String password) {
		try {

			HibernateUtil.url = url;
			HibernateUtil.username = username;
			HibernateUtil.password = password;
			//Configurando o log4j
			Logger.getLogger("org.hibernate").setLevel(Level.ERROR);

			// Create the SessionFactory from hibernate.cfg.xml
			configuration = new AnnotationConfiguration().configure();

			configuration.setProperty("hibernate.connection.url", url);
			configuration.setProperty("hibernate.connection.username", username);
			// A null password leaves whatever password hibernate.cfg.xml already defines.
			if(password != null){
				configuration.setProperty("hibernate.connection.password", password);
			}

			sessionFactory = configuration.buildSessionFactory();

		} catch (Throwable ex) {
			// Make sure you log the exception, as it might be swallowed
			ex.printStackTrace();
			System.err.println("Erro ao iniciar a SessionFactory."+ ex);
			// Any failure, including a bad URL, reaches callers as an Error, so a catch of
			// Exception alone will not see it.
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public static void rebuild() {
		// Only closes the factory; the next getSession call notices it is closed and builds a new
		// one from the stored credentials.
		sessionFactory.close();
	}

	@SuppressWarnings("deprecation")
	public static synchronized Session getSession() {

		// Requires inicializa to have run, otherwise sessionFactory is still null here.
		if (sessionFactory.isClosed()) {
			// Cria a partir do hibernate.cfg.xml
			configuration = new AnnotationConfiguration().configure();

			configuration.setProperty("hibernate.connection.url", url);
			configuration.setProperty("hibernate.connection.username", username);
			if(password != null){
				configuration.setProperty("hibernate.connection.password", password);
			}

			sessionFactory = configuration.buildSessionFactory();
		}
		
		Session session = sessionFactory.openSession();
		if (session != null){
			if(session.isConnected() && session.isOpen()){
				return session;
			}
			session.close();
		}
		Log.escreveInfo("ServAgenda", "Numero de conexao com o banco de dados (" + getConnectCount() + ")");

		try {
			// If interrupted, the interrupt flag is restored and a session is still opened without
			// the full pause.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return sessionFactory.openSession();
	}
	
	public static long getConnectCount(){
		return sessionFactory.getStatistics().getConnectCount();
	}
	
	public static void refresh(Session s){
		try{
			// An empty transaction probes the connection; on failure the factory is closed so the
			// next getSession reconnects.
			s.beginTransaction();
			s.getTransaction().commit();
		}
		catch(TransactionException e){
			System.out.println("Falha na transação");
			rebuild();
		}catch(JDBCConnectionException e){
			System.out.println("Falhou conexão com o banco");
			rebuild();
		}
	}
}
