"""Flow: moves the loaded sample through the beam during the exposure.
Arguments: remote, volume, time (seconds)."""
from sc import *

if __name__ == '__main__':
    volume, duration = arg(1, float), arg(2, float)
    ctr.flowSyringe(SYRINGE, volume, duration, int(duration * 1000) + TIMEOUT)
    print 'Flowed %.1f ul in %.1f s' % (volume, duration)
