#!/bin/sh
# Stand-in for the JBoss CLI (jboss-cli.sh) of a running JBoss AS 7 server, which is not rebuilt here.
# It takes --commands=a,b / --command=a / --file=f, or with none of them reads commands from standard input
# after a prompt ([domain@controller /], JBOSS_MODE gives the mode) until quit, and answers each command as the CLI does: read-attribute of home-dir, product-version, name and the
# http/https/ajp bound ports; any other command succeeds without a result.
home=$(cd "$(dirname "$0")/.." && pwd)
answer() {
  case "$1" in
    "") return ;;
    *"read-attribute(name=home-dir)"*) v="\"$home\"" ;;
    *"read-attribute(name=product-version)"*) v="\"${JBOSS_VERSION:-7.1.1.Final}\"" ;;
    *"read-attribute(name=name)"*) v="\"$(hostname)\"" ;;
    *"socket-binding=http:read-attribute(name=bound-port)"*) v=${JBOSS_HTTP_PORT:-8080} ;;
    *"socket-binding=https:read-attribute(name=bound-port)"*) v=${JBOSS_HTTPS_PORT:-8443} ;;
    *"socket-binding=ajp:read-attribute(name=bound-port)"*) v=${JBOSS_AJP_PORT:-8009} ;;
    *) echo '{"outcome" => "success"}'; return ;;
  esac
  printf '{\n    "outcome" => "success",\n    "result" => %s\n}\n' "$v"
}
commands=""; file=""; controller=localhost:9999
for a in "$@"; do
  case "$a" in
    --commands=*) commands=$(printf '%s' "${a#--commands=}" | tr ',' '\n') ;;
    --command=*) commands="${a#--command=}" ;;
    --file=*) file="${a#--file=}" ;;
    --controller=*) controller="${a#--controller=}" ;;
  esac
done
if [ -n "$file" ]; then commands=$(cat "$file"); elif [ -z "$commands" ]; then
  prompt="[${JBOSS_MODE:-domain}@$controller /] "
  printf '%s' "$prompt"
  while IFS= read -r c && [ "$c" != quit ]; do answer "$c"; printf '%s' "$prompt"; done
  exit 0
fi
printf '%s\n' "$commands" | while IFS= read -r c; do answer "$c"; done
