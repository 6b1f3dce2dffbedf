"""Transfer: pipettes a volume from one well to another.
Arguments: remote, from plate, row, column, to plate, row, column, volume, viscosity id."""
from sc import *

if __name__ == '__main__':
    source = (arg(1, int), arg(2, int), arg(3, int))
    target = (arg(4, int), arg(5, int), arg(6, int))
    volume = arg(7, float)
    ctr.setValvePosition(SYRINGE_VALVE, 'input')
    needle_to_well(source[0], source[1], source[2], 'TOP')
    needle_to_well(source[0], source[1], source[2], 'BOTTOM')
    load(volume)
    needle_to_well(source[0], source[1], source[2], 'TOP')
    needle_to_well(target[0], target[1], target[2], 'TOP')
    needle_to_well(target[0], target[1], target[2], 'MIDDLE')
    unload(volume)
    needle_to_well(target[0], target[1], target[2], 'TOP')
    print 'Transferred %.1f ul from well %d-%d-%d to well %d-%d-%d' % ((volume,) + source + target)
