print('Creating queue %s in module %s' % (deployed.name, deployed.jmsModuleName))
