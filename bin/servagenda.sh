#!/usr/bin/env bash
# Sobe o ServAgenda com tudo o que ele precisa, a partir da pasta de configuracao (padrao conf/):
# o MariaDB (bin/banco.sh), o ServCli substituto (stubs/ServCliSubstituto.java, com os dados de
# SERVCLI_DADOS ou stubs/ServCli.txt), o rmiregistry do JDK com as classes do projeto e o ServAgenda.
# Para parar o ServAgenda: apague <DirLock>/ServidorAgenda.lock.
set -e
cd "$(dirname "$0")/.."
CONF=${1:-conf/}
valor() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" "$CONF/ConfigAgenda.xml" | head -1; }
[ -f target/classpath.txt ] && [ -d target/test-classes ] || mvn -q -B -DskipTests package
CP="$PWD/target/classes:$(cat target/classpath.txt)"
FLAGS="-Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true"
URL=$(valor BancoUrl); HOSTPORTA=${URL#*//}; HOSTPORTA=${HOSTPORTA%%/*}
BANCO_PORTA=${HOSTPORTA#*:} bin/banco.sh "${URL##*/}" "$(valor ip)"
mkdir -p run "$(valor DirLock)"
IOR=$(valor ConexaoRef)
if ! pgrep -f "ServCliSubstituto $IOR" >/dev/null; then
	rm -f "$IOR"
	nohup java $FLAGS -cp "$PWD/target/test-classes:$CP" ServCliSubstituto "$IOR" "${SERVCLI_DADOS:-stubs/ServCli.txt}" > run/ServCli.out 2>&1 &
	for i in $(seq 30); do [ -s "$IOR" ] && break; sleep 1; done
fi
if ! (exec 3<>"/dev/tcp/$(valor HostName)/$(valor PortaRMI)") 2>/dev/null; then
	nohup rmiregistry -J-cp -J"$CP" "$(valor PortaRMI)" > run/rmiregistry.out 2>&1 &
	sleep 2
fi
LOG="$(valor DirLog)/ServAgenda"
conta() { cat "$LOG" 2>/dev/null | grep -c "Entrando no loop" || true; }
ANTES=$(conta)
nohup java $FLAGS -Djava.rmi.server.ignoreStubClasses=true -cp "$CP" agenda.main.ServAgenda "$CONF" > run/ServAgenda.out 2>&1 &
for i in $(seq 60); do
	[ "$(conta)" -gt "$ANTES" ] && { grep "Entrando no loop" "$LOG" | tail -n 1; exit 0; }
	sleep 1
done
echo "ServAgenda nao subiu: veja run/ServAgenda.out" >&2; exit 1
