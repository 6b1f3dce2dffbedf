/*
 * Configuration model for the instrument: inherited controller settings plus nested sections for
 * serial ports, imaging, a network register interface, image processing and a map of ADS indexes
 * for digital I/O and PLC variables. Settings are public fields with defaults, and scApp reads an
 * instance back from an XML file. TwincatConfig resolves each IndexConfig entry into an adsIndex,
 * preferring a symbol name over a group/offset pair, and can test whether an entry is configured
 * before resolving it.
 */
package org.renveno.bssc;

import org.renveno.BaseException;
import org.renveno.ctrl.Controller;
import org.renveno.dev.ads.adsDev;
import org.renveno.dev.ads.adsIndex;
import org.renveno.imaging.ImageViewerConfig;

public class scConfig extends Controller.ControllerConfig{

    public static class SerialConfig{
        public String tecan_portname = "COM1"; 
        public int baudrate = 38400;
        public int timeout = 3000;
        public int add_syringe = 1;
        public int add_peristaltic_pump = 2;
        public int add_valve = 3;
        public int add_detergent_pump = 4;
        public String julabo_seu_portname = "";
        public String julabo_sample_portname = "";
        public int julabo_parity = 0;
        public String barcode_reader_portname = "";
    }
    
    /**
     * Adds one flag of its own on top of the shared image viewer settings.
     */
    public static class ImagingConfig extends ImageViewerConfig
    {
        public boolean save_history = false;
    }
    
    public static class ModbusConfig
    {
        public boolean enabled = false;
        public String ip = "192.168.53.135";
        public int reg_focus_output = 0;
        public int reg_focus_input = 0;
        public int reg_venturi_output = 6;
        public int reg_light_output = 6;
    }
    
    /**
     * Contextual is the mode ImageProcConfig selects by default; the other three are fixed
     * alternatives.
     */
    public enum FluidDetectionMode 
    { 
        Contextual, 
        Permanent_Flow,
        Permanent_Static,
        Permanent_Drying 
    }
    public static class ImageProcConfig
    {
        public boolean enabled = false;
        public FluidDetectionMode mode = FluidDetectionMode.Contextual;
        public boolean use_native_library = true;
        public boolean sync = true;
        public boolean display_img_proc_buffer = true;
        public boolean display_overlays = true;
        public boolean display_ext_overlays = true;
        public int max_number_of_peaks = 3;
        public int min_peak_distance = 100;
        public boolean detect_single_peaks = false;
        public int drying_dirty_pixel_threshold = 20;
        public int drying_max_dirty_pixel_rate = 50;
        public int drying_detection_duration = 2000;
    }
    
    public enum ThermostatType{
        Julabo,
        Huber
    }
    
    public enum DeviceModel
    {
        V2D1,
        V3D1
    }

    
    /**
     * Index groups used by the default entries in TwincatConfig: digital output and input groups
     * and PLC output and input groups, visible only inside this package.
     */
    static final int GROUP_IO_DIGITAL_OUTPUT = 0x13005;
    static final int GROUP_IO_DIGITAL_INPUT = 0x14005;

    static final int GROUP_PLC_OUTPUT = 0xf021;
    static final int GROUP_PLC_INPUT = 0xf030;

    
    public static class TwincatConfig
    {
        public boolean enabled = true;
        
        /**
         * One addressable variable, given either as a symbol name or as a group/offset pair, with
         * an optional server tag. The fields are boxed so that null can mark a group or offset as
         * unset.
         */
        public static class IndexConfig
        {
            public AdsServer server = null;
            public Integer group = null;
            public Integer offset = null;
            public String symbol = null;
            
            /**
             * Leaves every field null, so isConfigured reports false and getIndex throws for such
             * an entry.
             */
            public IndexConfig() {}
            public IndexConfig(int group, int offset)
            {
                this.group = group; this.offset = offset;
            }
            public IndexConfig(String symbol)
            {
                this.symbol = symbol;
            }
            /**
             * Copy constructor; a null source yields an empty, unconfigured entry. The copied
             * references are immutable values, so sharing them between copies is harmless.
             */
            public IndexConfig(IndexConfig ic)
            {
                if(ic != null)
                {
                    server = ic.server;
                    group = ic.group;
                    offset = ic.offset;
                    symbol = ic.symbol;
                }
            }
        }
        /**
         * Each entry below maps a named signal to a fixed group/offset pair; giving an entry a
         * non-empty symbol switches it to symbolic lookup in getIndex.
         */
        public String net_id = "";
        public IndexConfig clean_venturi = new IndexConfig(GROUP_IO_DIGITAL_OUTPUT, 0x110);
        public IndexConfig overflow_venturi = new IndexConfig(GROUP_IO_DIGITAL_OUTPUT, 0x111);
        public IndexConfig dry_valve = new IndexConfig(GROUP_IO_DIGITAL_OUTPUT, 0x112);

