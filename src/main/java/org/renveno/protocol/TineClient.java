package org.renveno.protocol;

import de.desy.tine.client.TLink;
import de.desy.tine.client.TLinkCallback;
import de.desy.tine.dataUtils.TDataType;
import de.desy.tine.definitions.TFormat;
import de.desy.tine.types.IMAGE;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.ExternalException;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;

/**
 * TINE client
 *
 */
public class TineClient {

    // Convenient names for TINE types
    public static final String TYPE_BYTE    = "BYTE";
    public static final String TYPE_TEXT    = "TEXT";

    public static final String TYPE_DOUBLE  = "DOUBLE";
    public static final String TYPE_INT     = "INT32";
    public static final String TYPE_LONG    = "INT64";
    public static final String TYPE_SHORT   = "INT16";
    public static final String TYPE_BOOLEAN = "BOOL";

    public static final String TYPE_IMAGE    = "IMAGE";

    // Device variables
    private String mContextName;
    private String mServerName;
    private String mDeviceName;
    private String mFullDeviceName;
    /**
     * The default timeout is 1000 milliseconds for read, write and execute.
     */
    private int mTimeout = 1000;

    // Use if connected to generic TINE server
    private boolean mGenericTineServer = false;

    /**
     * Generic TINE server internal exception code 
     */
    public static final int INTERNAL_EXCEPTION_ERROR = 18;

    /**
     * Generic property to read error message
     */
    public static final String LAST_ERROR_PROP = "LastError";
    
    /**
     * List of available data formats int TINE library
     */
    public static final String[] DATA_FORMATS = TFormat.availableFormats;

    /**
     * Opens device
     * @param context TINE context name
     * @param server TINE server name
     * @param device TINE device name
     */
    public TineClient(String context, String server, String device)
    {
        mContextName = context;
        mServerName = server;
        mDeviceName = device;

        // The parts are used as given, with no check for empty names or embedded slashes.
        mFullDeviceName = "/" + mContextName + "/" + mServerName + "/" + mDeviceName;
    }

    /**
     * Opens device
     * @param full_device_name Full device name in ctx/srv/dev form
     * @throws TineBadDeviceNameException Invalid device name
     */
    public TineClient(String full_device_name) throws TineBadDeviceNameException
    {
        if (full_device_name.startsWith("/")==false)
            full_device_name = "/" + full_device_name;
        
        // With the leading slash ensured, "/ctx/srv/dev" splits into an empty first token plus
        // three names, giving 4 tokens. A trailing slash adds nothing because split drops trailing
        // empty strings. Fewer than three names, or any extra slash, is rejected.
        String[] tokens = full_device_name.split("/");

        if (tokens.length!=4)
            throw new TineBadDeviceNameException();

        mContextName = tokens[1];
        mServerName = tokens[2];
        mDeviceName = tokens[3];

        // The stored name always starts with "/", the same form the three-part constructor builds.
        mFullDeviceName = full_device_name;
    }
    
    /**
     * Sets flag if connected to generic TINE server (additional data for exceptions)
     * @param value true if connected to generic TINE server 
     */
    public void setGenericTineServer(boolean value)
    {
        // When true, a status of INTERNAL_EXCEPTION_ERROR triggers a LastError lookup for a more
        // specific message.
        mGenericTineServer = value;
    }

    /**
     * Bad TINE device name
     */
    public static class TineBadDeviceNameException extends BaseException
    {
        public TineBadDeviceNameException()
        {
            super("Bad device name format");
        }
    }

    /**
     * Cannot create TINE link
     */
    public static class TineCreateLinkException extends BaseException
    {
        public TineCreateLinkException()
        {
            super("Cannot create link to device property");
        }
    }

    /**
     * Basic TINE link exception
     */
    public static class TineLinkException extends BaseException
    {
        public TineLinkException(String msg, TLink lnk)
        {
            super(msg);
            // The status is captured when the exception is built, so lnk must not be null.
            link_status = lnk.getLinkStatus();
        }

