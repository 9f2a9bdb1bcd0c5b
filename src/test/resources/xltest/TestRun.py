# TestRunTest's test-run script: sends a result event, and fails unless run with the test set's command line.
from com.torrotro.xltest.domain import Event
eventDispatcher.notify(self.testRunId, Event({"type": "result", "run_id": str(self.testRunId)}))
if commandLine != "run-smoke":
    raise Exception("unexpected command line %s" % commandLine)
