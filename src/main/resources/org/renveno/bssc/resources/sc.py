"""The sample changer controller for the task scripts.

ctr calls the controller's public methods through its remote control port on this machine; the
controller takes the calls of a running task script as the script's own. Wells are numbered from
1, as the scripts receive them. The functions below are the steps the tasks share.
"""
import sys
import time
from ControllerRemoteClient import ControllerRemoteClient

SYRINGE = 'Syringe'
SYRINGE_VALVE = 'Syringe Valve'
CLEANING_VALVE = 'Cleaning Valve'
WATER_PUMP = 'Peristaltic Water Pump'
DETERGENT_PUMP = 'Peristaltic Detergent Pump'
CLEAN_VENTURI = 'Clean Venturi'
OVERFLOW_VENTURI = 'Overflow Venturi'
DRY_VALVE = 'Dry Valve'
TABLE_MOTORS = ['Table Z', 'Table X', 'Table Y']
TIMEOUT = 120000
VISCOSITIES = {1: 'low', 2: 'medium', 3: 'high'}


def _port():
    try:
        from org.renveno.bssc import scControl
        return scControl.getInstance().getConfig().udpport
    except Exception:
        return 9534


ctr = ControllerRemoteClient('localhost', _port())


def arg(index, convert=str):
    """The task argument of that index (0 is the first after the script name)."""
    return convert(sys.argv[index + 1])


def flag(index):
    return arg(index).lower() == 'true'


def is_single_plate():
    return ctr.isSinglePlate() == 'true'


def needle_to_well(plate, row, col, position):
    """Moves the needle over, into or to the bottom of a well: TOP, MIDDLE or BOTTOM."""
    ctr.movePlateWell(plate - 1, row - 1, col - 1, position)


def load(volume, speed=0):
    """Draws liquid in through the needle: the syringe push moves its plunger down."""
    if volume > 0:
        ctr.pushSyringe(SYRINGE, volume, speed, TIMEOUT)


def unload(volume, speed=0):
    """Sends liquid back out through the needle: the syringe pull moves its plunger up."""
    if volume > 0:
        ctr.pullSyringe(SYRINGE, volume, speed, TIMEOUT)


def dead_volume():
    """The volume of the sample path from the needle to the exposure cell."""
    return float(ctr.getConfigEntry('Sample Path', 'Dead Volume'))


def set_fluids(water=False, detergent=False, venturi=False, air=False):
    """Pumps water or detergent through the needle, drives the venturi that sucks the waste, or
    blows air through the path."""
    ctr.setPumpState(WATER_PUMP, water)
    ctr.setPumpState(DETERGENT_PUMP, detergent)
    ctr.setDigDevState(CLEAN_VENTURI, venturi)
    ctr.setDigDevState(DRY_VALVE, air)


def to_cleaning(step):
    """Brings the needle and the cleaning place together: the service well of the step (WASH,
    RINSE or DRY) of the single-plate table, or the cleaning station under the parked table."""
    if is_single_plate():
        ctr.movePlateWell(step, 'BOTTOM')
    else:
        ctr.movePlateDefault()
        if step == 'DRY':
            ctr.moveCleaningStationDry()
        else:
            ctr.moveCleaningStationWash()


def leave_cleaning():
    if is_single_plate():
        ctr.movePlateDefault()
    else:
        ctr.parkCleaningStation()


def wait(seconds):
    time.sleep(max(0.0, seconds))


def absorbance():
    """The absorbance of what is in the spectrometer cell, against the stored reference and dark
    readouts: log10((reference - dark) / (sample - dark))."""
    import math
    sample = float(ctr.readSpectrometer('true'))
    reference = float(ctr.getSpectrometerReadout())
    dark = float(ctr.getSpectrometerDarkReadout())
    if dark != dark:
        dark = 0.0
    if sample == dark:
        return float('nan')
    return math.log10((reference - dark) / (sample - dark))
