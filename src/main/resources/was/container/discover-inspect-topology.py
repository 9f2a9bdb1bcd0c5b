# Inspects a cell: checks that wsadmin reaches the cell of this name and lists its nodes.
cell = AdminControl.getCell()
if cell != container.name:
    raise Exception('wsadmin is connected to cell %s, not to %s' % (cell, container.name))
for node in [n for n in AdminConfig.list('Node').splitlines() if n]:
    print('Node %s in cell %s' % (node.split('(')[0], cell))
