/*
 * Publishes the server's methods and properties as a Tango device, forwarding each Tango command,
 * attribute read and attribute write to singleton.execute, readProperty or writeProperty.
 * createInstance builds the single TangoServer. doStart launches a TangoThread, which builds the
 * Tango command line, calls Util.init and server_init once, then server_run. GenericDeviceClass
 * turns methods into commands and properties into attributes, and creates GenericDevice objects.
 * mThread acts as the shared running flag: commands, reads and writes reject requests while it is
 * null. Static helpers at the end map Java classes to Tango type codes and access types.
 */
package org.renveno.protocol;

import fr.esrf.Tango.AttrDataFormat;
import fr.esrf.Tango.AttrWriteType;
import fr.esrf.Tango.CmdArgType;
import fr.esrf.Tango.DevError;
import fr.esrf.Tango.DevFailed;
import fr.esrf.Tango.DevState;
import fr.esrf.Tango.DispLevel;
import fr.esrf.Tango.ErrSeverity;
import fr.esrf.TangoApi.DbDatum;
import fr.esrf.TangoDs.Attr;
import fr.esrf.TangoDs.Attribute;
import fr.esrf.TangoDs.Command;
import fr.esrf.TangoDs.DeviceClass;
import fr.esrf.TangoDs.DeviceImpl;
import fr.esrf.TangoDs.SpectrumAttr;
import fr.esrf.TangoDs.TangoConst;
import fr.esrf.TangoDs.Util;
import fr.esrf.TangoDs.WAttribute;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.logging.Level;

import org.renveno.BaseException;
import org.renveno.UnsupportedTypeException;
import org.renveno.data.DataTools;
import org.renveno.data.Logger;
import org.renveno.net.SocketTools;
import org.renveno.reflection.Exposer;

/**
 * The constructor is private and createInstance caches the one instance in singleton, which the
 * nested command, class and device types reach instead of holding a reference of their own.
 */
public class TangoServer extends Server {

	/**
	 * Non-null only between doStart and doStop; command execution, attribute reads and writes, and
	 * always_executed_hook all test it to decide whether the server is running.
	 */
	TangoThread mThread = null;

	static TangoServer singleton = null;

	/**
	 * Arguments are used only on the first call; later calls return the existing instance
	 * unchanged, even if they pass other names or another port.
	 */
	public static TangoServer createInstance(String server_name, String instance_name, int local_port, String device_name_no_db, Boolean use_db) {
		if (singleton == null) {
			singleton = new TangoServer(server_name, instance_name, local_port, device_name_no_db, use_db);

		}
		return singleton;

	}

	/**
	 * Returns null until createInstance has run; GenericDeviceClass.init and instance()
	 * dereference it, so they need the server created first.
	 */
	public static TangoServer getInstance() {
		return singleton;
	}

	/**
	 * Factory hook through which device_factory creates devices, so device construction goes
	 * through the server object.
	 */
	protected GenericDevice newGenericDevice(DeviceClass cl, String s) throws DevFailed {
		return new GenericDevice(cl, s);
	}

	/**
	 * Factory hook used both by command_factory for methods and by attribute_factory for
	 * byte-array get/set commands.
	 */
	protected GenericCommandClass newGenericCommandClass(String name, int in, int out, String in_comments, String out_comments, DispLevel level, boolean multi_par) {
		return new GenericCommandClass(name, in, out, in_comments, out_comments, level, multi_par);
	}

	/**
	 * The class name is prefixed with this object's package and the result is remembered for
	 * instance(); e.g. "GenericDeviceClass" becomes "org.renveno.protocol.GenericDeviceClass".
	 */
	protected GenericDeviceClass newGenericDeviceClass(String class_name) throws DevFailed {
		_GenericDeviceClassInstance = new GenericDeviceClass(this.getClass().getPackage().getName() + "." + class_name);
		return _GenericDeviceClassInstance;
	}

	/**
	 * Set only by newGenericDeviceClass; stays null until Tango has built the device class.
	 */
	private GenericDeviceClass _GenericDeviceClassInstance = null;

	public GenericDeviceClass getGenericDeviceClassInstance() {
		return _GenericDeviceClassInstance;
	}

	/**
	 * Always throws. Any exception is wrapped as a one-element DevFailed whose reason is the
	 * exception's simple class name, e.g. an UnsupportedTypeException gives reason
	 * "UnsupportedTypeException", severity ERR, and origin "Tango Server" from toString.
	 */
	public void throwTangoException(Exception ex) throws DevFailed {
		String reason = ex.getClass().getSimpleName();
		ErrSeverity severity = ErrSeverity.ERR;
		String desc = Logger.getExceptionDesc(ex);
		String origin = toString();
		DevError error = new DevError(reason, severity, desc, origin);
		throw new DevFailed(new DevError[] { error });
	}

	String mServerName = null;
	String mInstanceName = null;
	String mDeviceNameNoDB = null;
	/**
	 * Chooses database mode or -nodb mode when TangoThread.run builds the argument list.
	 */
	boolean mUseDB;
	int mLocalPort;
	/**
	 * Appended to "-v", e.g. 2 gives the argument "-v2"; it is read only on the thread's first
	 * run.
	 */
	int mTangoDebugLevel = 0;
	/**
	 * Applied as the TANGO_HOST system property only in database mode and only when non-null.
	 */
	String mTangoHost = null;

