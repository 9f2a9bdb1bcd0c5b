# Base runtime of python steps (Python 2.5+ / Jython and Python 3). A container's own runtime, appended
# after this one, redefines the connect/disconnect functions to open and close its admin session.
import sys

class ci(object):
    """A configuration item as the step sees it: id, name, type and its properties as attributes."""
    def __init__(self, id, name, type, properties):
        self.id = id
        self.name = name
        self.type = type
        self.__dict__.update(properties)

    def __repr__(self):
        return '%s %s' % (self.type, self.id)

def connectFromStandAloneScript():
    pass

def disconnectFromStandAloneScript():
    pass

def connectFromDaemon():
    pass

def disconnectFromDaemon():
    pass

def runScriptFromDaemon(path):
    """Runs an uploaded step script with the runtime at hand and reports its exit code to the daemon."""
    code = 0
    try:
        namespace = dict(globals())
        namespace['__name__'] = '__main__'
        exec(compile(open(path).read(), path, 'exec'), namespace)
    except SystemExit:
        e = sys.exc_info()[1]
        if e.code is None:
            code = 0
        elif isinstance(e.code, int):
            code = e.code
        else:
            sys.stderr.write('%s\n' % e.code)
            code = 1
    except:
        import traceback
        traceback.print_exc()
        code = 1
    sys.stdout.flush()
    sys.stderr.flush()
    print('DEPLOYIT-DAEMON-EXIT-CODE:%d' % code)
