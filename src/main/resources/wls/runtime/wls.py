# WebLogic runtime of WLST scripts: connects to the administration server of the domain of the script's
# target, container or deployed (a wls.Domain among the script's variables or their domain/container).
def _domain():
    for v in list(globals().values()):
        for c in (v, getattr(v, 'domain', None), getattr(getattr(v, 'container', None), 'domain', None)):
            if isinstance(c, ci) and c.type == 'wls.Domain':
                return c
    raise Exception('No WebLogic domain among the script variables')

def connectFromStandAloneScript():
    d = _domain()
    connect(d.username, d.password, '%s://%s:%s' % (d.protocol, getattr(d.host, 'address', None) or 'localhost', d.port))

def disconnectFromStandAloneScript():
    disconnect()
