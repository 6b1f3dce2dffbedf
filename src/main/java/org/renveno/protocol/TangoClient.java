package org.renveno.protocol;

import fr.esrf.Tango.DevFailed;
import fr.esrf.Tango.DevState;
import fr.esrf.Tango.DevVarDoubleStringArray;
import fr.esrf.Tango.DevVarLongStringArray;
import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.DbAttribute;
import fr.esrf.TangoApi.DeviceAttribute;
import fr.esrf.TangoApi.DeviceData;
import fr.esrf.TangoApi.DeviceProxy;

import java.lang.reflect.Array;
import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.ExternalException;
import org.renveno.ThreadTools;
import org.renveno.UnsupportedTypeException;
import org.renveno.ctrl.State;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;

/**
 * Pseudo Tango client for connecting to Tango servers<br>
 * it uses a thread to send commands and request data to Tango<br>
 * it converts automatically the Tango objects to/from Java objects
 */
public class TangoClient
{
	/**
	 * Array(s) structures used by DevVarLongStringArray and DevVarDoubleStringArray
	 */
	public static class DoubleStringArray
	{
		/**
		 * The arrays are kept by reference, not copied, and are sent only as a
		 * DevVarDoubleStringArray command argument.
		 */
		public double[] darray;
		public String[] sarray;

		public DoubleStringArray(double[] darray, String[] sarray)
		{
			this.darray = darray;
			this.sarray = sarray;
		}
	}

	/**
	 * Used only as a command argument, sent as DevVarLongStringArray. A returned
	 * DevVarLongStringArray comes back as Object[], not as this class.
	 */
	public static class LongStringArray
	{
		public int[] iarray;
		public String[] sarray;

		public LongStringArray(int[] iarray, String[] sarray)
		{
			this.iarray = iarray;
			this.sarray = sarray;
		}
	}

	//const
	enum TaskType {command, read_attribute, write_attribute, read_properties, read_attribute_properties,read_attribute_info}
	
	//private class 
	private final String mServer;
	private final DeviceProxy mDevice;

	//private static functions
	private static DeviceProxy getDeviceProxy(String server) throws DevFailed
	{
		String host=null;
		String port=null;
		String srv=server;
		//split an optional host:port prefix from the device name
		if (!server.contains("dbase=no"))
		{
			// Names holding "dbase=no" always reach DeviceProxy untouched, so the host:port split
			// never applies to them.
			String[] tokens=server.split("/");
			if (tokens.length>3)
			{
				//check for host:port only in the 1st token
				String aux=tokens[tokens.length-3]+"/"+tokens[tokens.length-2]+"/"+tokens[tokens.length-1];
				tokens=tokens[0].split(":");
				// A first part shorter than two characters is not taken as a host, so the whole
				// string goes to DeviceProxy unchanged.
				if (tokens[0].length()>1)
				{
					host=tokens[0];
					port=tokens[tokens.length-1];
					srv=aux;
				}
			}
		}
		if (host==null)
			return new DeviceProxy(srv);
		else
			return new DeviceProxy(srv, host, port);
			
	}
	/**
	 * Runs one task on the given proxy and converts the Tango result to Java objects. DevFailed
	 * and BaseException pass up to run(), which stores them.
	 */
	private static Object executeTask(DeviceProxy device, final TaskType task_type, final String cmd, final Object par) throws DevFailed, BaseException
	{
		Object ret=null;
		Hashtable ht;
		DeviceAttribute att;
		// Only five task types have a case; any other, such as read_properties, returns null
		// without error.
		switch(task_type)
		{
			case command:
				DeviceData cmd_ret;
				// A null parameter sends the command with no input argument at all.
				if (par==null)
					cmd_ret=device.command_inout(cmd);
				else
				{
					DeviceData argin=convertJavaObjectToDeviceData(par);
					cmd_ret=device.command_inout(cmd, argin);
				}
				ret=convertDeviceDataToJavaObject(cmd_ret);
				break;
				
			case read_attribute:
				att=device.read_attribute(cmd);
				ret=convertDeviceAttributeToJavaObject(att);
				break;
				
			case write_attribute:
				att=convertJavaObjectToDeviceAttribute(par, cmd);
				device.write_attribute(att);
				// The written value itself is returned, so an async callback sees what was sent.
				ret=par;
				break;

			case read_attribute_info:
				AttributeInfo info=device.get_attribute_info(cmd);
				ht=new Hashtable();
				String aux=info.toString();
				String[] tokens=aux.split("\\n");
				for (String token : tokens)
				{
					try
					{
						// Each line of the info text is read as "key: value". Lines without a
						// colon throw and are skipped. A value holding further colons keeps only
						// the text before its first colon, and a repeated key keeps the last
						// value.
						String[] entry=token.split(":");
						ht.put(entry[0].trim(), entry[1].trim());
					}
					catch (Exception ex) {}
				}
				ret=ht;
				break;
		
			case read_attribute_properties:
				DbAttribute db=device.get_attribute_property(cmd);
				ht=new Hashtable();
				for (String str : db.get_property_list() )
					ht.put(str, db.get_value(str));
				ret=ht;
				break;

			default:
				break;
		}
		return ret;
	}
	
