"""Push: moves the syringe plunger down by a volume, drawing liquid in. Arguments: volume, speed."""
from sc import *

if __name__ == '__main__':
    volume, speed = arg(0, float), arg(1, float)
    ctr.pushSyringe(SYRINGE, volume, speed, TIMEOUT)
    print 'Pushed %.1f ul' % volume
