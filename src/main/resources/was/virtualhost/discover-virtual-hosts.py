# Discovers the virtual hosts of the cell: each one wsadmin lists becomes an item of this type in the cell.
for virtualHost in [v for v in AdminConfig.list('VirtualHost').splitlines() if v]:
    discoveredItem('%s/%s' % (container.id, virtualHost.split('(')[0].strip('"')), prototype.type)
