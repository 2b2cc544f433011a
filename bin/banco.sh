#!/usr/bin/env bash
# Sobe o MariaDB do ServAgenda numa pasta propria (lower_case_table_names=1, so em 127.0.0.1),
# cria o banco, carrega o esquema e cadastra o host do ip informado.
#   bin/banco.sh [banco] [ip]      (BANCO_DIR e BANCO_PORTA mudam a pasta e a porta)
set -e
cd "$(dirname "$0")/.."
BANCO=${1:-servagenda}; IP=${2:-127.0.0.1}
D=${BANCO_DIR:-$PWD/run/mariadb}; P=${BANCO_PORTA:-3307}
SQL="mariadb --no-defaults -h127.0.0.1 -P$P -uroot"
command -v mariadbd >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server; }
if [ ! -d "$D/mysql" ]; then
	mkdir -p "$D"
	mariadb-install-db --no-defaults --datadir="$D" --user=root --auth-root-authentication-method=normal >/dev/null
fi
if ! $SQL -e "SELECT 1" >/dev/null 2>&1; then
	nohup mariadbd --no-defaults --datadir="$D" --socket="$D/sock" --port=$P --bind-address=127.0.0.1 \
		--user=root --lower-case-table-names=1 > "$D.log" 2>&1 &
	for i in $(seq 60); do $SQL -e "SELECT 1" >/dev/null 2>&1 && break; sleep 1; done
fi
$SQL -e "CREATE DATABASE IF NOT EXISTS $BANCO"
$SQL $BANCO < src/main/resources/agenda.sql
$SQL $BANCO -e "INSERT IGNORE INTO host (nome, ip) VALUES ('$(hostname)', '$IP')"
