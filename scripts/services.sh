#!/usr/bin/env bash
# Installs and starts what the program and its tests need on this machine: PostgreSQL from Debian's
# packages (databases taskbuddy and taskbuddy_test) and the Cloud Storage stand-in of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main >/dev/null
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start
until pg_isready -q -h localhost; do sleep 1; done

psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(psql_admin "SELECT 1 FROM pg_roles WHERE rolname = 'taskbuddy'")" = 1 ] ||
    psql_admin "CREATE ROLE taskbuddy LOGIN PASSWORD 'taskbuddy'"
for db in taskbuddy taskbuddy_test; do
    [ "$(psql_admin "SELECT 1 FROM pg_database WHERE datname = '$db'")" = 1 ] ||
        psql_admin "CREATE DATABASE $db OWNER taskbuddy"
done

# Cloud Storage stand-in on port 4443; it writes the service-account key the program reads
if ! (exec 3<>/dev/tcp/127.0.0.1/4443) 2>/dev/null; then
    rm -f stubs/gcs-stub-key.json
    nohup java stubs/GcsStub.java 4443 stubs/gcs-stub-key.json >stubs/gcs-stub.log 2>&1 &
    for _ in $(seq 60); do
        if [ -s stubs/gcs-stub-key.json ] && (exec 3<>/dev/tcp/127.0.0.1/4443) 2>/dev/null; then break; fi
        sleep 1
    done
    [ -s stubs/gcs-stub-key.json ] || { cat stubs/gcs-stub.log; exit 1; }
fi
