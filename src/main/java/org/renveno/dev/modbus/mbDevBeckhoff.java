/*
 * Modbus TCP device with fixed block offsets and a register-based watchdog. Digital inputs and
 * outputs and analog inputs all start at 0, analog outputs at 0x0800, read-only memory at 0x4000
 * and read/write memory at 0x4400, while NVRAM stays unavailable. The watchdog methods write
 * module registers 0x1120 and 0x1121 through mbIO.mbReg.
 */
package org.renveno.dev.modbus;

import org.renveno.BaseException;

public class mbDevBeckhoff extends mbDevTCP
//======================================
{
    public mbDevBeckhoff(String name, String ip) throws BaseException
    {
        super(name, ip);
    }

    protected int getOffsetReadDI()
    {
        return 0x0000;
    }

    protected int getOffsetReadDO()
    {
        return 0x0000;
    }

    protected int getOffsetWriteDO()
    {
        return 0x0000;
    }

    protected int getOffsetReadAI()
    {
        return 0x0000;
    }

    protected int getOffsetReadAO()
    {
        return 0x0800;
    }

    protected int getOffsetWriteAO()
    {
        return 0x0800;
    }

    protected int getOffsetMemRO()
    {
        return 0x4000;
    }

    protected int getOffsetReadMem()
    {
        return 0x4400;
    }

    protected int getOffsetWriteMem()
    {
        return 0x4400;
    }

    protected int getOffsetReadNVRAM()
    {
        return UNAVAILABLE_BLOCK;
    }

    protected int getOffsetWriteNVRAM()
    {
        return UNAVAILABLE_BLOCK;
    }

    /**
     * Writes 0 to the timeout register first, then runs deactivateWatchDog(); if the first write
     * throws, the second step never runs.
     */
    public void disableWatchDog() throws BaseException
    //-------------------------------
    {
        mbIO.mbReg wdout = new mbIO.mbReg(this, 0x1120);
        wdout.write(0x0000);
        deactivateWatchDog();
    }

    public void enableWatchDog() throws BaseException
    //------------------------------
    {
        enableWatchDog(1000);
    }

    /**
     * The timeout is written unchanged as the register value; e.g. 1000 ms writes 0x03E8.
     */
    public void enableWatchDog(int timeout_ms) throws BaseException
    //--------------------------------------------------------------
    {
        mbIO.mbReg wdout = new mbIO.mbReg(this, 0x1120);
        wdout.write(timeout_ms);
    }

    public void deactivateWatchDog() throws BaseException
    //---------------------------------------------------
    {
        // Two fixed values go to register 0x1121 in this order, as separate writes through one
        // register object.
        mbIO.mbReg wdout = new mbIO.mbReg(this, 0x1121);
        wdout.write(0xBECF);
        wdout.write(0xAFFE);
    }

    //========================================================
    // MANAGEMENT AND TESTING STUFF
    //========================================================

    protected void printAllRegBlocks()
    //---------------------------------
    {
        // Dumps four fixed ranges for inspection, e.g. 256 registers starting at 0x800.
        printRegBlock("Process Data Outputs", 0x800, 256);
        printRegBlock("Read Only Module Data", 0x1000, 50);
        printRegBlock("Module Data", 0x1100, 40);
        printRegBlock("Flags Area", 0x4000, 16);
    }
}
