#!/bin/sh
# Stand-in for twiddle.sh, the JMX command line of JBoss AS 4-6, which is not rebuilt here. It answers
# "get MBEAN ATTRIBUTE..." for the server's home, name and version and its web connectors' protocol and
# scheme, and "query" of the web connectors (HTTP on 8080, AJP on 8009), printing what twiddle prints.
home=$(cd "$(dirname "$0")/.." && pwd)
case "$1" in
  query)
    case "$2" in
      jboss.web:type=Connector*) echo "jboss.web:type=Connector,port=${JBOSS_HTTP_PORT:-8080},address=%2F0.0.0.0"
                                 echo "jboss.web:type=Connector,port=${JBOSS_AJP_PORT:-8009},address=%2F0.0.0.0" ;;
    esac ;;
  get)
    mbean=$2; shift 2
    for attribute in "$@"; do
      case "$mbean/$attribute" in
        */HomeDir|*/JBossHome) echo "$attribute=$home" ;;
        */ServerName) echo "$attribute=default" ;;
        */VersionNumber|*/SpecificationVersion) echo "$attribute=${JBOSS_VERSION:-5.1.0.GA}" ;;
        *port=${JBOSS_AJP_PORT:-8009}*/protocol) echo "protocol=AJP/1.3" ;;
        *Connector*/protocol) echo "protocol=HTTP/1.1" ;;
        *Connector*/scheme) echo "scheme=http" ;;
        *) echo "javax.management.AttributeNotFoundException: No such attribute: $attribute" >&2; exit 1 ;;
      esac
    done ;;
  *) echo "Unknown command: $1" >&2; exit 1 ;;
esac