	/**
	 * When true, device state and status come from the server's own getState and getStatus on each
	 * request. When false, they are only ON or OFF, following mThread.
	 */
	protected boolean bExportDeviceStateInStandardCommands = false;

	private TangoServer(String server_name, String instance_name, int local_port, String device_name_no_db, Boolean use_db) {
		this.mServerName = server_name;
		this.mInstanceName = instance_name;
		this.mDeviceNameNoDB = device_name_no_db;
		// use_db is unboxed here, so a null Boolean throws NullPointerException.
		this.mUseDB = use_db;
		this.mLocalPort = local_port;
		setExportProperties(true);
	}

	public String toString() {
		return "Tango Server";
	}

	/**
	 * Only takes effect if set before the first start, since run reads it only while tg is still
	 * null.
	 */
	public void setTangoDebugLevel(int value) {
		mTangoDebugLevel = value;
	}

	/**
	 * Like the debug level, this must be set before the first start to reach Util.init.
	 */
	public void setTangoHost(String tango_host) {
		mTangoHost = tango_host;
	}

	/**
	 * Created on the first run of TangoThread and kept after doStop, so a later start skips
	 * initialisation and goes straight to server_run.
	 */
	Util tg = null;

	@Override
	protected void doStart() throws BaseException {
		// Each start creates a new non-daemon thread, so the JVM stays alive while the Tango
		// server runs.
		mThread = new TangoThread();
		mThread.setName("Thread-" + this.toString());
		mThread.setDaemon(false);
		mThread.start();
	}

