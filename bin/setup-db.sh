#!/bin/bash
# Installs PostgreSQL from Debian's packages where it is missing, starts it, creates the role and the
# database (dropped first, so every run starts clean) and loads src/main/resources/db/schema.sql.
# DB_NAME, DB_USER and DB_PASSWORD override the defaults (banking/banking/banking).
set -e
here=$(cd "$(dirname "$0")/.." && pwd)
DB_NAME=${DB_NAME:-banking}
DB_USER=${DB_USER:-banking}
DB_PASSWORD=${DB_PASSWORD:-banking}
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
export PGOPTIONS="-c client_min_messages=warning"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql
fi
if ! pg_lsclusters -h | grep -q online; then
    ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
    pg_lsclusters -h | grep -q "^$ver " || $SUDO pg_createcluster "$ver" main
    $SUDO pg_ctlcluster "$ver" main start
fi
for i in $(seq 1 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done

run_su() { if [ "$(id -u)" = 0 ]; then su postgres -c "psql -v ON_ERROR_STOP=1 -q $(printf '%q ' "$@")"; else sudo -u postgres psql -v ON_ERROR_STOP=1 -q "$@"; fi; }

run_su -c "DO \$\$BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER') THEN CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'; END IF; END\$\$;"
run_su -c "DROP DATABASE IF EXISTS \"$DB_NAME\" WITH (FORCE);"
run_su -c "CREATE DATABASE \"$DB_NAME\" OWNER $DB_USER;"
PGPASSWORD=$DB_PASSWORD psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U "$DB_USER" -d "$DB_NAME" -f "$here/src/main/resources/db/schema.sql"
echo "database $DB_NAME ready on 127.0.0.1"
