print('Hello %s on %s' % (deployed.name, deployed.container.name))
import sys
sys.exit(globals().get('code', 0))
