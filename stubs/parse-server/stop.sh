#!/usr/bin/env bash
# Stops what start.sh started: Parse Server and the private PostgreSQL cluster. The data stays.
cd "$(dirname "$0")"
DATA=$PWD/.data
[ -f "$DATA/parse-server.pid" ] && kill "$(cat "$DATA/parse-server.pid")" 2>/dev/null && rm -f "$DATA/parse-server.pid"
if [ -f /tmp/carpool-pg/PG_VERSION ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D /tmp/carpool-pg -w stop
  else /usr/lib/postgresql/15/bin/pg_ctl -D /tmp/carpool-pg -w stop; fi
fi
exit 0