        final int link_status;
        
        /**
         * Gets TINE link status
         * @see TLink#getLinkStatus()
         * @return TINE link status
         */
        public int getLinkStatus()
        {
            return link_status;
        }
    }

    /**
     * Exception on read from TINE property
     */
    public static class TineReadException extends TineLinkException
    {
        public TineReadException(String msg, TLink lnk)
        {
            super(msg, lnk);
        }
        public TineReadException(TLink lnk)
        {
            // The message is taken from the link's last error text.
            super(lnk.getLastError(), lnk);
        }
    }

    /**
     * Exception on write to TINE property
     */
    public static class TineWriteException extends TineLinkException
    {
        public TineWriteException(String msg, TLink lnk)
        {
            super(msg, lnk);
        }
        public TineWriteException(TLink lnk)
        {
            super(lnk.getLastError(), lnk);
        }
    }

    /**
     * Exception on attaching to TINE property
     */
    public static class TineAttachException extends TineLinkException
    {
        public TineAttachException(TLink lnk)
        {
            super(lnk.getLastError(), lnk);
        }
    }
    
    protected String getLastError() throws BaseException
    {
        // The error text is read from a separate LastError property of the same device with a
        // fresh link and the same timeout.
        TineString prop = new TineString(this, LAST_ERROR_PROP);
        String ret = prop.read();
        return ret;
    }

    /**
     * TINE property
     */
    public static class TineProperty implements Disposable{

        // Set properties
        private String mName;
        private int mSize;
        private String mFormatName;
        private short mFormatCode;

        private TDataType mDataBuffer = null;
        private TineClient mDevice;

        private TLink mOpenLink = null;

        /**
         * The server-side interval used by poll and monitor when none is given.
         */
        private final static int DEFAULT_SERVER_INTERVAL = 100;

        /**
         * Constructor
         * @param device parent TineDevice
         * @param name property name
         * @param format property format
         * @param size property size
         */
        public TineProperty (TineClient device, String name, String format, int size)
        {
            mDevice = device;
            mName = name;
            mSize = size;
            mFormatName = format;
            // The numeric format code is looked up from the TINE format name and decides the
            // buffer type below.
            mFormatCode = TFormat.getFormatCode(format);

            // Init buffers
            switch (mFormatCode)
            {
                case 55: // image format
                IMAGE img = new IMAGE();
                // The image byte array holds size bytes, the largest frame this buffer can
                // receive.
                img.setByteArray(new byte[mSize]);
                mDataBuffer = new TDataType(img);
                break;

                default:
                mDataBuffer = new TDataType(mSize, mFormatCode);
                break;
            }
        }

        /**
         * Gets property name
         * @return property name
         */
        public  String getName() { return mName; }

        /**
         * Gets property format
         * @return property format
         */
        public String getFormat() { return mFormatName; }

        /**
         * Gets format name
         * @return format name
         */
        public String getFormatName() { return mFormatName; }

        /**
         * Gets format code
         * @return format code
         */
        public short getFormatCode() { return mFormatCode; }
        
        /**
         * Gets property array size
         * @return property size
         */
        public int getSize() { return mSize; }

        /**
         * Gets parent device
         * @return parent device
         */
        public TineClient getDevice() { return mDevice; }

        /**
         * Gets data buffer
         * @return data buffer
         */
        protected TDataType getDataBuffer() { return mDataBuffer; }

        /**
         * Sets new TINE data buffer
         * Shall be used only with buffers having same format and size as previous one 
         * @param data_buffer new data buffer
         */
        protected void setDataBuffer(TDataType data_buffer)
        {
            mDataBuffer = data_buffer;
        }

        /**
         * Gets object from data buffer
         * @return object
         */
        protected Object getData()
        {
           return mDataBuffer.getDataObject();
        }

