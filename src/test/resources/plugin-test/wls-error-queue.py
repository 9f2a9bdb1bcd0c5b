print('Error destination of %s is %s' % (deployed.name, deployed.errorDestination.name))
