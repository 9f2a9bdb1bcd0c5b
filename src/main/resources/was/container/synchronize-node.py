# Synchronizes the configuration of a node (container) with its node agent.
sync = AdminControl.completeObjectName('type=NodeSync,node=%s,*' % container.name)
if not sync:
    raise Exception('The node agent of node %s is not running' % container.name)
print('Synchronizing node %s' % container.name)
AdminControl.invoke(sync, 'sync')
