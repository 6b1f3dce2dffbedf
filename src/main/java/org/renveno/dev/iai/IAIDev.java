/*
 * Talks to a serial Modbus device and adds commands aimed at every motor at once. Each offset
 * override returns 0, so register and coil addresses reach the bus unshifted. Broadcast commands
 * go through a motor object built on unit address 0. main is a small manual probe that reads a few
 * registers and prints them.
 */
package org.renveno.dev.iai;

import org.renveno.ThreadInterruptedException;
import org.renveno.ctrl.Device;
import org.renveno.dev.modbus.mbDevSerial;
import org.renveno.dev.modbus.mbIO;

public class IAIDev extends mbDevSerial {

    /**
     * Defaults are 38400 baud, 8 data bits, 1 stop bit, parity 0 and RTU encoding.
     */
    public IAIDev(String name, String port) {
        this(name, port, 38400, 8, 1, 0, mbDevSerial.Encoding.rtu);
    }

    public IAIDev(String name, String port, int baud_rate, int data_bits, int stop_bits, int parity, Encoding encoding) {
        super(name, port, baud_rate, data_bits, stop_bits, parity, encoding);
    }
    @Override
    protected int getOffsetReadDI(){return 0;}
    @Override
    protected int getOffsetReadDO(){return 0;}
    @Override
    protected int getOffsetWriteDO(){return 0;}
    @Override
    protected int getOffsetReadAI(){return 0;}
    @Override
    protected int getOffsetReadAO(){return 0;}
    @Override
    protected int getOffsetWriteAO(){return 0;}
    @Override
    protected int getOffsetMemRO(){return 0;}
    @Override
    protected int getOffsetReadMem(){return 0;}
    @Override
    protected int getOffsetWriteMem(){return 0;}

    public void stopAllMotors(boolean sync)
        throws Device.DeviceException, ThreadInterruptedException {
        getBroadcast().stop(sync);
    }

    public void resetAllMotorsAlarms()
        throws Device.DeviceException, ThreadInterruptedException {
        getBroadcast().resetAlarms();
    }

    /**
     * Builds a new motor object on address 0 at each call; Modbus treats address 0 as broadcast.
     */
    public IAIMotor getBroadcast(){
        return new IAIMotor(getName()+" Broadcast",this,0);
    }

    public static void main(String []argv){
       try{
           int unit_id=1;
           IAIDev serial=new IAIDev("IAI",argv.length>0 ? argv[0] : "COM1",38400,8,1,0,Encoding.rtu);
           try{
               serial.initialize();
               serial.assertConnected();
               // Reads 21 registers from 0x9000 in one request and times it, then prints each as
               // address, hex value and decimal value.
               int index=0x9000;
               mbIO.mbMRegRO mregro=new mbIO.mbMRegRO(serial,unit_id,index);
               long start=System.currentTimeMillis();
               int data[]=mregro.read(21);
               System.out.println("Timespan="+(System.currentTimeMillis()-start));
               for(int i=0;i<data.length;i++){
                   System.out.println(String.format("%04X - %04X - %d",i+index,data[i],data[i]));
               }
               // Reads 0x9001 once through the read-only class and once through the read-write
               // class, then reads register 0x0D00.
               mbIO.mbRegRO reg_ro=new mbIO.mbRegRO(serial,unit_id,index+1);
               int ret=reg_ro.read();
               System.out.println(ret);
               mbIO.mbReg reg=new mbIO.mbReg(serial,unit_id,index+1);
               ret=reg.read();
               System.out.println(ret);
               index=0x0D00;
               reg=new mbIO.mbReg(serial,unit_id,index);
               ret=reg.read();
               System.out.println(ret);
           }finally{
               // The device is disposed even when a read fails, and any exception is printed to
               // standard error.
               serial.dispose();
           }
       }catch(Exception ex){
           System.err.println(ex);
       }
    }
}
