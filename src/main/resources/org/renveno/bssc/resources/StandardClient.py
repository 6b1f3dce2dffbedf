"""Client of a server of the standard session protocol.

TCP: each message is framed as STX message ETX.
UDP: each message is "%04d " (its id) followed by the message; the reply carries the same id.
"""
import socket


class StandardClient:

    def __init__(self, host, port, protocol='udp', timeout=3.0, retries=1):
        self.host = host
        self.port = int(port)
        self.protocol = protocol.lower()
        self.timeout = timeout
        self.retries = retries
        self.sock = None
        self.msg_id = -1
        self.buffer = ''

    def connect(self):
        if self.protocol == 'tcp':
            self.sock = socket.create_connection((self.host, self.port), self.timeout)
        else:
            self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.settimeout(self.timeout)

    def disconnect(self):
        if self.sock is not None:
            self.sock.close()
        self.sock = None

    def isConnected(self):
        return self.sock is not None

    def send(self, cmd):
        """Sends a message without waiting for a reply (TCP only)."""
        if self.protocol != 'tcp':
            raise IOError('Not supported on UDP')
        if self.sock is None:
            self.connect()
        self.sock.sendall('\x02' + self._encode(cmd) + '\x03')

    def sendReceive(self, cmd):
        """Sends a message and returns the reply."""
        if self.sock is None:
            self.connect()
        if self.protocol == 'tcp':
            self.send(cmd)
            return self.receive()
        self.msg_id = self.msg_id + 1
        if self.msg_id > 9999:
            self.msg_id = 1
        frame = '%04d ' % self.msg_id + self._encode(cmd)
        for attempt in range(self.retries):
            self.sock.sendto(frame, (self.host, self.port))
            try:
                while True:
                    data = self.sock.recvfrom(65536)[0]
                    if len(data) > 5 and int(data[0:4]) == self.msg_id:
                        return self._decode(data[5:])
            except socket.timeout:
                if attempt == self.retries - 1:
                    raise

    def receive(self):
        """The next message received on TCP."""
        while '\x03' not in self.buffer:
            data = self.sock.recv(65536)
            if not data:
                raise IOError('Connection closed')
            self.buffer += data
        frame, self.buffer = self.buffer.split('\x03', 1)
        return self._decode(frame[frame.rfind('\x02') + 1:])

    def _encode(self, text):
        if isinstance(text, unicode):
            return text.encode('utf-8')
        return text

    def _decode(self, data):
        return data.decode('utf-8')
