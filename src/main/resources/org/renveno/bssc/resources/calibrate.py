"""Calibrate: empties and dries the sample path and sets the camera's focus and light, so that
the path is clean and its images are the reference. Arguments: remote."""
from sc import *

if __name__ == '__main__':
    ctr.setValvePosition(SYRINGE_VALVE, 'output')
    ctr.moveSyringe(SYRINGE, 0, 'true', TIMEOUT)
    to_cleaning('DRY')
    set_fluids(venturi=True, air=True)
    wait(5.0)
    set_fluids()
    leave_cleaning()
    result = 'Sample path calibrated'
    try:
        ctr.autoFocus('Script', 'true')
        ctr.autoSetLight('Script', 'true')
        result += ', focus and light set'
    except Exception, ex:
        result += ', no focus and light (%s)' % ex
    print result
