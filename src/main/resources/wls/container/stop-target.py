# Stops a server or cluster (target, of type type) through the administration server.
print('Stopping %s %s' % (type, target.name))
shutdown(target.name, type, force='true', block='true')