        public IndexConfig cover_open = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x1a7);
        public IndexConfig colision_detection = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x1a6);
        public IndexConfig power_24V = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x1ab);
        
        public IndexConfig vacuum_ok = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x122);
        public IndexConfig water_empty = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x1ac);
        public IndexConfig detergent_empty = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x1ad);
        public IndexConfig waste_full = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x1ae);

        public IndexConfig clean_venturi_ok = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x11f);
        public IndexConfig overflow_venturi_ok = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x120);
        public IndexConfig flooding = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x121);
        
        public IndexConfig table_is_parked = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2d1);
        
        public IndexConfig bottom_piston_out = new IndexConfig(GROUP_PLC_OUTPUT, 0x141);
        public IndexConfig top_piston_out = new IndexConfig(GROUP_PLC_OUTPUT, 0x140);
        public IndexConfig rotate_wash = new IndexConfig(GROUP_PLC_OUTPUT, 0x142);
        public IndexConfig rotate_dry = new IndexConfig(GROUP_PLC_OUTPUT, 0x143);

        public IndexConfig cleaning_station_reset = new IndexConfig(GROUP_PLC_OUTPUT, 0x1a0);

        public IndexConfig cover_unlock = new IndexConfig(GROUP_PLC_OUTPUT, 0x6e0);
        public IndexConfig overlap_sensor = new IndexConfig(GROUP_PLC_OUTPUT, 0x700);
        public IndexConfig needle_ref_x = new IndexConfig(GROUP_PLC_OUTPUT, 0x701);
        public IndexConfig needle_ref_y = new IndexConfig(GROUP_PLC_OUTPUT, 0x702);

        public IndexConfig power_spectro_bcr = new IndexConfig(GROUP_IO_DIGITAL_OUTPUT, 0x470);
        public IndexConfig codebar_trigger = new IndexConfig(GROUP_IO_DIGITAL_OUTPUT, 0x51c);

        public IndexConfig bottom_piston_is_down = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2cc);
        public IndexConfig bottom_piston_is_up = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2cb);
        public IndexConfig top_piston_is_down = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2ce);
        public IndexConfig top_piston_is_up = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2cd);
        public IndexConfig rotate_is_wash = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2d0);
        public IndexConfig rotate_is_dry = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0x2cf);

        public IndexConfig sample_detection_counter = new IndexConfig(GROUP_PLC_INPUT, 0x194);

        public IndexConfig water_level = new IndexConfig(GROUP_PLC_INPUT, 0x23c);
        public IndexConfig detergent_level = new IndexConfig(GROUP_PLC_INPUT, 0x23e);
        public IndexConfig waste_level = new IndexConfig(GROUP_PLC_INPUT, 0x240);
        
        public IndexConfig light_level = new IndexConfig(GROUP_PLC_OUTPUT, 0xc8);
        
        public IndexConfig pod_in_place = new IndexConfig(GROUP_IO_DIGITAL_INPUT, 0xc65);
        /**
         * Uses an explicit group value instead of one of the four group constants.
         */
        public IndexConfig ethercat_state = new IndexConfig(0x00012003, 0xC);

        
        
        /**
         * Server an entry belongs to; getIndex does not read it.
         */
        public enum AdsServer{ IO, PLC1, PLC2, PLC3, PLC4, NC };

        /**
         * A non-empty symbol wins and is upper-cased with a leading dot, so "Main.X" becomes
         * ".MAIN.X"; otherwise group and offset are used as given. dev_plc is not consulted. A
         * null entry, or one with neither a symbol nor a full pair, raises BaseException.
         */
        public adsIndex getIndex(adsDev dev_plc, IndexConfig ic) throws BaseException
        {
            adsIndex ret = null;
            if(ic != null)
            {
                if(ic.symbol != null && ic.symbol.length() > 0)
                    return new adsIndex("." + ic.symbol.toUpperCase());
                if(ic.group != null && ic.offset != null)
                    return new adsIndex(ic.group, ic.offset);
            }
            throw new BaseException("Index entry not configured");
        }
        
        /**
         * A pair counts only when group > 0 and offset >= 0, so (0x13005, 0x110) passes but (0, 5)
         * does not; a non-empty symbol is enough on its own. Checking this first lets callers skip
         * an entry without catching getIndex's exception.
         */
        public boolean isConfigured(IndexConfig ic)
        {
            if(ic == null)
                return false;
            return (ic.group != null && ic.offset != null && ic.group > 0 && ic.offset >= 0 
                    || (ic.symbol != null && ic.symbol.length() > 0));
        }
        
    }
    
    public DeviceModel model = DeviceModel.V2D1;
    public ThermostatType thermostat = ThermostatType.Julabo;
    public String spetrometer_address = "";
    public String pwd_admin = "";
    public boolean systemlook = true;
    
    public SerialConfig serial = new SerialConfig(); 
    public ImagingConfig image = new ImagingConfig();
    public ModbusConfig modbus = new ModbusConfig();
    public TwincatConfig twincat = new TwincatConfig();
    public ImageProcConfig img_proc = new ImageProcConfig();
    
    /**
     * Sets inherited controller fields to this application's defaults: a UDP port, simulation
     * switched on, and the data-server ports and offset.
     */
    public scConfig()
    {
          super();
          this.udpport = 9534;
          this.simulation = true;
          ds.exporter_port = 9555;
          ds.tango_local_port = 12000;
          ds.tine_port_offset = 133;
    }
    
    /**
     * Returns a new instance on each call, so callers can modify it without affecting anyone else.
     */
    public static scConfig getDefault()
    {
        scConfig cfg = new scConfig();
        return cfg;
    }


}
