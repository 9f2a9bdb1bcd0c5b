# WebSphere runtime of wsadmin scripts: wsadmin itself connects to the cell (-user/-password/-port), so the
# base runtime's connect/disconnect stay; configuration changes are kept with save().
def save():
    AdminConfig.save()
