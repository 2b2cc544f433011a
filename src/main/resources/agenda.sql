-- Esquema do banco do ServAgenda (MySQL/MariaDB com lower_case_table_names=1).
-- As linhas de host sao dados da instalacao: uma por servidor de agenda (ip do ConfigAgenda.xml).

CREATE TABLE IF NOT EXISTS host (
	id_host INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	nome VARCHAR(100),
	ip VARCHAR(50) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS Perfil (
	id_perfil INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	nome VARCHAR(100),
	id_host INT,
	id_perfilcdrview INT,
	permissao INT,
	UNIQUE (id_perfilcdrview, id_host)
);

CREATE TABLE IF NOT EXISTS Tipo_Relatorio (
	id_tipo_relatorio INT NOT NULL PRIMARY KEY,
	nome VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS Relatorios_cfg (
	id_relatorio_cfg INT NOT NULL,
	id_tipo_relatorio INT NOT NULL,
	id_perfil INT NOT NULL,
	nome VARCHAR(255),
	id_agenda INT,
	id_host INT,
	PRIMARY KEY (id_relatorio_cfg, id_tipo_relatorio, id_perfil)
);

CREATE TABLE IF NOT EXISTS Agenda (
	id_agenda INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	status VARCHAR(20),
	nome VARCHAR(255),
	periodicidade VARCHAR(20),
	progresso FLOAT DEFAULT 0,
	infinito SMALLINT DEFAULT 0,
	inicio DATETIME,
	termino DATETIME,
	latencia INT DEFAULT 0,
	periodo INT DEFAULT 0,
	horaInicio TIME,
	horaTermino TIME,
	dias_da_semana VARCHAR(100),
	dias_do_mes VARCHAR(100),
	semanas_de_ocorrencia VARCHAR(100),
	eh_historico TINYINT DEFAULT 0,
	executado_em DATETIME,
	ultima_exec DATETIME,
	reprocessarUltimasHoras INT DEFAULT 0,
	exportacao SMALLINT DEFAULT 0,
	usuario VARCHAR(100),
	privacidade INT DEFAULT 0,
	processando TINYINT DEFAULT 0,
	id_relatorio_cfg INT,
	id_tipo_relatorio INT,
	id_perfil INT
);

CREATE TABLE IF NOT EXISTS Datas_execucoes (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	id_agenda INT NOT NULL,
	data DATETIME NOT NULL,
	executou TINYINT DEFAULT 0,
	data_execucao DATETIME,
	nome_arquivo VARCHAR(255),
	UNIQUE (id_agenda, data)
);

CREATE TABLE IF NOT EXISTS Periodos_executados (
	id_periodos_executados INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	id_agenda INT NOT NULL,
	data_execucao DATETIME
);
