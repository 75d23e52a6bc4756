#!/usr/bin/env bash
# The project's one test command: starts a throwaway MariaDB on 127.0.0.1 (its own data folder, a
# free port), hands its JDBC URL, user and password to the tests as system properties, runs
# `mvn -B test` and stops the server whatever the result.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

dir=$(mktemp -d /tmp/jlib-mariadb.XXXXXX)
port=
for try in $(seq 1 50); do
  p=$((20000 + RANDOM % 20000))
  if ! (exec 3<>"/dev/tcp/127.0.0.1/$p") 2>/dev/null; then port=$p; break; fi
done
[ -n "$port" ] || { echo "test.sh: no free port" >&2; exit 1; }

stop() {
  mariadb-admin --no-defaults -S "$dir/sock" -u root shutdown >/dev/null 2>&1 \
    || kill "$(cat "$dir/pid" 2>/dev/null)" 2>/dev/null || true
  wait 2>/dev/null || true
  rm -rf "$dir"
}
trap stop EXIT

mariadb-install-db --no-defaults --datadir="$dir/data" --user="$(id -un)" \
  --auth-root-authentication-method=normal >"$dir/install.log" 2>&1
mariadbd --no-defaults --datadir="$dir/data" --socket="$dir/sock" --pid-file="$dir/pid" \
  --port="$port" --bind-address=127.0.0.1 --skip-name-resolve --user="$(id -un)" \
  >"$dir/server.log" 2>&1 &
for try in $(seq 1 60); do
  mariadb-admin --no-defaults -S "$dir/sock" -u root ping >/dev/null 2>&1 && break
  sleep 1
done

user=jlib password=jlib-test
mariadb --no-defaults -S "$dir/sock" -u root <<SQL
CREATE DATABASE jlib_test;
CREATE USER '$user'@'%' IDENTIFIED BY '$password';
GRANT ALL ON jlib_test.* TO '$user'@'%';
SQL

mvn -B test "-Djlib.test.db.url=jdbc:mariadb://127.0.0.1:$port/jlib_test" \
  "-Djlib.test.db.user=$user" "-Djlib.test.db.password=$password" "$@"