        /**
         * Puts data to buffer
         * @param obj object to put
         */
        protected void putData(Object obj)
        {
            mDataBuffer.putData(obj);
        }

        protected class TineImageFormatException extends BaseException
        {
            public TineImageFormatException()
            {
                super("Not supported image format");
            }
        }

        private BufferedImage mImage = null;
        private ByteBuffer mBuffer = null;

        private int mImageFormat = -1;
        private int mImageWidth = -1;
        private int mImageHeight = -1;
        private int mImageDepth = -1;
        private int mImageSize;

        public BufferedImage convertTineFrameToImage(Object obj) throws BaseException
        {
            if (obj.getClass() != IMAGE.class)
                throw new BaseException("Invalid frame class");

            IMAGE frame = (IMAGE) obj;

            // Only a change in format, depth, width or height allocates a new BufferedImage.
            // Otherwise the same image object is returned and overwritten on every call, so a
            // caller keeping an earlier result sees it change with the next frame.
            if (mImage == null
                    || frame.getFrameHeader().imageFormat!=mImageFormat
                    || frame.getFrameHeader().bytesPerPixel!=mImageDepth
                    || frame.getFrameHeader().sourceWidth!=mImageWidth
                    || frame.getFrameHeader().sourceHeight!=mImageHeight)
            {
                mImageFormat = frame.getFrameHeader().imageFormat;
                mImageWidth = frame.getFrameHeader().sourceWidth;
                mImageHeight = frame.getFrameHeader().sourceHeight;
                mImageDepth = frame.getFrameHeader().bytesPerPixel;
                // The byte count copied per frame; a 640 x 480 frame at 1 byte per pixel gives
                // 307200.
                mImageSize = mImageWidth * mImageHeight * mImageDepth;

                int type = BufferedImage.TYPE_CUSTOM;
                switch (mImageFormat)
                {
                   case 0:
                       // 1 byte per pixel maps to 8-bit gray and 2 to 16-bit gray. Any other depth
                       // is rejected.
                       if (mImageDepth == 1)
                        type = BufferedImage.TYPE_BYTE_GRAY;
                       else if  (mImageDepth == 2)
                        type = BufferedImage.TYPE_USHORT_GRAY;
                       else
                        throw new TineImageFormatException();
                        mImage = new BufferedImage(mImageWidth, mImageHeight, type);
                       break;

                   case 1:
                       mImage = new BufferedImage(mImageWidth, mImageHeight, BufferedImage.TYPE_3BYTE_BGR);
                       mBuffer = ByteBuffer.allocateDirect(mImageWidth*mImageHeight);
                       break;

                   default:
                   throw new TineImageFormatException();
                }
            }

           switch (mImageFormat)
           {
               case 0:
               if (mImageDepth==1)
                {
                   byte[] data = frame.getImageFrameBuffer();

                   DataBufferByte buffer = (DataBufferByte)mImage.getRaster().getDataBuffer();
                   // Exactly mImageSize bytes are copied. The frame buffer must hold at least that
                   // many, or arraycopy throws IndexOutOfBoundsException.
                   System.arraycopy(data, 0, (byte[])buffer.getData(), 0, mImageSize);
                   //ToDo - if mImageDepth==2
                } else
                   throw new TineImageFormatException();

               break;

               default:
               throw new TineImageFormatException();
            }

            return mImage;
        }

        /**
         * TINE event handler class which interacts with user handler interface
         */
        public class TineClientCallback implements TLinkCallback {
            // Reference to user handler
            TineListener mListener;

            /**
             * Receives reference to user handler
             * @param listener TINE data handler
             */
            TineClientCallback(TineListener listener) {
                mListener = listener;
            }

