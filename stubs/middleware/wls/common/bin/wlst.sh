#!/bin/sh
# Stand-in for WebLogic's WLST (common/bin/wlst.sh -i script), which is not rebuilt here. It runs the script
# with python3 under the WLST commands the scripts use: connect (user/password from WLS_USER/WLS_PASSWORD,
# default weblogic/welcome1), disconnect, start, shutdown, deploy (of a file) and state, keeping server states in the script's folder.
[ "$1" = "-i" ] && shift
script="$1"; shift
states="$(dirname "$script")/wls-states"
cat > "$script.run" <<PY
import sys, os
_states = {}
if os.path.exists('$states'):
    _states = dict(l.strip().split('=', 1) for l in open('$states') if '=' in l)
def _save():
    f = open('$states', 'w'); f.write(''.join('%s=%s\n' % kv for kv in _states.items())); f.close()
def connect(user, password, url):
    if (user, password) != ('${WLS_USER:-weblogic}', '${WLS_PASSWORD:-welcome1}'):
        sys.stderr.write('WLSTException: User: %s, failed to be authenticated.\n' % user); sys.exit(1)
    print('Connected to WebLogic Server "AdminServer" at %s' % url)
def disconnect():
    print('Disconnected from weblogic server: AdminServer')
def start(name, type='Server', block='true'):
    _states[name] = 'RUNNING'; _save(); print('%s with name %s started successfully' % (type, name))
def shutdown(name, type='Server', force='false', block='true'):
    _states[name] = 'SHUTDOWN'; _save(); print('%s with name %s shut down successfully' % (type, name))
def deploy(appName, path, targets='AdminServer', **options):
    if not os.path.isfile(path):
        sys.stderr.write('WLSTException: %s is not a file\n' % path); sys.exit(1)
    print('Deploying application %s from %s to %s' % (appName, os.path.basename(path), targets))
    print('Completed the deployment of Application with status completed')
def state(name, type='Server'):
    return _states.get(name, 'SHUTDOWN')
PY
cat "$script" >> "$script.run"
python3 -u "$script.run" "$@"; rc=$?
rm -f "$script.run"
exit $rc
