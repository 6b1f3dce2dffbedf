/*
 * Modbus TCP device that only fixes block offsets, with separate read and write bases for some
 * blocks: digital and analog outputs are written at 0x0000 but read back at 0x0200, memory is
 * written at 0x0100 but read at 0x0300, and NVRAM uses 0x3000 both ways.
 */
package org.renveno.dev.modbus;

public class mbDevWAGO extends mbDevTCP
//=====================================
{
    public mbDevWAGO(String name, String ip)
    //--------------------------------------
    {
        super(name, ip);
    }

    protected int getOffsetReadDI()
    {
        return 0x0000;
    }

    protected int getOffsetReadDO()
    {
        return 0x0200;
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
        return 0x0200;
    }

    protected int getOffsetWriteAO()
    {
        return 0x0000;
    }

    protected int getOffsetMemRO()
    {
        return 0x0100;
    }

    protected int getOffsetReadMem()
    {
        return 0x0300;
    }

    protected int getOffsetWriteMem()
    {
        return 0x0100;
    }

    protected int getOffsetReadNVRAM()
    {
        return 0x3000;
    }

    protected int getOffsetWriteNVRAM()
    {
        return 0x3000;
    }
}
