"""Pull: pulls a volume into the syringe. Arguments: volume, speed."""
from sc import *

if __name__ == '__main__':
    volume, speed = arg(0, float), arg(1, float)
    pull(volume, speed)
    print 'Pulled %.1f ul' % volume