            /** TINE event handler
             * @param lnk Related TINE property
             */
            public void callback(TLink lnk) {

                BaseException ex = null;
                Object ret = null;

                try {
                    // A non-zero link status means the delivery failed.
                    int link_status = lnk.getLinkStatus();

                    if (link_status!=0)
                    {
                        // On a generic server, status 18 marks a server-side exception whose text
                        // lives in the LastError property. It is fetched with a synchronous read
                        // inside the callback. If that read fails or returns empty text, the
                        // link's own error is used instead.
                        if ((getDevice().mGenericTineServer)
                            && (link_status==INTERNAL_EXCEPTION_ERROR))
                        {
                            String last_error = "";

                            try {
                                last_error = getDevice().getLastError();
                            } catch (BaseException ex1) {}

                            if (last_error.length()>0)
                                throw new TineReadException(last_error, lnk);
                        }

                        throw new TineReadException(lnk);
                    }

                    // If success, get recieved data
                    ret = getData();

                } catch (BaseException ex1) {
                    ex = ex1;
                } catch(Exception ex1)
                {
                    // Any other exception is wrapped, so the listener always receives a
                    // BaseException.
                    ex = new ExternalException(ex1);
                }

                // Call recieved data handler if avilable
                if (mListener != null) {
                    // The listener is called on success and on failure alike. On failure ret stays
                    // null and ex is set; on success ex is null.
                    mListener.onRecTine(TineProperty.this, ret, ex);
                }
            }
        }

        /**
         * Attaches to TINE property in poll mode
         * @param listener TINE data handler
         * @throws TineCreateLinkException TINE link create error
         * @throws TineAttachException TINE attach error
         */
        public void poll(TineListener listener) throws TineCreateLinkException, TineAttachException
        {
            poll(listener, DEFAULT_SERVER_INTERVAL);
        }
        /**
         * Attaches to TINE property in poll mode with interval
         * @param listener TINE data handler
         * @param interval TINE property polling interval on server side
         * @throws TineCreateLinkException TINE link create error
         * @throws TineAttachException TINE attach error
         */
        public void poll(TineListener listener, int interval) throws TineCreateLinkException, TineAttachException
        {
            // Each property keeps at most one open link. Subscribing again first cancels the
            // previous poll or monitor link.
            stop();

            TineClientCallback callback = new TineClientCallback(listener);

            // Subscribing to property
            mOpenLink = new TLink(mDevice.getFullDeviceName(), getName(), getDataBuffer(), null, (short) 1);
            if (mOpenLink==null)
                throw new TineCreateLinkException();

            // Differs from monitor() only in the attach mode value passed. A negative return means
            // the attach failed.
            if (mOpenLink.attach((short) 3, callback, interval)<0)
            {
                 TineAttachException ex = new TineAttachException(mOpenLink);
                 stop();
                 throw ex;
            }
        }

        /**
         * Subscribes to TINE property in monitoring mode
         * @param listener TINE data handler
         * @throws TineCreateLinkException TINE link create error
         * @throws TineAttachException TINE attach error
         */
        public void monitor(TineListener listener) throws TineCreateLinkException, TineAttachException
        {
            monitor(listener, DEFAULT_SERVER_INTERVAL);
        }

