"""Init: initializes the hardware (syringe, valves, pumps, table motors, cleaning station) and
leaves the system at rest."""
from sc import *

if __name__ == '__main__':
    set_fluids()
    ctr.initSyringe(SYRINGE, TIMEOUT)
    ctr.initValve(CLEANING_VALVE, TIMEOUT)
    ctr.initPeristalticPump(WATER_PUMP)
    ctr.initPeristalticPump(DETERGENT_PUMP)
    for motor in TABLE_MOTORS:
        ctr.moveMotorHome(motor, 'true')
    if not is_single_plate():
        ctr.resetCleaningStation()
        ctr.parkCleaningStation()
    ctr.movePlateDefault()
    print 'Hardware initialized'
