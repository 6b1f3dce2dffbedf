"""Concentration: loads a sample of a well up to the spectrometer, measures its absorbance and
puts the sample back. Arguments: remote, plate, row, column, viscosity id."""
from sc import *

if __name__ == '__main__':
    plate, row, col = arg(1, int), arg(2, int), arg(3, int)
    volume = float(ctr.getConfigEntry('Sample Path', 'Spectro Position'))
    # the cell before loading gives the dark and reference readouts of the absorbance
    ctr.storeSpectrometerDarkReadout('true')
    ctr.storeSpectrometerReadout('true')
    ctr.setValvePosition(SYRINGE_VALVE, 'input')
    needle_to_well(plate, row, col, 'TOP')
    needle_to_well(plate, row, col, 'BOTTOM')
    load(volume)
    result = absorbance()
    unload(volume)
    needle_to_well(plate, row, col, 'TOP')
    print 'Absorbance of well %d-%d-%d: %.3f' % (plate, row, col, result)
