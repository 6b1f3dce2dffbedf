"""Client of a controller's remote control port (UDP).

remctr takes remote control of the controller and release gives it back; while a task script
runs, its commands are accepted without. log, msgbox, optionbox and inputbox go to the
controller's log and dialogs; path is the folder of the task's output. Any other name calls that
public method of the controller, e.g. ctr.setPumpState('Peristaltic Water Pump', True).
"""
from ExporterClient import ExporterClient


class ControllerRemoteClient(ExporterClient):

    def __init__(self, host='localhost', port=9534, timeout=600.0):
        ExporterClient.__init__(self, host, port, 'udp', timeout)

    def remctr(self):
        return self.execute('remctr')

    def release(self):
        return self.execute('release')

    def log(self, level, msg):
        """level: a java.util.logging level name, e.g. INFO."""
        return self.execute('log', [level, msg])

    def msgbox(self, msg):
        return self.execute('msgbox', [msg])

    def optionbox(self, option_type, msg):
        return int(self.execute('optionbox', [option_type, msg]))

    def inputbox(self, msg):
        return self.execute('inputbox', [msg])

    def path(self):
        return self.execute('path')

    def __getattr__(self, name):
        if name.startswith('_'):
            raise AttributeError(name)
        return lambda *pars: self.execute(name, list(pars))
