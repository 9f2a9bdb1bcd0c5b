#!/bin/sh
# Stand-in for WebSphere's wsadmin of a deployment manager, which is not rebuilt here. It takes
# [-user u -password p] [-port n] [-host h] -lang jython [-useJython21 true] -f script [args], refuses a
# missing user or wrong password (WAS_USER/WAS_PASSWORD, default admin/admin), and runs the script with
# python3 under the wsadmin objects the scripts use: AdminControl.getCell/getNode/completeObjectName/invoke (the
# PluginCfgGenerator's generate writes <configRoot>/cells/<file>), AdminConfig.list/getid/save. The cell holds the
# node WAS_NODE, the virtual hosts WAS_VIRTUAL_HOSTS (default_host and admin_host, as a new cell) and the shared
# libraries WAS_LIBRARIES (none), names separated by spaces.
user=""; password=""; script=""
while [ $# -gt 0 ]; do
  case "$1" in
    -user) user="$2"; shift ;;
    -password) password="$2"; shift ;;
    -f) script="$2"; shift ;;
    -port|-host|-lang|-useJython21|-javaoption) shift ;;
  esac
  shift
done
if [ "$user" != "${WAS_USER:-admin}" ] || [ "$password" != "${WAS_PASSWORD:-admin}" ]; then
  echo "WASX7246E: Cannot establish \"SOAP\" connection to host \"localhost\": authentication failed for user $user" >&2
  exit 105
fi
echo "WASX7209I: Connected to process \"dmgr\" on node ${WAS_NODE:-Dmgr01} using SOAP connector;  The type of process is: DeploymentManager"
cat > "$script.run" <<PY
class _AdminControl:
    def getCell(self): return '${WAS_CELL:-Cell01}'
    def getNode(self): return '${WAS_NODE:-Dmgr01}'
    def completeObjectName(self, pattern): return 'WebSphere:name=PluginCfgGenerator,type=PluginCfgGenerator,cell=${WAS_CELL:-Cell01}'
    def invoke(self, name, operation, args=''):
        a = [x.strip('"') for x in args.split()]
        if 'PluginCfgGenerator' in name and operation == 'generate':
            f = open(a[0] + '/cells/' + a[4], 'w'); f.write('<Config><!-- global plugin of cell %s --></Config>\n' % a[1]); f.close()
class _AdminConfig:
    def list(self, kind, scope=None):
        if kind == 'Node': return '${WAS_NODE:-Dmgr01}(cells/${WAS_CELL:-Cell01}/nodes/${WAS_NODE:-Dmgr01}|node.xml#Node_1)'
        names, xml = {'VirtualHost': ('${WAS_VIRTUAL_HOSTS-default_host admin_host}', 'virtualhosts.xml'), 'Library': ('${WAS_LIBRARIES-}', 'libraries.xml')}.get(kind, ('', ''))
        return '\n'.join(['%s(cells/${WAS_CELL:-Cell01}|%s#%s_%d)' % (n, xml, kind, i + 1) for i, n in enumerate(names.split())])
    def getid(self, path): return path.startswith('/Cell:${WAS_CELL:-Cell01}/') and '(cells/${WAS_CELL:-Cell01}|cell.xml#Cell_1)' or ''
    def save(self): print('WASX7000I: configuration saved')
AdminControl = _AdminControl()
AdminConfig = _AdminConfig()
PY
cat "$script" >> "$script.run"
python3 -u "$script.run"; rc=$?
rm -f "$script.run"
exit $rc
