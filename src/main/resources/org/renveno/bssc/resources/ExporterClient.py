"""Client of an Exporter server: the methods and properties of an object served over TCP or UDP.

Requests: NAME, LIST (method signatures), PLST (property signatures), EXEC method p1<tab>p2<tab>,
ASNC (the same, without reply), READ property, WRTE property value.
Replies: RET:value, NULL, or ERR:message. Events (TCP): EVT:name<tab>value<tab>time<tab>class.
"""
from StandardClient import StandardClient


class ExporterError(Exception):
    pass


ARRAY_SEPARATOR = '\x1f'


def toString(value):
    """Arrays travel as their items, each followed by the array separator (also written first)."""
    if isinstance(value, (list, tuple)):
        return ARRAY_SEPARATOR + ''.join([toString(v) + ARRAY_SEPARATOR for v in value])
    if isinstance(value, bool):
        return str(value).lower()
    if isinstance(value, unicode):
        return value
    return str(value)


class ExporterClient(StandardClient):

    def _process(self, ret):
        if ret.startswith('RET:'):
            return ret[4:]
        if ret.startswith('NULL'):
            return None
        if ret.startswith('ERR:'):
            raise ExporterError(ret[4:])
        raise ExporterError('Protocol error: ' + ret)

    def _command(self, method, pars):
        cmd = method + ' '
        for par in pars or []:
            cmd += toString(par) + '\t'
        return cmd

    def getServerObjectName(self):
        return self._process(self.sendReceive('NAME'))

    def getMethodList(self):
        ret = self._process(self.sendReceive('LIST'))
        return ret.split('\t') if ret else []

    def getPropertyList(self):
        ret = self._process(self.sendReceive('PLST'))
        return ret.split('\t') if ret else []

    def execute(self, method, pars=None):
        return self._process(self.sendReceive('EXEC ' + self._command(method, pars)))

    def executeAsync(self, method, pars=None):
        self.send('ASNC ' + self._command(method, pars))

    def readProperty(self, name):
        return self._process(self.sendReceive('READ ' + name))

    def writeProperty(self, name, value):
        self._process(self.sendReceive('WRTE ' + name + ' ' + toString(value)))
