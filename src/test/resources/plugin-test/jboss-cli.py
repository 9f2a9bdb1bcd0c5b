print(cli.executeCliCommand(context, ':read-attribute(name=product-version)'))
print(cli.executeCliCommandWithoutDaemon(context, '/socket-binding-group=standard-sockets/socket-binding=http:read-attribute(name=bound-port)'))
print('%s at %s' % (open(war.file.path).read().strip(), war.file.path))
