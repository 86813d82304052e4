#!/bin/sh
# Stand-in for the event push script (bin/scripts/tfa_push_to_logstash.sh INFO_FILE): sends the event the daemon
# wrote to INFO_FILE (file=, String=, time= lines) as one JSON document by HTTP POST to the log collector at
# logstash.host:logstash.port of <data>/internal/config.properties, then removes INFO_FILE. Exit 0 when sent.
info="$1"; [ -f "$info" ] || { echo "ERROR: no event file $info"; exit 1; }
home=$(cd "$(dirname "$0")/../.." && pwd)
inst="$home/tfa.install.properties"; [ -f "$inst" ] || inst="${ORA_TFA_USER_HOME:-$HOME}/.tfa/tfa.install.properties"
data=$(sed -n 's/^DATA_DIR=//p' "$inst" 2>/dev/null | head -1); data=${data:-$home}
conf="$data/internal/config.properties"
host=$(sed -n 's/^logstash\.host=//p' "$conf" 2>/dev/null | head -1); port=$(sed -n 's/^logstash\.port=//p' "$conf" 2>/dev/null | head -1)
[ -n "$host" ] && [ "$host" != null ] || { echo "ERROR: logstash.host is not set in $conf"; exit 1; }
json=$(awk -v h="$(hostname)" 'BEGIN { printf "{\"host\":\"%s\"", h }
  { i = index($0, "="); if (i == 0) next; k = substr($0, 1, i - 1); v = substr($0, i + 1); gsub(/\\/, "\\\\", v); gsub(/"/, "\\\"", v)
    printf ",\"%s\":\"%s\"", k, v } END { print "}" }' "$info")
code=$(curl -s -o /dev/null -w '%{http_code}' -X POST -H 'Content-Type: application/json' --data-binary "$json" "http://$host:${port:-8080}/")
case "$code" in 2*) rm -f "$info"; echo "Event sent to $host:${port:-8080}"; exit 0 ;; esac
echo "ERROR: log collector answered HTTP $code"; exit 1
