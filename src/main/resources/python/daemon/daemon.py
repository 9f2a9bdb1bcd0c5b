# Daemon of python steps: after the runtime and the container's connect, it runs the command lines it
# is sent (runScriptFromDaemon(path)) one by one, marking the end of each on both streams, until EXIT.
import sys

def checkpoint():
    sys.stdout.write('DEPLOYIT-DAEMON-CHECKPOINT\n')
    sys.stdout.flush()
    sys.stderr.write('DEPLOYIT-DAEMON-CHECKPOINT\n')
    sys.stderr.flush()

checkpoint()
while True:
    command = sys.stdin.readline()
    if not command or command.strip() == 'EXIT':
        break
    try:
        exec(command.strip())
    except:
        import traceback
        traceback.print_exc()
        print('DEPLOYIT-DAEMON-EXIT-CODE:1')
    checkpoint()
