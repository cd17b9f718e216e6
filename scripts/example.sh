#!/bin/bash
# Runs the README's example (com.jaltatia.cas.example.Example): PostgreSQL at 127.0.0.1:5432 is the machine's own;
# Cassandra is started here and stopped after; the example starts its LDAP server itself.
set -e
cd "$(dirname "$0")/.."
trap 'scripts/cassandra/cassandra.sh stop' EXIT
scripts/cassandra/cassandra.sh start
mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=com.jaltatia.cas.example.Example \
    -Dexec.classpathScope=test -Djava.util.logging.config.file=/dev/null
