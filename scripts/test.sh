#!/bin/bash
# Builds the library and runs all its tests against real servers: PostgreSQL (the machine's own, 127.0.0.1:5432),
# Cassandra and dnsmasq (started here and stopped after), and the LDAP servers the tests start themselves. Maven runs
# in a private mount namespace whose /etc/resolv.conf names only dnsmasq on 127.0.0.1.
set -e
cd "$(dirname "$0")/.."
trap 'scripts/cassandra/cassandra.sh stop; scripts/dns/dnsmasq.sh stop' EXIT
scripts/cassandra/cassandra.sh start
scripts/dns/dnsmasq.sh start
unshare -m sh -c "mount --bind ${DNS_TEST_DIR:-/tmp/jaltatia-test-dns}/resolv.conf /etc/resolv.conf && mvn -B test"