	/**
	 * Internal private Tango task
	 */
	private static class TangoClientTask extends Thread
	{
		//private class 
		private String mServer=null; //null if local
		private DeviceProxy mDevice=null; //null if remote
		private String mCommand=null;
		private String mCmd=null;
		private Object mPar=null;
		private Object mRet=null;
		private BaseException mException=null;
		private TangoListener mCallback=null;
		private TaskType mTaskType=TaskType.command;

		//public class
		@Override
		public String toString()
		{
			if (mServer==null)
				return "Tango Client";
			else
				return "Tango Client ["+mServer+"]";
		}
		
		//constructors
		TangoClientTask(String server, String command, Object par, TaskType task_type, TangoListener callback)
		{
			this((DeviceProxy)null, command, par, task_type, callback);
			setName("Thread-"+toString()+"server:"+server+"command:"+command);			
			mServer=server;
			if (mTaskType==TaskType.command)
			{
				// Only tasks built from a server string with TaskType.command get this parsing. An
				// "ATT_" prefix turns the command into an attribute read, so "ATT_Position" reads
				// attribute "Position".
				if (mCmd.startsWith("ATT_"))
				{
					mTaskType=TaskType.read_attribute;
					mCmd=mCmd.substring(4);
				}
				else
				if (mPar==null)
				{
					// Without explicit parameters, the text after the first space becomes a
					// String[] split on commas. For example, "Move 1,2.5,x" calls "Move" with
					// {"1","2.5","x"}. Only the second space-separated token is used, so text
					// after a further space is ignored. mCommand keeps the full text for the
					// callback.
					String[] tokens=mCommand.trim().split(" ");
					if (tokens.length>1)
					{
						mCmd=tokens[0];
						mPar=tokens[1].split(",");
					}
				}
			}
		}

		TangoClientTask(DeviceProxy device, String command, Object par, TaskType task_type, TangoListener callback)
		{
			mDevice=device;
			mCommand=command;
			mTaskType=task_type;
			mCmd=command;
			mPar=par;
			mCallback=callback;
			// Daemon threads do not keep the JVM alive, so pending async calls and their callbacks
			// can be cut short at exit.
			setDaemon(true);
		}
		
		@Override
		public void run()
		{
			// Every failure ends up in mException and none escapes run(). Only DevFailed is
			// logged, because the BaseException built from it keeps just the first error
			// description.
			try
			{
				// Server-string tasks build a new DeviceProxy on every call, inside the task. A
				// connection failure is then reported like any other task error, through getReturn
				// or the callback.
				DeviceProxy d=mDevice;
				if (d==null)
					d=getDeviceProxy(mServer);
				mRet=executeTask(d, mTaskType, mCmd, mPar);
			}
			catch (DevFailed ex)
			{ 
				Logger.trace(this, ex.toString()+" - "+getDevFailedDesc(ex));
				mException=convertDevFailedToBaseException(ex);
			}
			catch (BaseException  ex)
			{
				mException=ex;
			}
			catch (Exception e)
			{
				mException=new ExternalException(e);
			}
			
			// The callback is called on success and on failure alike. After a failure ret is null.
			// It runs on the task thread, and server is null for tasks built on an existing
			// DeviceProxy.
			if (mCallback!=null)
				mCallback.onRecTango(mServer, mCommand, mRet, mException);
		}
				
