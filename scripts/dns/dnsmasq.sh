#!/bin/bash
# Starts (start) or stops (stop) the tests' DNS server: Debian's dnsmasq on 127.0.0.1:53, installed when missing,
# serving the SRV records of src/test/resources/dnsmasq.conf and forwarding every other name to the
# nameservers of this machine's /etc/resolv.conf. start also writes $dir/resolv.conf, naming only 127.0.0.1, for the
# test command to bind-mount over /etc/resolv.conf in a private mount namespace.
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${DNS_TEST_DIR:-/tmp/jaltatia-test-dns}
case "$1" in
start)
    command -v dnsmasq >/dev/null || PATH=$PATH:/usr/sbin
    if ! command -v dnsmasq >/dev/null; then
        apt-get install -y dnsmasq-base >/dev/null 2>&1 || { apt-get update >/dev/null && apt-get install -y dnsmasq-base >/dev/null; }
    fi
    [ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null && sleep 1
    mkdir -p "$dir"
    cp "$here/../../src/test/resources/dnsmasq.conf" "$dir/dnsmasq.conf"
    awk '$1 == "nameserver" && $2 != "127.0.0.1" { print "server=" $2 }' /etc/resolv.conf >> "$dir/dnsmasq.conf"
    echo "nameserver 127.0.0.1" > "$dir/resolv.conf"
    dnsmasq --conf-file="$dir/dnsmasq.conf" --pid-file="$dir/pid"
    echo "dnsmasq is up (pid $(cat "$dir/pid"))"
    ;;
stop)
    if [ -f "$dir/pid" ]; then
        kill "$(cat "$dir/pid")" 2>/dev/null || true
        rm -f "$dir/pid"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
