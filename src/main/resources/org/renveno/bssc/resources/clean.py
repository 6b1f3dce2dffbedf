"""Clean: empties the syringe to the waste, washes the sample path (with detergent first when the sample is not green), rinses it
with water and dries it with air; the waste is sucked away by the venturi.
Arguments: remote, wash time, rinse time, dry time (seconds; -1: the defaults, longer for viscous
samples), not green sample, viscosity id."""
from sc import *

DEFAULT_TIMES = (5.0, 5.0, 10.0)

if __name__ == '__main__':
    times = [arg(1, float), arg(2, float), arg(3, float)]
    not_green, viscosity = flag(4), arg(5, int)
    if times[0] < 0:
        times = [t * viscosity for t in DEFAULT_TIMES]
    wash, rinse, dry = times
    ctr.setValvePosition(SYRINGE_VALVE, 'output')
    ctr.moveSyringe(SYRINGE, 0, 'true', TIMEOUT)
    if wash > 0:
        to_cleaning('WASH')
        set_fluids(water=not not_green, detergent=not_green, venturi=True)
        wait(wash)
    if rinse > 0:
        to_cleaning('RINSE')
        set_fluids(water=True, venturi=True)
        wait(rinse)
    if dry > 0:
        to_cleaning('DRY')
        set_fluids(venturi=True, air=True)
        wait(dry)
    set_fluids()
    leave_cleaning()
    print 'Cleaned: wash %.1f s, rinse %.1f s, dry %.1f s' % (wash, rinse, dry)
