#!/usr/bin/env bash
# Starts the local backend: installs what is missing (Debian's PostgreSQL + PostGIS, the npm packages),
# starts a private PostgreSQL cluster on 127.0.0.1:54320 and Parse Server on localhost:1337, and waits
# until it answers. Safe to run twice. Uploaded files stay in files/ beside this script; the database in
# /tmp/carpool-pg, where the postgres user can reach it wherever the checkout is.
set -euo pipefail
cd "$(dirname "$0")"
DATA=$PWD/.data PGD=/tmp/carpool-pg PG=/usr/lib/postgresql/15/bin
mkdir -p "$DATA"

if curl -sf http://localhost:1337/parse/health >/dev/null; then echo "parse-server ya corre"; exit 0; fi

if [ ! -x $PG/pg_ctl ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update -q && apt-get -o DPkg::Lock::Timeout=600 install -y -q postgresql postgresql-15-postgis-3
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -f "$PGD/PG_VERSION" ]; then
  mkdir -p "$PGD"; [ "$(id -u)" = 0 ] && chown postgres "$PGD"
  as_pg $PG/initdb -D "$PGD" -U postgres -A trust >/dev/null
fi
if ! as_pg $PG/pg_ctl -D "$PGD" status >/dev/null 2>&1; then
  as_pg $PG/pg_ctl -D "$PGD" -w -l "$PGD/postgres.log" -o "-p 54320 -c listen_addresses=127.0.0.1 -k $PGD" start >/dev/null
fi
psql() { command psql -h "$PGD" -p 54320 -U postgres -qtAX "$@"; }
[ -n "$(psql -c "select 1 from pg_roles where rolname='carpool'")" ] ||
  psql -c "create role carpool login superuser password 'carpool'"
[ -n "$(psql -c "select 1 from pg_database where datname='carpool'")" ] || psql -c "create database carpool owner carpool"
psql -d carpool -c "create extension if not exists postgis"

nohup node index.js >"$DATA/parse-server.log" 2>&1 &
echo $! >"$DATA/parse-server.pid"
for _ in $(seq 120); do
  grep -q "parse-server listo" "$DATA/parse-server.log" && { echo "parse-server listo en http://localhost:1337/parse/"; exit 0; }
  kill -0 "$(cat "$DATA/parse-server.pid")" 2>/dev/null || break
  sleep 1
done
cat "$DATA/parse-server.log" >&2; echo "parse-server no arrancó" >&2; exit 1