	@Override
	protected void doStop() {
		// Clearing mThread is what makes devices report a stopped server; tg is kept for a
		// restart, and any exception from interrupting is ignored.
		try {
			if (mThread != null) {
				mThread.interrupt();
				mThread = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Records the exception that ended the thread's run, whether a DevFailed or any other
	 * exception.
	 */
	private Exception mThreadException = null;

	class TangoThread extends Thread {
		public String toString() {
			// Gives the thread the server's name, which doStart also uses to build the thread
			// name.
			return singleton.toString();
		}

		public void run() {
			try {
				if (tg == null) {
					log("Starting server");

					// The endpoint is the local host's full name plus the port, e.g. port 20000
					// appends ":20000" after the host name.
					String ip = SocketTools.getLocalHostFullName() + ":" + String.valueOf(mLocalPort);
					String[] argv;
					if (mUseDB) {
						if (mTangoHost != null) {
							// Set as a system property before Util.init so the database host is
							// known during initialisation.
							System.setProperty("TANGO_HOST", mTangoHost);
						}
						argv = new String[] { mInstanceName, "-ORBendPoint", "giop:tcp:" + ip, "-v" + String.valueOf(mTangoDebugLevel) };
					} else {
						// Without a database, the port is also given as OAPort, and -dlist passes
						// mDeviceNameNoDB as the device to serve.
						System.setProperty("OAPort", String.valueOf(mLocalPort));
						argv = new String[] { mInstanceName, "-ORBendPoint", "giop:tcp:" + ip, "-nodb", "-dlist", mDeviceNameNoDB, "-v" + String.valueOf(mTangoDebugLevel) };
					}
					Util._daemon = true;
					Util._sleep_between_connect = 30;
					tg = Util.init(argv, mServerName);

					// Scans argv for "-nodb": with mUseDB false it is found, GenericDevice's class
					// name is added to tg once, and the loop stops; in database mode nothing is
					// added here.
					for (int i = 0; i < argv.length; i++)
						if (argv[i].equalsIgnoreCase("-nodb")) {
							tg.add_class(GenericDevice.class.getName());
							break;
						}
					tg.server_init();
				} else {
					log("Restarting server");
				}
				log("Started server: ready to accept requests");
				// Reached on both the first start and restarts; on a restart the
				// already-initialised tg is reused.
				tg.server_run();
			} catch (DevFailed ex) {
				// Uses the description of the first error in the DevFailed for the log line.
				log("Exception in running thread - " + ex.toString() + " - " + ex.errors[0].desc);
				mThreadException = ex;
			} catch (Exception ex) {
				log("Exception in running thread - " + Logger.getExceptionDesc(ex));
				mThreadException = ex;
			} finally {
				log("Exiting running thread");
			}
		}
	}

	/**
	 * Calls the exposed getState method by name; any failure, such as a missing method or a result
	 * that is not a State, gives UNKNOWN.
	 */
	protected org.renveno.ctrl.State getState() {
		try {
			org.renveno.ctrl.State ret = (org.renveno.ctrl.State) execute("getState");
			return ret;
		} catch (Exception ex) {
			return org.renveno.ctrl.State.UNKNOWN;
		}
	}

	/**
	 * A missing method, an exception, or a null result all give "Unknown", so status is never
	 * null.
	 */
	protected String getStatus() {
		try {
			String ret = (String) execute("getStatus");
			if (ret == null) {
				return "Unknown";
			}
			return ret;
		} catch (Exception ex) {
			return "Unknown";
		}
	}

	/**
	 * A CORBA string can't be null, so a null element goes to Tango as an empty string.
	 */
	private static String[] toTangoStrings(String[] array) {
		// Works on a clone, so the caller's array keeps its nulls; e.g. {"a", null} becomes {"a",
		// ""}.
		String[] ret = array.clone();
		for (int i = 0; i < ret.length; i++)
			if (ret[i] == null)
				ret[i] = "";
		return ret;
	}

	/**
	 * One instance per exposed command. execute forwards the call, by the command's name, to
	 * singleton.execute, converting the argument from a CORBA Any to Java and the result back.
	 */
	protected class GenericCommandClass extends Command implements TangoConst {

		/**
		 * True for methods with several parameters, whose single Tango argument is a string array
		 * that becomes the parameter list.
		 */
		boolean mMultiPars = false;

		public GenericCommandClass(String name, int in, int out, String in_comments, String out_comments, DispLevel level, boolean multi_pars) {
			super(name, in, out, in_comments, out_comments, level);
			mMultiPars = multi_pars;
		}

		public org.omg.CORBA.Any execute(DeviceImpl device, org.omg.CORBA.Any in_any) throws DevFailed {
			log("Execute method: " + get_name(), Level.FINER);
			Object ret = null;
			org.omg.CORBA.Any ret_any = null;
			try {
				// Checked before any conversion, so a stopped server rejects every command with
				// ServerIsStopedException.
				if (mThread == null) {
					throw new ServerIsStopedException();
				}
				Object[] pars = null;
				// A missing argument leaves pars null, which is how zero-argument methods are
				// called.
				Object argin = convertTangoAnyToJavaObject(in_any);
				if (argin != null) {
					if (mMultiPars) {
						// The argument is a String[], which Java allows as an Object[]; e.g. {"1",
						// "x"} becomes two parameters.
						pars = (Object[]) argin;
					}
					else {
						pars = new Object[] { argin };
					}
				}
				ret = singleton.execute(get_name(), pars);
				// A null result from the method becomes an empty Any through insert().
				ret_any = insert(ret);

			} catch (Exception ex) {
				log("Exception executing method: " + get_name() + " - " + Logger.getExceptionDesc(ex), Level.FINE);
				// throwTangoException always throws, so no partial result is returned after a
				// failure.
				throwTangoException(ex);
			}
			log("Finished executing method: " + get_name(), Level.FINEST);
			return ret_any;
		}

		/**
		 * Every command is allowed in every device state; the stopped-server check is done inside
		 * execute instead.
		 */
		public boolean is_allowed(DeviceImpl device, org.omg.CORBA.Any data_in) {
			return true;
		}

		/**
		 * Picks an extract_ method from the Any's type name. Tango names such as "DevDouble" must
		 * match exactly, while Java-style names such as "double" match in any case. DevState
		 * becomes the project's State, and a DevFailed from extraction is turned into a
		 * BaseException.
		 */
		public Object convertTangoAnyToJavaObject(org.omg.CORBA.Any any) throws BaseException {
			// A null Any, or one whose toString is "null", counts as no argument.
			if (any == null || any.toString().equals("null")) {
				return null;
			}
			try {
				String type_name = "";
				try {
					// A basic type code has no name and throws BadKind; its kind gives the Tango
					// type name instead.
					type_name = any.type().name();
				} catch (org.omg.CORBA.TypeCodePackage.BadKind ex) {
					// The type kind's value indexes this table, e.g. value 7 gives "DevDouble"; a
					// kind mapped to "" matches no branch below and ends in
					// UnsupportedTypeException with an empty name.
					type_name = new String[] {"", "", "DevShort", "DevLong", "DevUShort", "DevULong", "DevFloat", "DevDouble", "DevBoolean", "", "", "", "", "", "", "", "", "", "DevString", "", "", "", "", "DevLong64", "DevULong64"}[any.type().kind().value()];
				}
				if (type_name.equals("DevBoolean") || type_name.equalsIgnoreCase("boolean")) {
					return extract_DevBoolean(any);
				} else if (type_name.equals("DevDouble") || type_name.equalsIgnoreCase("double")) {
					return extract_DevDouble(any);
				} else if (type_name.equals("DevFloat") || type_name.equalsIgnoreCase("float")) {
					return extract_DevFloat(any);
				} else if (type_name.equals("DevLong") || type_name.equalsIgnoreCase("int") || type_name.equalsIgnoreCase("long")) {
					return extract_DevLong(any);
				} else if (type_name.equals("DevLong64")) {
					return extract_DevLong64(any);
				} else if (type_name.equals("DevShort") || type_name.equalsIgnoreCase("short")) {
					return extract_DevShort(any);
				} else if (type_name.equals("DevString") || type_name.equalsIgnoreCase("string")) {
					return extract_DevString(any);
				} else if (type_name.equals("DevULong") || type_name.equalsIgnoreCase("uint") || type_name.equalsIgnoreCase("ulong")) {
					return extract_DevULong(any);
				} else if (type_name.equals("DevULong64")) {
					return extract_DevULong64(any);
				} else if (type_name.equals("DevUShort") || type_name.equalsIgnoreCase("ushort")) {
					return extract_DevUShort(any);
				} else if (type_name.equals("DevVarCharArray") || type_name.equalsIgnoreCase("char[]")) {
					return extract_DevVarCharArray(any);
				} else if (type_name.equals("DevVarDoubleArray") || type_name.equalsIgnoreCase("double[]")) {
					return extract_DevVarDoubleArray(any);
				} else if (type_name.equals("DevVarFloatArray") || type_name.equalsIgnoreCase("float[]")) {
					return extract_DevVarFloatArray(any);
				} else if (type_name.equals("DevVarLongArray") || type_name.equalsIgnoreCase("int[]") || type_name.equalsIgnoreCase("long[]")) {
					return extract_DevVarLongArray(any);
				} else if (type_name.equals("DevVarLong64Array")) {
					return extract_DevVarLong64Array(any);
				} else if (type_name.equals("DevVarShortArray") || type_name.equalsIgnoreCase("short[]")) {
					return extract_DevVarShortArray(any);
				} else if (type_name.equals("DevVarStringArray") || type_name.equalsIgnoreCase("string[]")) {
					return extract_DevVarStringArray(any);
				} else if (type_name.equals("DevVarULongArray") || type_name.equalsIgnoreCase("uint[]") || type_name.equalsIgnoreCase("ulong[]")) {
					return extract_DevVarULongArray(any);
				} else if (type_name.equals("DevVarULong64Array")) {
					return extract_DevVarULong64Array(any);
				} else if (type_name.equals("DevVarUShortArray") || type_name.equalsIgnoreCase("ushort[]")) {
					return extract_DevVarUShortArray(any);
				} else if (type_name.equals("DevState")) {
					return TangoClient.convertTangoStateToState(extract_DevState(any));
				} else {
					throw new UnsupportedTypeException(type_name);
				}
			}
			catch (DevFailed ex) {
				throw TangoClient.convertDevFailedToBaseException(ex);
			}
		}

		/**
		 * Chooses a Tango insert by the object's runtime class. Boxed wrapper arrays are first
		 * converted to primitive arrays by DataTools.convertClass, e.g. a Double[] becomes a
		 * double[]. Any class not matched throws UnsupportedTypeException.
		 */
		public org.omg.CORBA.Any insert(Object obj) throws BaseException {
			try {
				if (obj == null) {
					// A null result is sent as an empty Any, which fits methods with no return
					// value.
					return insert();
				}
				Class c = obj.getClass();
				if (c == Boolean.class || c == Boolean.TYPE) {
					return insert((boolean) ((Boolean) obj).booleanValue());
				}
				else if (c == Character.class || c == Character.TYPE) {
					return insert((char) ((Character) obj).charValue());
				}
				else if (c == Double.class || c == Double.TYPE) {
					return insert((double) ((Double) obj).doubleValue());
				}
				else if (c == Float.class || c == Float.TYPE) {
					return insert((float) ((Float) obj).floatValue());
				}
				else if (c == Integer.class || c == Integer.TYPE) {
					return insert((int) ((Integer) obj).intValue());
				}
				else if (c == Long.class || c == Long.TYPE) {
					return insert((long) ((Long) obj).longValue());
				}
				else if (c == Short.class || c == Short.TYPE) {
					return insert((short) ((Short) obj).shortValue());
				}
				else if (c == String.class) {
					return insert((String) obj);
				}
				else if (c == Byte.class || c == Byte.TYPE) {
					// A byte is widened to short, e.g. -5 is sent as the short -5.
					return insert((short) ((Byte) obj).byteValue());
				}
				else if (c == Byte[].class || c == byte[].class) {
					return insert((byte[]) DataTools.convertClass(obj, byte[].class));
				}
				else if (c == Short[].class || c == short[].class) {
					return insert((short[]) DataTools.convertClass(obj, short[].class));
				}
				else if (c == Double[].class || c == double[].class) {
					return insert((double[]) DataTools.convertClass(obj, double[].class));
				}
				else if (c == Float[].class || c == float[].class) {
					return insert((float[]) DataTools.convertClass(obj, float[].class));
				}
				else if (c == Long[].class || c == long[].class) {
					return insert((long[]) DataTools.convertClass(obj, long[].class));
				}
				else if (c == Integer[].class || c == int[].class) {
					return insert((int[]) DataTools.convertClass(obj, int[].class));
				}
				else if (c == String[].class) {
					// String arrays go through toTangoStrings, so null elements are sent as empty
					// strings.
					return insert(toTangoStrings((String[]) obj));
				}
				else if (c == org.renveno.ctrl.State.class) {
					// State is tested before the generic enum branch, so it is sent as a Tango
					// state rather than as its name.
					return insert(TangoClient.convertStateToTangoState((org.renveno.ctrl.State) obj));
				}
				else if (c.isEnum()) {
					// Other enums are sent as their toString text.
					return insert(obj.toString());
				}
				else if (DataTools.isStringSerializable(c)) {
					return insert((String) DataTools.convertClass(obj, String.class));
				}
				else {
					throw new UnsupportedTypeException(obj.getClass());
				}
			}
			catch (DevFailed ex) {
				throw TangoClient.convertDevFailedToBaseException(ex);
			}
		}

	}

	/**
	 * The Tango device class. command_factory turns server methods into commands,
	 * attribute_factory turns properties into attributes, and device_factory creates and exports
	 * GenericDevice objects. Being static, it reaches the server only through singleton.
	 */
	protected static class GenericDeviceClass extends DeviceClass implements TangoConst {

		protected static void log(String log, Level level) {
			singleton.log(log, level);
		}

		protected static void log(Exception ex) {
			singleton.log(ex);
		}

		/**
		 * Loaded by get_class_property only in database mode; otherwise it stays null.
		 */
		protected DbDatum[] cl_prop = null;

		protected GenericDeviceClass instance() {
			return TangoServer.getInstance().getGenericDeviceClassInstance();
		}

		/**
		 * Builds a new class object through the singleton on each call and records it as the
		 * current instance, so createInstance must have run first.
		 */
		public static GenericDeviceClass init(String class_name) throws DevFailed {
			return TangoServer.getInstance().newGenericDeviceClass(class_name);
		}

		protected GenericDeviceClass(String name) throws DevFailed {
			// Class properties are written before they are read back; both steps do nothing
			// without a database.
			super(name);
			write_class_property();
			get_class_property();
		}

		/**
		 * getStatus and getState are skipped because they feed device state and status. Each other
		 * method becomes a command with its own name, and its return and parameter types are
		 * mapped by convertJavaClassToTangoType. A method whose types cannot be mapped is logged
		 * and skipped while the rest still register.
		 */
		public void command_factory() {
			Method methods[] = singleton.getMethods();
			if (methods != null) {
				for (Method m : methods) {
					if (m.getName().equals("getStatus") || m.getName().equals("getState")) {
						continue;
					}
					try {
						int parameter_type;
						int return_type;
						boolean multi_pars = false;

						log("Registering: " + m.getName(), Level.FINE);
						return_type = convertJavaClassToTangoType(m.getReturnType());
						if (m.getParameterTypes().length == 0) {
							// No parameters maps Void.TYPE to code 0, the same code used for a
							// void return.
							parameter_type = convertJavaClassToTangoType(Void.TYPE);
						}
						else if (m.getParameterTypes().length == 1) {
							parameter_type = convertJavaClassToTangoType(m.getParameterTypes()[0]);
						}
						else {
							// Several parameters are passed as a string array (Tango type 16)
							parameter_type = 16;
							multi_pars = true;
						}

						command_list.addElement(singleton.newGenericCommandClass(m.getName(), parameter_type, return_type, "", "", DispLevel.OPERATOR, multi_pars));
						log("Registered method: " + m.getName(), Level.INFO);
					} catch (Exception ex) {
						log(new BaseException("Exception registering method: " + m.getName() + " - " + Logger.getExceptionDesc(ex), ex));
					}
				}
			}

			for (int i = 0; i < command_list.size(); i++) {
				Command cmd = (Command) command_list.elementAt(i);
			}
		}

		/**
		 * Creates one GenericDevice per name and exports it: by its own name with a database, or
		 * with the name passed explicitly without one. elementAt(i) is the device just added only
		 * if device_list is empty on entry.
		 */
		public void device_factory(String[] devlist) throws DevFailed {
			for (int i = 0; i < devlist.length; i++) {
				log("Device: " + devlist[i], Level.FINE);
				device_list.addElement(singleton.newGenericDevice(this, devlist[i]));
				if (Util._UseDb)
					export_device((DeviceImpl) device_list.elementAt(i));
				else
					export_device((DeviceImpl) device_list.elementAt(i), devlist[i]);
			}
		}

		/**
		 * Properties that are not arrays become scalar attributes with their own access type.
		 * Non-byte arrays become spectrum attributes, and byte arrays become commands. A property
		 * that fails is logged and skipped, and the loop moves on to the next.
		 */
		public void attribute_factory(Vector att_list) throws DevFailed {
			Exposer.Property[] properties = singleton.getProperties();
			if (properties != null) {
				for (Exposer.Property p : properties) {
					try {
						Class type = p.getType();
						if (p.isArray()) {
							// Byte arrays are exposed as get/set commands instead of spectrum attributes
							if (type == Byte.class || type == Byte.TYPE || type == Byte[].class || type == byte[].class) {
								int method_type = convertJavaClassToTangoType(type);
								if (p.isReadAllowed()) {
									// E.g. a readable property "Data" yields a command "getData"
									// with no argument, and a writable one yields "setData"; both
									// reach singleton.execute under those names.
									command_list.addElement(singleton.newGenericCommandClass("get" + p.getName(), convertJavaClassToTangoType(Void.TYPE), method_type, "", "", DispLevel.OPERATOR, false));
								}
								if (p.isWriteAllowed()) {
									command_list.addElement(singleton.newGenericCommandClass("set" + p.getName(), method_type, convertJavaClassToTangoType(Void.TYPE), "", "", DispLevel.OPERATOR, false));
								}
							}
							else {
								// The maximum length comes from p.getSize(), and the element type
								// comes from convertJavaClassToPropertyType, which maps array and
								// scalar classes alike.
								SpectrumAttr spectrumAttr = new SpectrumAttr(p.getName(), convertJavaClassToPropertyType(type),p.getSize());
								att_list.addElement(spectrumAttr);
							}
						}
						else {
							Attr attr = new Attr(p.getName(), convertJavaClassToPropertyType(type), convertAccessTypeToTangoAccessType(p.getAccessType()));
							att_list.addElement(attr);
						}
						log("Registered attribute: " + p.getName(), Level.INFO);
					} catch (DevFailed ex) {
						log(new BaseException("Exception registering attribute: " + p.getName() + " - " + TangoClient.getDevFailedDesc(ex), ex));
					} catch (Exception ex) {
						log(new BaseException("Exception registering attribute: " + p.getName() + " - " + Logger.getExceptionDesc(ex), ex));
					}
				}
			}
		}

		/**
		 * Linear search by exact name; an unknown name returns a new, empty DbDatum. It needs
		 * cl_prop loaded, which only happens in database mode.
		 */
		public DbDatum get_class_property(String name) {
			int i;
			for (i = 0; i < cl_prop.length; i++)
				if (cl_prop[i].name.equals(name))
					return cl_prop[i];
			return new DbDatum(name);
		}

		/**
		 * Without a database it returns at once; otherwise it queries the database class with an
		 * empty list of property names.
		 */
		public void get_class_property() throws DevFailed {

			if (!Util._UseDb)
				return;
			String[] propnames = new String[] { };

			cl_prop = get_db_class().get_property(propnames);

			int i = -1;

		}

		/**
		 * In database mode only, it stores two class properties with empty values: one named after
		 * GenericDeviceClass's simple name, and one named with the descriptive text.
		 */
		protected void write_class_property() throws DevFailed {
			if (!Util._UseDb)
				return;

			DbDatum[] data = new DbDatum[2];
			data[0] = new DbDatum(GenericDeviceClass.class.getSimpleName());
			data[0].insert("");
			data[1] = new DbDatum("Generic class for auto-generated servers");
			data[1].insert("");

			get_db_class().put_property(data);
		}

	}

	/**
	 * One Tango device per exported name. Its state, status, attribute reads and attribute writes
	 * all go to the enclosing TangoServer.
	 */
	protected class GenericDevice extends DeviceImpl implements TangoConst {
		

		/**
		 * Last state pushed in the non-exporting mode: 0 after ON, 1 after OFF. It starts at 0,
		 * matching the ON set by init_device, so set_state is only called when the running state
		 * changes.
		 */
		protected int state;

		/**
		 * Constructs and a <b>DeviceImpl </b> object.
		 * 
		 * @param cl
		 *            The device class object.
		 * @param s
		 *            The device name.
		 * @throws DevFailed
		 */
		GenericDevice(DeviceClass cl, String s) throws DevFailed {
			super(cl, s);
			init_device();
		}

		/**
		 * Constructs and a <b>DeviceImpl </b> object.
		 * 
		 * @param cl
		 *            The device class object.
		 * @param s
		 *            The device name.
		 * @param d
		 *            The device description.
		 * @throws DevFailed
		 */
		GenericDevice(DeviceClass cl, String s, String d) throws DevFailed {
			super(cl, s, d);
			init_device();
		}

		private String DEVICE_ON_STATUS = "Device server running";
		private String DEVICE_OFF_STATUS = "Device server has been stopped";

		public void init_device() throws DevFailed {
			log("Initializing: " + device_name, Level.INFO);
			// In exporting mode nothing is set here; always_executed_hook supplies state and
			// status from the server instead.
			if (!bExportDeviceStateInStandardCommands) {
				set_state(DevState.ON);
				set_status(DEVICE_ON_STATUS);
			}
		}

		/**
		 * Nothing is held per device.
		 */
		public void delete_device() throws DevFailed {
		}

		/**
		 * In exporting mode, state and status are fetched from the server on every call. Otherwise
		 * they are only pushed on a change.
		 */
		public void always_executed_hook() {
			if (bExportDeviceStateInStandardCommands) {
				if (mThread == null) {
					set_state(DevState.UNKNOWN);
					set_status("Server is stopped");
				}
				else {

					// getState falls back to UNKNOWN on failure, so this conversion always gets a
					// State value.
					DevState dev_state = TangoClient.convertStateToTangoState(TangoServer.this.getState());
					set_state(dev_state);

					String status = TangoServer.this.getStatus();
					set_status(status);
				}
			}
			else {
				if (mThread == null) {
					// E.g. after doStop, mThread is null and state is 0, so the device goes OFF
					// and state becomes 1; later calls change nothing until a restart sets it back
					// to ON.
					if (state != 1) {
						set_state(DevState.OFF);
						set_status(DEVICE_OFF_STATUS);
						state = 1;
					}
				}
				else {
					if (state != 0) {
						set_state(DevState.ON);
						set_status(DEVICE_ON_STATUS);
						state = 0;
					}
				}
			}
		}

		/**
		 * Nothing to do: each attribute is read in read_attr.
		 */
		public void read_attr_hardware(Vector attr_list) throws DevFailed {
		}

		/**
		 * Reads the property named like the attribute and stores it by the attribute's format and
		 * type. A null value is rejected. Each cast must match the property's Java type, e.g. a
		 * DevLong scalar needs an Integer; a mismatch throws ClassCastException, which is turned
		 * into DevFailed.
		 */
		public void read_attr(Attribute attr) throws DevFailed {
			String attr_name = attr.get_name();
			log("Read attribute: " + attr_name, Level.FINER);
			Object ret = null;
			try {
				if (mThread == null) {
					throw new ServerIsStopedException();
				}
				ret = singleton.readProperty(attr_name);
				if (ret == null) {
					throw new BaseException("Null property");
				}
				switch (attr.get_data_format().value()) {
				case AttrDataFormat._SCALAR:
					switch (attr.get_data_type()) {
					case CmdArgType._DEV_BOOLEAN:
						attr.set_value(((Boolean) ret).booleanValue());
						break;
					case CmdArgType._DEV_SHORT:
						attr.set_value(((Short) ret).shortValue());
						break;
					case CmdArgType._DEV_DOUBLE:
						attr.set_value(((Double) ret).doubleValue());
						break;
					case CmdArgType._DEV_LONG:
						attr.set_value(((Integer) ret).intValue());
						break;
					case CmdArgType._DEV_STRING:
						// Uses toString, so enum and string-serializable properties read as text.
						attr.set_value(ret.toString());
						break;
					case CmdArgType._DEV_STATE:
						org.renveno.ctrl.State cs = (org.renveno.ctrl.State) ret;
						DevState ds = TangoClient.convertStateToTangoState(cs);
						attr.set_value(ds);
						break;
				    case CmdArgType._DEV_LONG64:
						attr.set_value(((Long) ret).longValue());
						break;

					default:
						throw new UnsupportedTypeException(attr.get_data_type());
					}
					break;
				case AttrDataFormat._IMAGE:
					throw new BaseException("Image attributes not supported");
				case AttrDataFormat._SPECTRUM:
					switch (attr.get_data_type()) {
					case CmdArgType._DEV_BOOLEAN:
						// Converts to the primitive array Tango expects, e.g. Boolean[] to
						// boolean[], and passes the whole array length as the spectrum size.
						ret = DataTools.convertClass(ret, boolean[].class);
						attr.set_value((boolean[]) ret, ((boolean[]) ret).length);
						break;
					case CmdArgType._DEV_SHORT:
						ret = DataTools.convertClass(ret, short[].class);
						attr.set_value((short[]) ret, ((short[]) ret).length);
						break;
					case CmdArgType._DEV_DOUBLE:
						ret = DataTools.convertClass(ret, double[].class);
						attr.set_value((double[]) ret, ((double[]) ret).length);
						break;
					case CmdArgType._DEV_LONG:
						ret = DataTools.convertClass(ret, int[].class);
						attr.set_value((int[]) ret, ((int[]) ret).length);
						break;
					case CmdArgType._DEV_STRING:
						// String spectrums need an actual String[]; null elements are sent empty.
						ret = toTangoStrings((String[]) ret);
						attr.set_value((String[]) ret, ((String[]) ret).length);
						break;
				    case CmdArgType._DEV_LONG64:
						ret = DataTools.convertClass(ret, long[].class);
						attr.set_value((long[]) ret, ((long[]) ret).length);
						break;
					default:
						throw new UnsupportedTypeException(attr.get_data_type());
					}
					break;
				default:
					// Any other format sets no value and raises no error.
					break;
				}
			}
			catch (Exception ex) {
				log("Exception reading attribute: " + attr_name + " - " + Logger.getExceptionDesc(ex), Level.FINE);
				throwTangoException(ex);
			}
			log("Finished reading attibute: " + attr_name, Level.FINEST);
		}

		/**
		 * Writes the given attributes to the server properties.
		 * 
		 * @param attr_list
		 *            indexes of the written attributes
		 */
		public void write_attr_hardware(Vector attr_list) throws DevFailed {

			for (int i = 0; i < attr_list.size(); i++) {
				WAttribute att = (WAttribute) dev_attr.get_w_attr_by_ind(((Integer) attr_list.elementAt(i)).intValue());
				String attr_name = att.get_name();
				log("Write attibute : " + attr_name, Level.FINER);

				try {
					// Checked per attribute, so a stopped server rejects each write with
					// ServerIsStopedException.
					if (mThread == null) {
						throw new ServerIsStopedException();
					}
					switch (att.get_data_format().value()) {
					case AttrDataFormat._SCALAR:
						switch (att.get_data_type()) {
						case CmdArgType._DEV_BOOLEAN:
							singleton.writeProperty(attr_name, att.getBooleanWriteValue());
							break;
						case CmdArgType._DEV_SHORT:
							singleton.writeProperty(attr_name, att.getShortWriteValue());
							break;
						case CmdArgType._DEV_DOUBLE:
							singleton.writeProperty(attr_name, att.getDoubleWriteValue());
							break;
						case CmdArgType._DEV_LONG:
							singleton.writeProperty(attr_name, att.getLongWriteValue());
							break;
						case CmdArgType._DEV_STRING:
							singleton.writeProperty(attr_name, att.getStringWriteValue());
							break;
						case CmdArgType._DEV_STATE:
							// A written Tango state is converted to the project's State before
							// reaching the server.
							singleton.writeProperty(attr_name, TangoClient.convertTangoStateToState(att.getStateWriteValue()));
							break;
				        case CmdArgType._DEV_LONG64:
							singleton.writeProperty(attr_name, att.getLong64WriteValue());
							break;
						default:
							throw new UnsupportedTypeException(att.get_data_type());
						}
						break;
					case AttrDataFormat._IMAGE:
						throw new BaseException("Image attributes not supported");
					case AttrDataFormat._SPECTRUM:
						// Spectrum attributes are readable only; any write is rejected here.
						throw new BaseException("Spectrum attributes not supported for writing");
					default:
						break;
					}
				}
				catch (Exception ex) {
					log("Exception writing attibute: " + attr_name + " - " + Logger.getExceptionDesc(ex), Level.FINE);
					throwTangoException(ex);
				}
				log("Finished writing attibute: " + attr_name, Level.FINEST);
			}

		}

	}


	// Numeric values are Tango command argument type codes
	private static int convertJavaClassToTangoType(Class c) throws UnsupportedTypeException {
		if (c == Boolean.class || c == Boolean.TYPE) {
			return TangoConst.Tango_DEV_BOOLEAN;
		}
		else if (c == Character.class || c == Character.TYPE) {
			return 21;
		}
		else if (c == Double.class || c == Double.TYPE) {
			return TangoConst.Tango_DEV_DOUBLE;
		}
		else if (c == Float.class || c == Float.TYPE) {
			return TangoConst.Tango_DEV_FLOAT;
		}
		else if (c == Integer.class || c == Integer.TYPE) {
			return TangoConst.Tango_DEV_LONG;
		}
		else if (c == Long.class || c == Long.TYPE) {
			return TangoConst.Tango_DEV_LONG64;
		}
		else if (c == Short.class || c == Short.TYPE) {
			return TangoConst.Tango_DEV_SHORT;
		}
		else if (c == String.class) {
			return TangoConst.Tango_DEV_STRING;
		}
		else if (c == Byte.class || c == Byte.TYPE) {
			return 22;
		}
		else if (c.isEnum()) {
			return TangoConst.Tango_DEV_STRING;
		}
		else if (DataTools.isStringSerializable(c)) {
			return TangoConst.Tango_DEV_STRING;
		}
		else if (c == Byte[].class || c == byte[].class) {
			return 9;
		}
		else if (c == Short[].class || c == short[].class) {
			return 10;
		}
		else if (c == Double[].class || c == double[].class) {
			return 13;
		}
		else if (c == Float[].class || c == float[].class) {
			return 12;
		}
		else if (c == Long[].class || c == long[].class) {
			return 25;
		}
		else if (c == Integer[].class || c == int[].class) {
			return 11;
		}
		else if (c == String[].class) {
			return 16;
		}
		else if (c == org.renveno.ctrl.State.class) {
			return TangoConst.Tango_DEV_STATE;
		}
		else if (c == Void.TYPE) {
			// Code 0 stands for no value; command_factory and attribute_factory use it for a
			// missing parameter or result.
			return 0;
		}

		throw new UnsupportedTypeException(c.getSimpleName());
	}

	/**
	 * Scalar and array classes map to the same element type, e.g. Double and double[] both give
	 * DEV_DOUBLE, which is what SpectrumAttr needs. Float, byte and char classes have no branch,
	 * so they throw UnsupportedTypeException and attribute_factory skips those properties.
	 */
	private static int convertJavaClassToPropertyType(Class c) throws UnsupportedTypeException {
		if (c == Boolean.class || c == Boolean.TYPE || c == Boolean[].class || c == boolean[].class) {
			return TangoConst.Tango_DEV_BOOLEAN;
		}
		else if (c == Short.class || c == Short.TYPE || c == Short[].class || c == short[].class) {
			return TangoConst.Tango_DEV_SHORT;
		}
		else if (c == Double.class || c == Double.TYPE || c == Double[].class || c == double[].class) {
			return TangoConst.Tango_DEV_DOUBLE;
		}
		else if (c == Integer.class || c == Integer.TYPE || c == Integer[].class || c == int[].class) {
			return TangoConst.Tango_DEV_LONG;
		}
		else if (c == Long.class || c == Long.TYPE || c == Long[].class || c == long[].class) {
			return TangoConst.Tango_DEV_LONG64;
		}
		else if (c == String.class || c == String[].class) {
			return TangoConst.Tango_DEV_STRING;
		}
		else if (c == org.renveno.ctrl.State.class) {
			return TangoConst.Tango_DEV_STATE;
		}
		else if (c.isEnum()) {
			return TangoConst.Tango_DEV_STRING;
		}
		else if (DataTools.isStringSerializable(c)) {
			return TangoConst.Tango_DEV_STRING;
		}
		throw new UnsupportedTypeException(c.getSimpleName());
	}

	/**
	 * Maps the three access types one to one; any other value gives null.
	 */
	private static AttrWriteType convertAccessTypeToTangoAccessType(Exposer.AccessType at) {
		switch (at) {
		case READ_ONLY:
			return AttrWriteType.READ;
		case WRITE_ONLY:
			return AttrWriteType.WRITE;
		case READ_WRITE:
			return AttrWriteType.READ_WRITE;
		default:
			return null;
		}
	}

}
