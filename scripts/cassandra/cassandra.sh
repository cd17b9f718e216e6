#!/bin/bash
# Starts (start) or stops (stop) the tests' Cassandra 5.0 server: cassandra-all run as its own JVM, from a fresh
# directory, with its classpath resolved from the pom beside this script. start waits for the native port 9042.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${CASSANDRA_TEST_DIR:-/tmp/jaltatia-test-cassandra}
case "$1" in
start)
    [ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && sleep 2
    rm -rf "$dir" && mkdir -p "$dir"
    mvn -B -q -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath"
    sed "s#@DIR@#$dir#g" "$here/cassandra.yaml" > "$dir/cassandra.yaml"
    java -Xms256m -Xmx512m --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
        --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
        -Dcassandra.config="file://$dir/cassandra.yaml" -Dcassandra-foreground=yes \
        -Dlogback.configurationFile="$here/logback.xml" -cp "$(cat "$dir/classpath")" \
        org.apache.cassandra.service.CassandraDaemon > "$dir/cassandra.log" 2>&1 &
    echo $! > "$dir/pid"
    for _ in $(seq 1 180); do
        if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then
            echo "Cassandra is up (pid $(cat "$dir/pid"), log $dir/cassandra.log)"
            exit 0
        fi
        kill -0 "$(cat "$dir/pid")" 2>/dev/null || break
        sleep 1
    done
    echo "Cassandra did not start; see $dir/cassandra.log" >&2
    tail -20 "$dir/cassandra.log" >&2
    exit 1
    ;;
stop)
    if [ -f "$dir/pid" ]; then
        pid=$(cat "$dir/pid")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
        rm -f "$dir/pid"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
