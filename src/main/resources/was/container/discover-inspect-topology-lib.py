# Inspection protocol of python inspection steps: each line sets a property of the inspected item or
# reports a discovered item.
try:
    from urllib import quote
except ImportError:
    from urllib.parse import quote

def inspectedProperty(name, value):
    print('INSPECTED:%s=%s' % (quote(name), quote(str(value))))

def discoveredItem(id, type):
    print('DISCOVERED:%s=%s' % (quote(id), type))
