"""Pull: moves the syringe plunger up by a volume, sending liquid out. Arguments: volume, speed."""
from sc import *

if __name__ == '__main__':
    volume, speed = arg(0, float), arg(1, float)
    ctr.pullSyringe(SYRINGE, volume, speed, TIMEOUT)
    print 'Pulled %.1f ul' % volume
