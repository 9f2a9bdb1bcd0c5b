print('Deploying %s to cell %s' % (app, AdminControl.getCell()))
configId('/Cell:%s/' % AdminControl.getCell())
save()
