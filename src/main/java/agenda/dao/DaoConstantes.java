/*
 * Holds string fragments for building SQL text by concatenation: table names, keywords and
 * clauses. Nearly every value carries a leading and a trailing space, so fragments can be joined
 * with + without adding separators. For example, SELECT + "*" + FROM + TABELA_HOST yields " SELECT
 * * FROM host ".
 */
package agenda.dao;

public class DaoConstantes 
{
	/**
	 * The TABELA_ names are lowercase, while several TAB_ names below point at the same tables
	 * with different capitals. That difference only matters if the database compares table names
	 * by case.
	 */
	public final static String TABELA_ABA_INTERFACE    	 = " aba_interface ";
	public final static String TABELA_AGENDA          	 = " agenda ";
	public final static String TABELA_DATAS_EXEC      	 = " datas_execucoes ";
	public final static String TABELA_HOST            	 = " host ";
	public final static String TABELA_PERFIL          	 = " perfil ";
	public final static String TABELA_RELATORIOS      	 = " relatorios_cfg ";
	public final static String TABELA_TIPO_REL        	 = " tipo_relatorio ";
	public final static String TABELA_PERIODO_EXEC    	 = " periodos_executados ";
	
	public final static String INSERT					= " INSERT INTO ";
	/**
	 * INSERT IGNORE, REPLACE INTO and ON DUPLICATE KEY UPDATE are MySQL syntax, so statements
	 * built from them depend on that dialect.
	 */
	public final static String INSERT_IGNORE			= " INSERT IGNORE INTO ";
	public final static String REPLACE 					= " REPLACE INTO ";
	public final static String VALUES 					= " VALUES ";
	public final static String SELECT 					= " SELECT ";
	public final static String FROM 					= " FROM ";
	public final static String UPDATE					= " UPDATE ";
	public final static String DELETE					= " DELETE FROM ";
	public final static String WHERE					= " WHERE ";
	public final static String JOIN						= " INNER JOIN ";
	public final static String LEFT_JOIN				= " LEFT JOIN ";
	public final static String SET						= " SET ";
	public final static String ON_DUPLICATE_KEY			= " ON DUPLICATE KEY UPDATE ";
	/**
	 * SELECT_FROM has no trailing space, so the next fragment must supply one. Every table
	 * constant here starts with a space, so SELECT_FROM + TAB_HOST still gives " SELECT * FROM
	 * host ".
	 */
	public final static String SELECT_FROM				= " SELECT * FROM";
	public final static String AND 						= " AND ";
	public final static String OR 						= " OR ";
	public final static String ON						= " ON ";
	public final static String ORDER_BY					= " ORDER BY ";
	public final static String GROUP_BY					= " GROUP BY ";
	/**
	 * SQL needs AND between the two bounds, so a range reads BETWEEN + low + AND + high.
	 */
	public final static String BETWEEN 					= " BETWEEN "; 
	
	//TABELAS DO SISTEMA
	public final static String TAB_ABA_INTERFACE        = " aba_interface ";
	public final static String TAB_AGENDA              	= " Agenda ";
	public final static String TAB_ALGORITMO         	= " algoritmo ";
	public final static String TAB_ALGORITMO_VARIAVEL  	= " algoritmo_variavel ";
	public final static String TAB_CAMPOS               = " campos ";
	public final static String TAB_CAMPOS_REGISTRO     	= " CAMPOS_REGISTRO ";
	public final static String TAB_CAMPOS_TECNOLOGIA   	= " campos_tecnologia ";
	public final static String TAB_CONFIGURACAO_GRAFICO = " configuracao_grafico ";
	public final static String TAB_DATAS_EXECUCOES		= " Datas_execucoes ";
	public final static String TAB_FILTROS             	= " FILTROS ";
	public final static String TAB_FILTROS_RELATORIOS  	= " filtros_relatorios ";
	public final static String TAB_HOST                	= " host ";
	public final static String TAB_PERFIL		       	= " Perfil ";
	public final static String TAB_PERIODOS_EXECUTADOS	= " Periodos_executados ";
	public final static String TAB_RELATORIOS_CFG      	= " Relatorios_cfg ";
	public final static String TAB_TECNOLOGIAS         	= " tecnologias ";
	public final static String TAB_TIPO_FILTRO         	= " tipo_filtro ";
	public final static String TAB_TIPO_RELATORIO      	= " Tipo_Relatorio ";
	public final static String TAB_TIPOS_FILTRO        	= " tipos_filtro ";
	public final static String TAB_USUARIO             	= " usuario ";
	public final static String TAB_VALORES_CAMPO       	= " valores_campo ";
	public final static String TAB_VALORES_FILTRO      	= " VALORES_FILTRO ";
}
