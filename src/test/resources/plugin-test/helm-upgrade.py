from com.torrotro.overthere import CmdLine
from com.torrotro.deployit.plugin.overthere import DefaultExecutionOutputHandler
conn = host.getConnection()
try:
    out = DefaultExecutionOutputHandler.handleStdout(context)
    err = DefaultExecutionOutputHandler.handleStderr(context)
    rc = conn.execute(out, err, CmdLine.build(helm, 'upgrade', '--install', release, chart))
    out.close()
    err.close()
finally:
    conn.close()
if rc != 0:
    raise Exception('helm exited with %d' % rc)
print 'helm upgrade of %s done' % release
