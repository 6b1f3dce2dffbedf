"""Fill: loads the volume of a well into the sample path, up to the exposure cell.
Arguments: remote, plate, row, column, volume, speed, viscosity id, read spectrometer."""
from sc import *


def getLostVolumeCompensation(volume, viscosity_id):
    """The volume that stays on the walls of the tubing and must be loaded in addition: more for
    viscous samples."""
    return volume * {1: 0.0, 2: 0.05, 3: 0.1}.get(int(viscosity_id), 0.0)


if __name__ == '__main__':
    plate, row, col = arg(1, int), arg(2, int), arg(3, int)
    volume, speed, viscosity, read_spectrometer = arg(4, float), arg(5, float), arg(6, int), flag(7)
    if read_spectrometer:
        # the cell before loading gives the dark and reference readouts of the absorbance
        ctr.storeSpectrometerDarkReadout('true')
        ctr.storeSpectrometerReadout('true')
    ctr.setValvePosition(SYRINGE_VALVE, 'input')
    needle_to_well(plate, row, col, 'TOP')
    needle_to_well(plate, row, col, 'BOTTOM')
    load(volume + getLostVolumeCompensation(volume, viscosity) + dead_volume(), speed)
    needle_to_well(plate, row, col, 'TOP')
    result = 'Filled %.1f ul from well %d-%d-%d' % (volume, plate, row, col)
    if read_spectrometer:
        result += ', absorbance %.3f' % absorbance()
    print result
