#!/usr/bin/env bash
# Prepares what the sample server needs and is safe to run twice: installs Debian's PostgreSQL 15,
# Mondrian (libmondrian-java, which also fills the Maven repository /usr/share/maven-repo) and the
# PostgreSQL JDBC driver when missing, starts PostgreSQL, creates the user and database "melvinix"
# and loads sample/sample.sql.
set -euo pipefail
cd "$(dirname "$0")"
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo

missing=""
for package in postgresql libmondrian-java libpostgresql-jdbc-java; do
	dpkg -s "$package" >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
	$sudo apt-get update -q
	$sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

# A server ended without a shutdown can leave its pid still counted as running (a zombie, or the pid
# reused): start the server unless it accepts connections, dropping a socket lock that no postgres holds.
lock=/var/run/postgresql/.s.PGSQL.5432.lock
for attempt in $(seq 30); do
	pg_isready -q && break
	if [ -e $lock ] && ! grep -qw postgres "/proc/$(head -1 $lock)/cmdline" 2>/dev/null; then $sudo rm -f $lock; fi
	$sudo pg_ctlcluster 15 main start || sleep 1
done
pg_isready

psql_admin() { $sudo runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }
[ -n "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = 'melvinix'")" ] ||
	psql_admin -c "CREATE ROLE melvinix LOGIN PASSWORD 'melvinix'"
[ -n "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = 'melvinix'")" ] ||
	psql_admin -c "CREATE DATABASE melvinix OWNER melvinix"

PGPASSWORD=melvinix psql -v ON_ERROR_STOP=1 -q -h localhost -U melvinix -d melvinix -f sample/sample.sql
echo "Sample database ready"
