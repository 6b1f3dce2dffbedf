"""Push: pushes a volume out of the syringe. Arguments: volume, speed."""
from sc import *

if __name__ == '__main__':
    volume, speed = arg(0, float), arg(1, float)
    push(volume, speed)
    print 'Pushed %.1f ul' % volume
