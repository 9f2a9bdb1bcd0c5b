# Lookups of WebSphere configuration objects by containment path, such as /Cell:Cell01/Node:Node01/.
def configId(containmentPath):
    id = AdminConfig.getid(containmentPath)
    if not id:
        raise Exception('No WebSphere configuration object at %s' % containmentPath)
    return id
