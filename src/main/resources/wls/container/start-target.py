# Starts a server or cluster (target, of type type) through the administration server and waits for it.
print('Starting %s %s' % (type, target.name))
start(target.name, type, block='true')
print('%s %s is %s' % (type, target.name, state(target.name, type)))
