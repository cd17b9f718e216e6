#!/bin/bash
# Builds the library and runs all its tests against real servers: PostgreSQL (the machine's own, 127.0.0.1:5432),
# Cassandra (started here and stopped after), and the LDAP server the tests start themselves.
set -e
cd "$(dirname "$0")/.."
trap 'scripts/cassandra/cassandra.sh stop' EXIT
scripts/cassandra/cassandra.sh start
mvn -B test
