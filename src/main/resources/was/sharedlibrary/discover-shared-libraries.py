# Discovers the shared libraries of the cell: each library wsadmin lists becomes an item of this type in the cell.
for library in [l for l in AdminConfig.list('Library').splitlines() if l]:
    discoveredItem('%s/%s' % (container.id, library.split('(')[0].strip('"')), prototype.type)