        /**
         * Attaches to TINE property in monitor mode with interval
         * @param listener TINE data handler
         * @param interval TINE property monitoring interval on server side
         * @throws TineCreateLinkException TINE link create error
         * @throws TineAttachException TINE attach error
         */
        public void monitor(TineListener listener, int interval) throws TineCreateLinkException, TineAttachException
        {
            stop();

            TineClientCallback callback = new TineClientCallback(listener);

            // Subscribing to property
            mOpenLink = new TLink(mDevice.getFullDeviceName(), getName(), getDataBuffer(), null, (short) 1);
            if (mOpenLink==null)
                throw new TineCreateLinkException();

            if (mOpenLink.attach((short) 2, callback, interval)<0)
            {
                TineAttachException ex = new TineAttachException(mOpenLink);
                stop();
                throw ex;
            }
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Object read() throws TineCreateLinkException, TineReadException
        {
            // A one-shot link into the shared data buffer. It is always cancelled in finally, and
            // errors from cancel are swallowed so they cannot replace the read result or its
            // exception.
            TLink lnk = new TLink(
                mDevice.getFullDeviceName(),
                getName(),
                getDataBuffer(),
                null,
                (short) 1);

            if (lnk == null)
                throw new TineCreateLinkException();

            try
            {
               // Blocks for up to the device timeout in milliseconds. Any non-zero result is
               // treated as failure.
               if (lnk.execute(mDevice.getTimeout()) != 0)
               {
                    if ((getDevice().mGenericTineServer)
                            && (lnk.getLinkStatus()==INTERNAL_EXCEPTION_ERROR))
                    {
                        String last_error = "";

                        try {
                            last_error = getDevice().getLastError();
                        } catch (BaseException ex1) {}

                        if (last_error.length()>0)
                            throw new TineReadException(last_error, lnk);
                    }

                    throw new TineReadException(lnk);
               }

               return getData();
            }
            finally
            {
                try {
                    lnk.cancel();
                } catch(Exception ex) {}
            }
        }

        /**
         * Writes TINE property
         * @param value property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineWriteException  TINE write error
         */
        public void write(Object value) throws TineCreateLinkException, TineWriteException
        {
            // The data is staged before the link is built. Typed subclasses wrap the scalar into a
            // one-element array, and TineString swaps in a buffer sized to the string.
            putData(value);

            // For a write the output buffer is null and the data buffer is the input sent to the
            // server.
            TLink lnk = new TLink(
                mDevice.getFullDeviceName(),
                getName(),
                null,
                getDataBuffer(),
                (short) 2);

            if (lnk == null)
                throw new TineCreateLinkException();

            try
            {
               if (lnk.execute(mDevice.getTimeout()) != 0)
               {
                    if ((getDevice().mGenericTineServer)
                    && (lnk.getLinkStatus()==INTERNAL_EXCEPTION_ERROR))
                    {
                        String last_error = "";

                        try {
                            last_error = getDevice().getLastError();
                        } catch (BaseException ex1) {}

                        if (last_error.length()>0)
                            throw new TineWriteException(last_error, lnk);
                    }

                    throw new TineWriteException(lnk);
               }
            }
            finally
            {
                try {
                    lnk.cancel();
                } catch(Exception ex) {}
            }
        }

        /**
         * Stops polling
         */
        public void stop()
        {
            if (mOpenLink!= null)
            {
                try {
                    mOpenLink.cancel();
                } catch(Exception ex) {}
                // Clearing the reference makes repeated stop calls harmless.
                mOpenLink = null;
            }
        }

        public void dispose() {
            stop();
        }
    }

    /**
     * TINE String propery
     */
    public static class TineString extends TineProperty
    {
        public TineString(TineClient device, String name)
        {
            // Reads into a TEXT buffer with room for 100 characters.
            super(device, name, TYPE_TEXT, 100);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public String read() throws TineCreateLinkException, TineReadException
        {
            return (String) super.read();
        }
        
        static protected String extractString(Object data)
        {
            String str = new String((char[])data);
            // Server text may be padded with NULs, so the string is cut at the first one: "ab\0\0"
            // gives "ab". Without any NUL the whole buffer is kept.
            int size = str.indexOf('\0');
            if (size>=0) // Trim incorrect server side data
                str = str.substring(0, size);
            
            return str;
        }
        
        static protected Object createData(String str)
        {
            return str.toCharArray();
        }

        @Override
        protected Object getData()
        {
            char[] data = (char[]) super.getData();
            String ret = extractString(data);
            return ret;
        }

        @Override
        protected void putData(Object obj)
        {
            String str = (String) obj;

            // The write buffer is sized to the exact string length, not the 100-character read
            // size. It replaces the property's buffer, so later reads through this object use it.
            TDataType data_buffer = new TDataType(str.length(), getFormatCode());
            createData(str);
            data_buffer.putData(str);
            
            setDataBuffer(data_buffer);
        }
    }

