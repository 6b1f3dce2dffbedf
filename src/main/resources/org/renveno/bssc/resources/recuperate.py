"""Recuperate: pushes the loaded sample back into a well.
Arguments: remote, plate, row, column, speed, viscosity id, loaded volume (-1: unknown, all that
is in the syringe)."""
from sc import *

if __name__ == '__main__':
    plate, row, col = arg(1, int), arg(2, int), arg(3, int)
    speed, viscosity, volume = arg(4, float), arg(5, int), arg(6, float)
    if volume < 0:
        volume = float(ctr.getSyringeVolumePosition(SYRINGE))
    else:
        volume += dead_volume()
    ctr.setValvePosition(SYRINGE_VALVE, 'input')
    needle_to_well(plate, row, col, 'TOP')
    needle_to_well(plate, row, col, 'MIDDLE')
    unload(volume, speed)
    needle_to_well(plate, row, col, 'TOP')
    print 'Recuperated %.1f ul into well %d-%d-%d' % (volume, plate, row, col)
