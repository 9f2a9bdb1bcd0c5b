print('Creating %s in cell %s' % (deployed.name, AdminControl.getCell()))