    /**
     * TINE double propery
     */
    public static class TineDouble extends TineProperty
    {
        public TineDouble(TineClient device, String name)
        {
            super(device, name, TYPE_DOUBLE, 1);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Double read() throws TineCreateLinkException, TineReadException
        {
            return (Double) super.read();
        }

        @Override
        protected Object getData()
        {
            double[] data = (double[]) super.getData();
            // Scalar properties use a one-element array; the value is element 0, boxed on return.
            return data[0];
        }

        @Override
        protected void putData(Object obj)
        {
            // obj must be a Double. Another Number type throws ClassCastException, and null throws
            // NullPointerException on unboxing.
            super.putData(new double[] { (Double)obj});
        }
    }

    /**
     * TINE integer propery
     */
    public static class TineInt extends TineProperty
    {
        public TineInt(TineClient device, String name)
        {
            super(device, name, TYPE_INT, 1);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Integer read() throws TineCreateLinkException, TineReadException
        {
            return (Integer) super.read();
        }

        @Override
        protected Object getData()
        {
            int[] data = (int[]) super.getData();
            return data[0];
        }

        @Override
        protected void putData(Object obj)
        {
            // obj must be an Integer. Another Number type throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            super.putData(new int[] { (Integer)obj});
        }
    }

    /**
     * TINE long propery
     */
    public static class TineLong extends TineProperty
    {
        public TineLong(TineClient device, String name)
        {
            super(device, name, TYPE_LONG, 1);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Long read() throws TineCreateLinkException, TineReadException
        {
            return (Long) super.read();
        }

        @Override
        protected Object getData()
        {
            long[] data = (long[]) super.getData();
            return data[0];
        }

        @Override
        protected void putData(Object obj)
        {
            super.putData(new long[] { (Long)obj});
        }
    }
    
    /**
     * TINE short propery
     */
    public static class TineShort extends TineProperty
    {
        public TineShort(TineClient device, String name)
        {
            super(device, name, TYPE_SHORT, 1);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Short read() throws TineCreateLinkException, TineReadException
        {
            return (Short) super.read();
        }

        @Override
        protected Object getData()
        {
            short[] data = (short[]) super.getData();
            return data[0];
        }

        @Override
        protected void putData(Object obj)
        {
            super.putData(new short[] { (Short)obj});
        }
    }
    
    /**
     * TINE boolean propery
     */
    public static class TineBoolean extends TineProperty
    {
        public TineBoolean(TineClient device, String name)
        {
            super(device, name, TYPE_BOOLEAN, 1);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Boolean read() throws TineCreateLinkException, TineReadException
        {
            return (Boolean) super.read();
        }

        @Override
        protected Object getData()
        {
            boolean[] data = (boolean[]) super.getData();
            return data[0];
        }

        @Override
        protected void putData(Object obj)
        {
            super.putData(new boolean[] { (Boolean)obj});
        }
    }

    public static class TineByte extends TineProperty
    {
        public TineByte(TineClient device, String name)
        {
            super(device, name, TYPE_BYTE, 1);
        }

        /**
         * Reads TINE property
         * @return property data
         * @throws TineCreateLinkException TINE link create error
         * @throws TineReadException  TINE read error
         */
        public Byte read() throws TineCreateLinkException, TineReadException
        {
            return (Byte) super.read();
        }

        @Override
        protected Object getData()
        {
            byte[] data = (byte[]) super.getData();
            return data[0];
        }

        @Override
        protected void putData(Object obj)
        {
            super.putData(new byte[] { (Byte)obj});
        }
    }
    
    /**
     * TINE command property
     */
    public static class TineCommand extends TineString
    {
        /**
         * Parameters are joined with commas through String.valueOf, so {1, 2.5, "x"} becomes
         * "1,2.5,x". An empty or null array leaves this empty.
         */
        String mPars = "";
        
