"""Mix: mixes the sample of a well by pulling and pushing a volume back a number of times.
Arguments: remote, plate, row, column, volume, cycles, viscosity id."""
from sc import *

if __name__ == '__main__':
    plate, row, col = arg(1, int), arg(2, int), arg(3, int)
    volume, cycles = arg(4, float), arg(5, int)
    ctr.setValvePosition(SYRINGE_VALVE, 'input')
    needle_to_well(plate, row, col, 'TOP')
    needle_to_well(plate, row, col, 'BOTTOM')
    for cycle in range(cycles):
        load(volume)
        unload(volume)
    needle_to_well(plate, row, col, 'TOP')
    print 'Mixed %.1f ul %d times in well %d-%d-%d' % (volume, cycles, plate, row, col)
