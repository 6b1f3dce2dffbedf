"""Reset: stops the fluids and brings the table back to its default position, without
initializing the hardware."""
from sc import *

if __name__ == '__main__':
    set_fluids()
    if not is_single_plate():
        ctr.parkCleaningStation()
    ctr.movePlateDefault()
    print 'Reset'