        public TineCommand(TineClient device, String name)
        {
            this(device, name, new Object[] {});
        }

        public TineCommand(TineClient device, String name, Object par)
        {
            // A literal null argument picks the Object[] constructor, because it is the more
            // specific overload, so it yields an empty parameter string. A null held in an Object
            // variable lands here and is sent as "null".
            this(device, name, new Object[] {par});
        }

        public TineCommand(TineClient device, String name, Object[] pars)
        {
            super(device, name);
            
            if (pars!=null)
                for (Object par : pars)
                {
                    if (mPars.length()>0)
                        mPars += ",";
                    mPars += String.valueOf(par);
                }
        }

        public String execute() throws TineCreateLinkException, TineWriteException
        {
            // The reply goes into its own buffer sized like the property (100 characters for a
            // TineString), separate from the buffer holding the sent parameters.
            putData(mPars);
            // Empty answer buffer
            TDataType answer = new TDataType(getSize(), getFormatCode());
            
            TLink lnk = new TLink(
                getDevice().getFullDeviceName(),
                getName(),
                answer,
                getDataBuffer(),
                3);

            if (lnk == null)
                throw new TineCreateLinkException();

            try
            {
               if (lnk.execute(getDevice().getTimeout()) != 0)
               {
                    if ((getDevice().mGenericTineServer)
                    && (lnk.getLinkStatus()==INTERNAL_EXCEPTION_ERROR))
                    {
                        String last_error = "";

                        try {
                            last_error = getDevice().getLastError();
                        } catch (BaseException ex1) {}

                        if (last_error.length()>0)
                            throw new TineWriteException(last_error, lnk);
                    }

                    throw new TineWriteException(lnk);
               }
            
               // The reply is cut at its first NUL, the same as a plain text read.
               String ret = extractString(answer.getDataObject());
               
               return ret;
            }
            finally
            {
                try {
                    lnk.cancel();
                } catch(Exception ex) {}
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets full TINE device name
     * @return Full TINE device name in ctx/srv/dev form
     */
    public String getFullDeviceName()
    {
        return mFullDeviceName;
    }

    /**
     * Gets TINE device context name
     * @return TINE context name
     */
    public String getContext()
    {
        return mContextName;
    }

    /**
     * Gets TINE server name
     * @return TINE server name
     */
    public String getServer()
    {
        return mServerName;
    }

    /**
     * Gets TINE device name
     * @return TINE device name
     */
    public String getDevice()
    {
        return mDeviceName;
    }

    /** Sets timeout for read, write and execute operations
     * @param timeout The timeout to set, in milliseconds
     */
    public void setTimeout(int timeout)
    {
        mTimeout = timeout;
    }

     /** Gets timeout for read, write and execute operations
     * @return The current timeout, in milliseconds
     */
    public int getTimeout()
    {
        return mTimeout;
    }
    
    /**
     * Gets State value convertation to integer TINE value
     * @param state state value
     * @return TINE state code
     */
    public static int convertStateToTineState(State state)
    {
        return state.getID();
    }

    /**
     * Gets state value from TINE state code
     * @param state  TINE state code
     * @return state value
     */
    public static State convertTineStateToState(int state)
    {
        return State.getState(state);
    }
    
    static boolean isMappedToString(Class c)
    {
        // State values travel as integer codes through convertStateToTineState, so State and its
        // subclasses are kept out even when they are string-serializable.
        return (c==String.class)
               || (c==String[].class)
               || c.isEnum()
               || (DataTools.isStringSerializable(c)
                   && (State.class.isAssignableFrom(c)==false));
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * TINE event handler interface
     */
    public interface TineListener {
        /** TINE event handler
         * @param property Related TINE property
         * @param value Recieved vaue (null in case of error)
         * @param ex Exception
         */
        public void onRecTine(
                TineProperty property,
                Object value,
                BaseException ex);
    }

}