		//waits for the task to end, then throws its exception or returns its result
		public Object getReturn() throws BaseException
		{
			// Synchronous calls invoke run() directly on the caller's thread, so the thread is
			// never started and isAlive() is already false. The loop only waits for tasks launched
			// with start().
			while (isAlive())
				ThreadTools.sleepWaitLoop();
			if (mException!=null)
				throw mException;
			return mRet;
		}		
	}
	
	//public static functions
	/**
	 * Execute a remote Tango Command
	 * @param server - Tango device
	 * @param command
	 * @return returned value
	 * @throws BaseException
	 */
	public static Object execCommand(final String server, final String command) throws BaseException
	{
		return execCommand(server, command, null);
	}
	
	/**
	 * Execute asynchronously a remote Tango Command
	 * @param server - Tango device
	 * @param command
	 * @param callback - returned value
	 * @throws BaseException
	 */
	public static void execCommandAsync(final String server, final String command, final TangoListener callback) throws BaseException
	{
		execCommandAsync(server, command, null, callback); 
	}
	
	/**
	 * Execute a remote Tango Command
	 * @param server - Tango device
	 * @param command
	 * @param pars - input params
	 * @return returned value
	 * @throws BaseException
	 */
	public static Object execCommand(final String server, final String command, final Object pars) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, command, pars, TaskType.command, null);
		// run() instead of start() keeps the call on the caller's thread; getReturn then rethrows
		// any stored exception.
		task.run();
		return task.getReturn();
	}
	
	/**
	 * Execute asynchronously a remote Tango Command
	 * @param server - Tango device
	 * @param command
	 * @param pars - input params
	 * @param callback - returned value
	 * @throws BaseException
	 */
	public static void execCommandAsync(final String server, final String command, final Object pars, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, command, pars, TaskType.command, callback);
		task.start();
	}
	
	/**
	 * Read a remote Tango Attribute
	 * @param server - Tango device
	 * @param attribute
	 * @return returned value
	 * @throws BaseException
	 */
	public static Object readAttribute(final String server, final String attribute) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, null, TaskType.read_attribute, null);
		task.run();
		return task.getReturn();
	}
	
	/**
	 * Read asynchronously a remote Tango Attribute
	 * @param server - Tango device
	 * @param attribute
	 * @param callback - returned value
	 * @throws BaseException
	 */
	public static void readAttributeAsync(final String server, final String attribute, final TangoListener callback) throws BaseException 
	{
		TangoClientTask task=new TangoClientTask(server, attribute, null, TaskType.read_attribute, callback);
		task.start();
	}

	/**
	 * Read a remote Tango Attribute properties
	 * @param server - Tango device
	 * @param attribute
	 * @return properties in a Hashtable
	 * @throws BaseException
	 */
	public static Hashtable readAttributeProperties(final String server, final String attribute) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, null, TaskType.read_attribute_properties, null);
		task.run();
		return (Hashtable)task.getReturn();
	}
	
	/**
	 * Read asynchronously a remote Tango Attribute properties
	 * @param server - Tango device
	 * @param attribute
	 * @param callback - returns properties in a Hashtable
	 * @throws BaseException
	 */
	public static void readAttributePropertiesAsync(final String server, final String attribute, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, null, TaskType.read_attribute_properties, callback);
		task.start();
	}
	
	/**
	 * Read a remote Tango Attribute infos
	 * @param server - Tango device
	 * @param attribute
	 * @return Strings in a Hashtable
	 * @throws BaseException
	 */
	public static Hashtable readAttributeInfo(final String server, final String attribute) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, null, TaskType.read_attribute_info, null);
		task.run();
		return (Hashtable)task.getReturn();
	}
	
	/**
	 * Read asynchronously a remote Tango Attribute infos
	 * @param server - Tango device
	 * @param attribute
	 * @param callback - returns Strings in a Hashtable
	 * @throws BaseException
	 */
	public static void readAttributeInfoAsync(final String server, final String attribute, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, null, TaskType.read_attribute_info, callback);
		task.start();
	}

	/**
	 * Write a remote Tango Attribute 
	 * @param server - Tango device
	 * @param attribute
	 * @param value - value to write
	 * @throws BaseException
	 */
	public static void writeAttribute(final String server, final String attribute, final Object value) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, value, TaskType.write_attribute, null);
		task.run();
		// The result is discarded; the call is only there to rethrow a failed write.
		task.getReturn();
	} 

	/**
	 * Write asynchronously a remote Tango Attribute 
	 * @param server - Tango device
	 * @param attribute
	 * @param value - value to write
	 * @throws BaseException
	 */
	public static void writeAttributeAsync(final String server, final String attribute, final Object value, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(server, attribute, value, TaskType.write_attribute, callback);
		task.start();
	}

	//***************************************************************************
	//private static convertions for tango/java objects
	enum ATTRIBUTE_FORMAT{ scalar, spectrum, image };
	
	/**
	 * Convert Tango Attribute data to a Java object (limited type list used)
	 * @param obj - Tango attribute data
	 * @return converted Java object
	 */
	private static Object convertDeviceAttributeToJavaObject(DeviceAttribute obj) throws BaseException
	{
		if (obj==null)  return null; //extractToXXX methods crash on null objects
		try //convert DevFailed
		{
			int type=obj.getType();
			
			// Format comes from the dimensions. dim_x=1, dim_y=0 is scalar; dim_x=5, dim_y=0 is
			// spectrum; dim_x=4, dim_y=3 is image. dim_x=0, dim_y=0 also counts as spectrum, so it
			// goes through the array extractors. Spectrum and image both come back as flat arrays.
			ATTRIBUTE_FORMAT format=ATTRIBUTE_FORMAT.scalar;
			int dim_x=obj.getDimX();
			int dim_y=obj.getDimY();
			if (dim_x > 0 && dim_y > 0) //image always have both dimensions
				format=ATTRIBUTE_FORMAT.image;
			else
			if (dim_x==1 || dim_y!=0) //scalar when dim_x==1 or dim_y!=0
				format=ATTRIBUTE_FORMAT.scalar;
			else 
				format=ATTRIBUTE_FORMAT.spectrum;
			
			// Types 9 to 16, 25 and 26 are extracted as arrays whatever the format, and 19 ignores
			// the format. Types 17, 18 and any code without a case, such as 20, raise
			// UnsupportedTypeException.
			switch (type) //Type of command inout call parameters
			{
				case  1://Tango::DEV_BOOLEAN
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractBoolean();
					else
						return obj.extractBooleanArray();
	      			
				case  2://Tango::DEV_SHORT
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractShort();
					else
						return obj.extractShortArray();
	      			
				case  3://Tango::DEV_LONG
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractLong();
					else	
						return obj.extractLongArray();
	      			
				case  4://Tango::DEV_FLOAT
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractFloat();
					else	
						return obj.extractFloatArray();

				case  5://Tango::DEV_DOUBLE
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractDouble();
					else	
						return obj.extractDoubleArray();
	      			
				case  6://Tango::DEV_USHORT
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractUShort();
					else	
						return obj.extractUShortArray();
	      			
				case  7://Tango::DEV_ULONG
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractULong();
					else
						return obj.extractULongArray();
	      			
				case  8://Tango::DEV_STRING
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractString();
					else
						return obj.extractStringArray();
	      			
				case  9://Tango::DEVVAR_CHARARRAY
					return obj.extractCharArray();
	      			
				case 10://Tango::DEVVAR_SHORTARRAY
					return obj.extractShortArray();
	      			
				case 11://Tango::DEVVAR_LONGARRAY
					return obj.extractLongArray();
	      			
				case 12://Tango::DEVVAR_FLOATARRAY
					return obj.extractFloatArray();
	      			
				case 13://Tango::DEVVAR_DOUBLEARRAY
					return obj.extractDoubleArray();
	      			
				case 14://Tango::DEVVAR_USHORTARRAY
					return obj.extractUShortArray();
	      			
				case 15://Tango::DEVVAR_ULONGARRAY
					return obj.extractULongArray();
	      			
				case 16://Tango::DEVVAR_STRINGARRAY
					return obj.extractStringArray();
					
				case 17://DevVarLongStringArray
					throw new UnsupportedTypeException(type);
	      			
				case 18:
					throw new UnsupportedTypeException(type);
	      			
				case 19://Tango::DEV_STATE
					return convertTangoStateToState(obj.extractState());
	      			
				case 21://Tango::DEV_ENCODED
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractUChar();
					else
						return obj.extractCharArray();
	      			
				case 22://Tango::DEV_ENUM
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractUChar();
					else
						return obj.extractCharArray();
	      			
				case 23://Tango::DEV_LONG64
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractLong64();
					else
						return obj.extractLong64Array();
	      			
				case 24://Tango::DEV_ULONG64
					if (format==ATTRIBUTE_FORMAT.scalar)
						return obj.extractULong64();
					else
						return obj.extractULong64Array();
	      			
				case 25://Tango::DEVVAR_LONG64ARRAY 
					return obj.extractLong64Array();
	      			
				case 26://Tango::DEVVAR_ULONG64ARRAY
					return obj.extractULong64Array();
	      			
				default:
					throw new UnsupportedTypeException(type);
	    	}
		}
		catch (DevFailed ex)
		{
			throw convertDevFailedToBaseException(ex);
		}
	}	

	/**
	 * Convert Tango Command return objects to Java ones (limited type list used)
	 * @param obj - Tango command return value
	 * @return converted Java object
	 */
	private static Object convertDeviceDataToJavaObject(DeviceData obj) throws BaseException
	{
		if (obj==null)  return null; //extractToXXX methods crash on null objects
		try //convert DevFailed
		{
			int type=obj.getType();
			
			switch (type) //Type of command inout call parameters
			{
				// A void return gives null, the same as a null DeviceData.
				case 0://VOID
					return null;
					
				case 1://BOOLEAN
					return obj.extractBoolean();
					
				case 2://SHORT
					return obj.extractShort();
					
				case 3://LONG
					return obj.extractLong();
					
				case 4://FLOAT
					return obj.extractFloat();
					
				case 5://DOUBLE
					return obj.extractDouble();
					
				case 6://USHORT
					return obj.extractUShort();
					
				case 7://ULONG
					return obj.extractULong();
					
				case 8://STRING
					return obj.extractString();
					
				// Command char arrays come back as byte[] here, while attribute type 9 is read
				// with extractCharArray.
				case  9:// CHARARRAY
					return obj.extractByteArray();
					
				case 10://SHORTARRAY;
					return obj.extractShortArray();
					
				case 11://LONGARRAY
					return obj.extractLongArray();
					
				case 12://FLOATARRAY
					return obj.extractFloatArray();
					
				case 13://DOUBLEARRAY
					return obj.extractDoubleArray();
					
				case 14://USHORTARRAY
					return obj.extractUShortArray();
					
				case 15://ULONGARRAY
					return obj.extractULongArray();
					
				case 16://STRINGARRAY
					return obj.extractStringArray();
					
				case 17://LONGSTRINGARRAY
					// The pair comes back as {svalue, lvalue}, strings first, which is the reverse
					// of the field order of LongStringArray used for sending.
					DevVarLongStringArray ret=obj.extractLongStringArray();
					return new Object[] {ret.svalue, ret.lvalue};
					
				case 18://DOUBLESTRINGARRAY
					throw new UnsupportedTypeException(type);
					
				case 19://STATE
					return convertTangoStateToState(obj.extractDevState());
					
				case 21://DEV_ENCODED
					return obj.extractShort(); //???
					
				case 22://DEV_ENUM
					return obj.extractShort(); //???
					
				case 23://DEV_LONG64
					return obj.extractLong64();
					
				case 24://DEV_ULONG64
					return obj.extractULong64();
					
				case 25://DEVVAR_LONG64ARRAY
					return obj.extractLong64Array();
					
				case 26://DEVVAR_ULONG64ARRAY
					return obj.extractULong64Array();
					
				default:
					throw new UnsupportedTypeException(type);
			}
		}
		catch (DevFailed ex)
		{
			throw convertDevFailedToBaseException(ex);
		}
	}

	/**
	 * Convert Java data to Tango attribute data (limited type list used)
	 * @param obj - the data to write
	 * @param attribute_name - attribute name
	 * @return converted Tango attribute 
	 */
	private static DeviceAttribute convertJavaObjectToDeviceAttribute(Object obj, final String attribute_name) throws BaseException
	{
		if (obj==null) return null;
	
		DeviceAttribute ret;
		if (attribute_name==null)
			ret=new DeviceAttribute();
		else
			ret=new DeviceAttribute(attribute_name);
		Class c=obj.getClass();
		if (c==Boolean.class || c==boolean.class)
			ret.insert(((Boolean)obj).booleanValue());
		else
		if (c==Character.class || c==char.class)
			ret.insert_uc((byte)((Character)obj).charValue());
		else
		if (c==Double.class || c==double.class)
			ret.insert(((Double)obj).doubleValue());
		else
		if (c==Float.class || c==float.class)
			ret.insert(((Float)obj).floatValue());
		else
		if (c==Integer.class || c==int.class)
			ret.insert(((Integer)obj).intValue());
		else
		if (c==Long.class || c==long.class)
			ret.insert(((Long)obj).longValue());
		else
		if (c==Short.class || c==short.class)
			ret.insert(((Short)obj).shortValue());
		else
		if (c==String.class)
			ret.insert((String)obj);
		else
		if (c==Byte.class || c==byte.class)
			ret.insert_uc(((Byte)obj).byteValue());
		else
	//Arrays	
		if (c==Byte[].class || c==byte[].class)
			ret.insert_uc((byte[])DataTools.convertClass(obj, byte[].class), Array.getLength(obj), 0); //must specify number of bytes for insertion
		else
		if (c==Short[].class || c==short[].class)
			ret.insert((short[])DataTools.convertClass(obj, short[].class));
		else
		if (c==Double[].class || c==double[].class)
			ret.insert((double[])DataTools.convertClass(obj, double[].class));
		else
		if (c==Float[].class || c==float[].class)
			ret.insert((float[])DataTools.convertClass(obj, float[].class));
		else
		if (c==Long[].class || c==long[].class)
			ret.insert((long[])DataTools.convertClass(obj, long[].class));
		else
		if (c==Integer[].class || c==int[].class)
			ret.insert((int[])DataTools.convertClass(obj, int[].class));
		else
		if (c==String[].class)
			ret.insert((String[])obj);
		else
		if (c==Object[].class)
		{
			// Elements of a plain Object[] are written as strings via String.valueOf, so a null
			// element becomes "null" and 3.0 becomes "3.0".
			Object[] array=(Object[])obj;
			String[] pars=new String[array.length];
			for (int i=0; i<array.length; i++)
				pars[i]=String.valueOf(array[i]);
			ret.insert(pars);
		}
		else
		if (c==State.class)
			ret.insert(convertStateToTangoState((State)obj));
		else
			throw new UnsupportedTypeException(c.getSimpleName());
		return ret;
	}

	/**
	 * Convert Java objects to Tango command params type (limited type list used)
	 * @param obj - the data to write
	 * @return converted Tango command data 
	 */
	private static DeviceData convertJavaObjectToDeviceData(Object obj) throws BaseException
	{
		try //convert DevFailed
		{
			if (obj == null) return null;
		
			DeviceData ret=new DeviceData();
			Class c=obj.getClass();
			if (c==Boolean.class || c==boolean.class)
				ret.insert(((Boolean)obj).booleanValue());
			else
			if (c==Character.class || c==char.class)
				ret.insert((short)(byte)((Character)obj).charValue());
			else
			if (c==Double.class || c==double.class)
				ret.insert(((Double)obj).doubleValue());
			else
			if (c==Float.class || c==float.class)
				ret.insert(((Float)obj).floatValue());
			else
			if (c==Integer.class || c==int.class)
				ret.insert(((Integer)obj).intValue());
			else
			if (c==Long.class || c==long.class)
				ret.insert(((Long)obj).longValue());
			else
			if (c==Short.class || c==short.class)
				ret.insert(((Short)obj).shortValue());
			else
			if (c==String.class)
				ret.insert((String)obj);
			else
			if (c==Byte.class || c==byte.class)
				ret.insert((short)((Byte)obj).byteValue()); //???
			else
	//Arrays	
			if (c==Byte[].class || c==byte[].class)
				ret.insert((byte[])DataTools.convertClass(obj, byte[].class));
			else
			if (c==Short[].class || c==short[].class)
				ret.insert((short[])DataTools.convertClass(obj, short[].class));
			else
			if (c==Double[].class || c==double[].class)
				ret.insert((double[])DataTools.convertClass(obj, double[].class));
			else
			if (c==Float[].class || c==float[].class)
				ret.insert((float[])DataTools.convertClass(obj, float[].class));
			else
			if (c==Long[].class || c==long[].class)
				ret.insert((long[])DataTools.convertClass(obj, long[].class));
			else
			if (c==Integer[].class || c==int[].class)
				ret.insert((int[])DataTools.convertClass(obj, int[].class));
			else
			if (c==String[].class)
				ret.insert((String[])obj);
			else
			if (c==Object[].class)
			{
				Object[] array=(Object[])obj;
				String[] pars=new String[array.length];
				for (int i=0; i<array.length; i++)
					pars[i]=String.valueOf(array[i]);
				ret.insert(pars);
			}
			else
			if (c==State.class)
				ret.insert(convertStateToTangoState((State)obj));
			else 
			if (c==DoubleStringArray.class)
				ret.insert(new DevVarDoubleStringArray(((DoubleStringArray)obj).darray, ((DoubleStringArray)obj).sarray));
			else
			if (c==LongStringArray.class)
				ret.insert(new DevVarLongStringArray(((LongStringArray)obj).iarray, ((LongStringArray)obj).sarray));
			else
				throw new UnsupportedTypeException(c.getSimpleName());
			return ret;
		}
		catch (DevFailed ex)
		{
			throw convertDevFailedToBaseException(ex);
		}
	}

	//***************************************************************************
	//public non-static
	public TangoClient(String server) throws BaseException
	{
		mServer=server;
		try
		{
			// The proxy is built once here and shared by every call on this instance, including
			// concurrent async tasks. A connection failure is thrown from the constructor rather
			// than from each call.
			mDevice=getDeviceProxy(mServer);
		}
		catch (DevFailed ex)
		{ 
			Logger.trace(this, ex.toString()+" - "+getDevFailedDesc(ex));
			throw convertDevFailedToBaseException(ex);
		}
	}

	/**
	 * Execute a remote Tango Command
	 * @param command
	 * @return returned value
	 * @throws BaseException
	 */
	public Object execCommand(final String command) throws BaseException
	{
		return execCommand(command, (Object)null);
	}
	
	/**
	 * Execute asynchronously a remote Tango Command
	 * @param command
	 * @param callback - returned value
	 * @throws BaseException
	 */
	public void execCommandAsync(final String command, final TangoListener callback) throws BaseException
	{
		execCommandAsync(command, (Object)null, callback); 
	}
	
	/**
	 * Execute a remote Tango Command
	 * @param command
	 * @param pars - input params
	 * @return returned value
	 * @throws BaseException
	 */
	public Object execCommand(final String command, final Object pars) throws BaseException
	{
		// Instance calls skip the "ATT_" and "Cmd a,b" parsing done for server strings, so the
		// command name must be exact and parameters must come in pars.
		TangoClientTask task=new TangoClientTask(mDevice, command, pars, TaskType.command, null);
		task.run();
		return task.getReturn();
	}
	
	/**
	 * Execute asynchronously a remote Tango Command
	 * @param command
	 * @param pars - input params
	 * @param callback - returned value
	 * @throws BaseException
	 */
	public void execCommandAsync(final String command, final Object pars, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, command, pars, TaskType.command, callback);
		task.start();
	}
	
	/**
	 * Read a remote Tango Attribute
	 * @param attribute
	 * @return returned value
	 * @throws BaseException
	 */
	public Object readAttribute(final String attribute) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, null, TaskType.read_attribute, null);
		task.run();
		return task.getReturn();
	}
	
	/**
	 * Read asynchronously a remote Tango Attribute
	 * @param attribute
	 * @param callback - returned value
	 * @throws BaseException
	 */
	public void readAttributeAsync(final String attribute, final TangoListener callback) throws BaseException 
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, null, TaskType.read_attribute, callback);
		task.start();
	}

	/**
	 * Read a remote Tango Attribute properties
	 * @param attribute
	 * @return properties in a Hashtable
	 * @throws BaseException
	 */
	public Hashtable readAttributeProperties(final String attribute) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, null, TaskType.read_attribute_properties, null);
		task.run();
		return (Hashtable)task.getReturn();
	}
	
	/**
	 * Read asynchronously a remote Tango Attribute properties
	 * @param attribute
	 * @param callback - returns properties in a Hashtable
	 * @throws BaseException
	 */
	public void readAttributePropertiesAsync(final String attribute, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, null, TaskType.read_attribute_properties, callback);
		task.start();
	}
	
	/**
	 * Read a remote Tango Attribute infos
	 * @param attribute
	 * @return Strings in a Hashtable
	 * @throws BaseException
	 */
	public Hashtable readAttributeInfo(final String attribute) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, null, TaskType.read_attribute_info, null);
		task.run();
		return (Hashtable)task.getReturn();
	}
	
	/**
	 * Read asynchronously a remote Tango Attribute infos
	 * @param attribute
	 * @param callback - returns Strings in a Hashtable
	 * @throws BaseException
	 */
	public void readAttributeInfoAsync(final String attribute, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, null, TaskType.read_attribute_info, callback);
		task.start();
	}

	/**
	 * Write a remote Tango Attribute 
	 * @param attribute
	 * @param value - value to write
	 * @throws BaseException
	 */
	public void writeAttribute(final String attribute, final Object value) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, value, TaskType.write_attribute, null);
		task.run();
		task.getReturn();
	} 

	/**
	 * Write asynchronously a remote Tango Attribute 
	 * @param attribute
	 * @param value - value to write
	 * @throws BaseException
	 */
	public void writeAttributeAsync(final String attribute, final Object value, final TangoListener callback) throws BaseException
	{
		TangoClientTask task=new TangoClientTask(mDevice, attribute, value, TaskType.write_attribute, callback);
		task.start();
	}

	/**
	 * Utility to get DevFailed description
	 * @param ex - DevFailed exception object
	 * @return description
	 */
	static String getDevFailedDesc(DevFailed ex)
	{
		// Only the first entry of the error stack is used. A DevFailed with an empty errors array
		// throws ArrayIndexOutOfBoundsException here.
		return ex.errors[0].desc;
	}
	
	/**
	 * Used internally to convert a DevFailed to a BaseException
	 * @param ex - DevFailed exception object
	 * @return BaseException
	 */
	static BaseException convertDevFailedToBaseException(DevFailed ex)
	{
		return new BaseException(getDevFailedDesc(ex), ex);
	}
	
	/**
	 * Used internally to convert Tango State to Java State
	 * @param state
	 * @return Java State
	 */
	static State convertTangoStateToState(DevState state)
	{
		// Any value without a case maps to UNKNOWN.
		switch (state.value())
		{
			case 0: return State.ON;
			case 1: return State.OFF;
			case 2: return State.CLOSE;
			case 3: return State.OPEN;
			case 6: return State.MOVING;
			case 7: return State.STANDBY;
			case 8: return State.FAULT;
			case 9: return State.INIT;
			case 10: return State.RUNNING;
			case 11: return State.ALARM;
			case 12: return State.DISABLE;
			default: return State.UNKNOWN;
		}

	}

	/**
	 * Used internally to convert Java State to Tango State
	 * @param state
	 * @return Tango State
	 */
	static DevState convertStateToTangoState(State state)
	{
		// A state may fall in several categories, so the first match wins: error before alarm,
		// alarm before idle, and MOVING before the running check so it is never sent as RUNNING.
		if (state==State.UNKNOWN)
			return DevState.UNKNOWN;
		//some not unique states check order for correct return
		if (state.isError())
			return DevState.FAULT;
		else
		if (state.isAlarm())
			return DevState.ALARM;
		else
		if (state.isIdle())
			return DevState.STANDBY;
		else
		if (state==State.MOVING) 
			return DevState.MOVING; //not RUNNING
		else
		if (state.isRunning())
			return DevState.RUNNING;

		// Reached only by states in none of the categories above; IDs without a case give UNKNOWN.
		switch (state.getID()) //rest check categories
		{
			case 101:
			case 119:				return DevState.INIT;
			case 102:				return DevState.ON;
			case 103:				return DevState.OFF;
			case 104:				return DevState.CLOSE;
			case 105:				return DevState.OPEN;
			case 112:				return DevState.DISABLE;
			case 114:
			case 120:				return DevState.MOVING;
			case 116:				return DevState.MOVING;
			case 117:				return DevState.DISABLE;
			default:				return DevState.UNKNOWN;
		}
	}
	
	/**
	 * Debug
	 */
	@Override
	public String toString()
	{
		if (mServer==null)
			return "Tango Client";
		else
			return "Tango Client ["+mServer+"]";
	}
	
	/**
	 * Tango listener interface to receive Tango calls
	 */
	public static interface TangoListener
	{
		/**
		 * Called after receiving the Tango data
		 * @param server - Tango server if the query is with server
		 * @param command
		 * @param ret - returned object 
		 * @param exception - if throwed
		 */
		public void onRecTango(String server, String command, Object ret, BaseException exception);
	}
}
