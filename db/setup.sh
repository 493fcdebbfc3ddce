#!/bin/bash
# Sets up the application's PostgreSQL databases: installs PostgreSQL from Debian where missing,
# starts the cluster, creates role eis (password eis) and databases eis and eis_other owned by it,
# and loads db/schema.sql into both, each time on an emptied public schema. Run as root; rerunnable.
set -e

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATABASES="eis eis_other"

if ! command -v pg_ctlcluster >/dev/null 2>&1 || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	echo "setup.sh: installing PostgreSQL"
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

VER="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
if ! pg_lsclusters -h | awk -v v="$VER" '$1 == v && $2 == "main" { found = 1 } END { exit !found }'; then
	pg_createcluster "$VER" main
fi
if ! pg_ctlcluster "$VER" main status >/dev/null 2>&1; then
	pg_ctlcluster "$VER" main start
fi

PORT="$(pg_lsclusters -h | awk -v v="$VER" '$1 == v && $2 == "main" { print $3 }')"
for i in $(seq 1 30); do
	pg_isready -q -h 127.0.0.1 -p "$PORT" && break
	sleep 1
done
pg_isready -h 127.0.0.1 -p "$PORT"

as_postgres() {
	(cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$PORT" "$@")
}

as_postgres -d postgres <<'SQL'
DO $$
BEGIN
	IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'eis') THEN
		CREATE ROLE eis LOGIN PASSWORD 'eis';
	ELSE
		ALTER ROLE eis LOGIN PASSWORD 'eis';
	END IF;
END
$$;
SQL

for db in $DATABASES; do
	if [ -z "$(as_postgres -d postgres -tA -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
		as_postgres -d postgres -c "CREATE DATABASE $db OWNER eis ENCODING 'UTF8' LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0"
	else
		as_postgres -d postgres -c "ALTER DATABASE $db OWNER TO eis"
	fi
	as_postgres -d "$db" -c "SET client_min_messages = warning" \
		-c "DROP SCHEMA IF EXISTS public CASCADE" -c "CREATE SCHEMA public AUTHORIZATION eis"
	# Loaded over TCP with the password, as the application connects.
	PGPASSWORD=eis psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$PORT" -U eis -d "$db" \
		-c "SET client_min_messages = warning" -f "$DIR/schema.sql"
	echo "setup.sh: database $db ready"
done
