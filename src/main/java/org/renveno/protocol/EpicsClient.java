/*
 * Wraps a Java Channel Access context from the JCA library for reading, writing, monitoring and
 * command-style access to named variables, each name optionally prefixed by a server name. read,
 * write and execute each open a short-lived channel, wait on pendIO and destroy the channel in a
 * finally block. monitor keeps its channel open and returns a handle that removeMonitor later
 * tears down. Static helpers convert between Java values and DBR arrays, and getProxy builds
 * interface proxies whose accessors and methods are routed to read, write and execute. dispose
 * clears recorded monitors and destroys the context, leaving the context field null.
 */
package org.renveno.protocol;

import gov.aps.jca.CAStatus;
import gov.aps.jca.Channel;
import gov.aps.jca.Context;
import gov.aps.jca.JCALibrary;
import gov.aps.jca.Monitor;
import gov.aps.jca.dbr.DBR;
import gov.aps.jca.dbr.DBRType;
import gov.aps.jca.dbr.DBR_TIME_String;
import gov.aps.jca.dbr.STRING;
import gov.aps.jca.dbr.Severity;
import gov.aps.jca.dbr.Status;
import gov.aps.jca.dbr.TimeStamp;
import gov.aps.jca.event.MonitorEvent;
import gov.aps.jca.event.MonitorListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.Disposable;
import org.renveno.ExternalException;
import org.renveno.MessageManager;
import org.renveno.UnsupportedTypeException;
import org.renveno.data.DataTools;
import org.renveno.reflection.Exposer;
import org.renveno.reflection.Proxy;

public class EpicsClient implements Disposable
 {
   /**
    * Handed to an EpicsListener when a monitor event arrives with a status other than normal; the
    * message is the MessageManager text followed by ": " and the event status, and the event
    * itself is kept.
    */
   public static class MonitorErrorException extends BaseException
    {
      public final MonitorEvent event;

      private MonitorErrorException(MonitorEvent event)
         {
           super(MessageManager.getMonitorErrorExceptionMsg() +
                 ": " + event.getStatus());
           this.event = event;
         }
    }

   /**
    * Created once in the constructor and set to null by dispose; every channel operation goes
    * through it.
    */
   private Context mContext = null;
   /**
    * Prefix for all variable names; null or empty means names are used as given, see
    * getFullVariableName.
    */
   private String mServer = null;

   /**
    * Every monitor created by monitor() is added here so dispose can clear them; removeMonitor
    * takes its pair back out.
    */
   ArrayList<Monitor> mMonitors = new ArrayList<Monitor>();

   /**
    * Value written by execute when it is called without parameters, so the remote side still
    * receives a write.
    */
   public final static String NO_PARAMETERS = "__EMPTY__";
   /**
    * Distinct bits meant to be combined, e.g. MONITOR_VALUE | MONITOR_ALARM is 5.
    */
   public final static int MONITOR_VALUE = 1;
   public final static int MONITOR_LOG = 2;
   public final static int MONITOR_ALARM = 4;

   /**
    * Uses no server prefix and the pure Java context type.
    */
   public EpicsClient() throws BaseException
      {
        this(null);
      }

   public EpicsClient(String server) throws BaseException
      {
        this(server, "CHANNEL_ACCESS_JAVA");
      }

   /**
    * @param context_type JNI_SINGLE_THREADED | JNI_THREAD_SAFE |
    *                     CHANNEL_ACCESS_JAVA | CHANNEL_ACCESS_SERVER_JAVA
    * @param server prefix prepended to variable names, may be null
    */
   public EpicsClient(String server, String context_type)
      throws BaseException
      {
        // Any library failure while creating the context is wrapped in ExternalException.
        try
           {
             JCALibrary jca = JCALibrary.getInstance();

             mContext = jca.createContext(
                                           getContextClass(context_type));
             mServer = server;
           }
        catch (Exception ex) { throw new ExternalException(ex); }

        // Prints the created context's version string to standard output.
        System.out.println(mContext.getVersion().getVersionString());
      }

   /**
    * Clears every recorded monitor, then destroys the context; exceptions are swallowed so dispose
    * never throws. A second call after a successful one does nothing because mContext is then
    * null.
    */
   public void dispose()
      {
        try
           {
             if (mContext != null)
                {
                  for (Monitor m : mMonitors)
                     {
                       m.clear();
                     }
                  mMonitors.clear();
                  mContext.destroy();
                }

             mContext = null;
           }
        catch (Exception ex) {}
      }

   public String execute(String method) throws Exception
      {
        return execute(method, null);
      }

   /**
    * Treats the variable named by method as a remote command: parameters are written to it as
    * strings and the reply is read back from the same variable. Example: with server "srv",
    * execute("reset", new Object[]{3, null}) puts {"3", null} to "srv:reset".
    */
   public String execute(String method, Object[] pars) throws Exception
      {
        String[] str_pars = null;

        if (pars != null)
           {
             str_pars = new String[pars.length];

             for (int i = 0; i < pars.length; i++)
                {
                  // Null elements stay null instead of becoming the text "null" that
                  // String.valueOf would produce.
                  if (pars[i] == null)
                     str_pars[i] = null;
                  else
                     str_pars[i] = String.valueOf(pars[i]);
                }
           }

        String pv_name = getFullVariableName(mServer, method);

        // The channel exists only for this call and is destroyed in the finally block, even when
        // the reply raises an exception.
        Channel channel = mContext.createChannel(pv_name);
        try
        {
        // Waits up to 5 seconds for the channel to connect before writing.
        mContext.pendIO(5.0);

        if (str_pars == null)
           {
             channel.put(NO_PARAMETERS);
           }
        else
           {
             channel.put(str_pars);
           }

        mContext.pendIO(0.0);
        // Requests one element as a time-stamped string, which carries the alarm severity along
        // with the value.
        DBR dbr = channel.get(DBRType.TIME_STRING, 1);
        // The get result is only filled in once pendIO completes, so the value must not be read
        // before this wait.
        mContext.pendIO(5.0);
        String ret = ((STRING)dbr).getStringValue()[0];

        // Any alarm severity is taken as a remote error, and the returned string becomes the
        // exception message.
        if (((DBR_TIME_String)dbr).getSeverity() != Severity.NO_ALARM)
           {
             throw new BaseException(ret);
           }

        return ret;
        }
        finally
           {
             channel.destroy();
           }
      }

   /**
    * Reads the value in the channel's native type; a single element yields a boxed scalar through
    * getDBR, several yield the raw array.
    */
   public Object read(String property) throws Exception
      {
        String pv_name = getFullVariableName(mServer, property);

        Channel channel = mContext.createChannel(pv_name);
        try
           {
             mContext.pendIO(5.0);
             DBR dbr = channel.get();
             mContext.pendIO(5.0);

             return getDBR(dbr, dbr.getCount() == 1);
           }
        finally
           {
             channel.destroy();
           }
      }

   /**
    * The value is sent by putChannel according to its Java type; the first pendIO waits for the
    * connection, the second for the put.
    */
   public void write(String property, Object object) throws Exception
      {
        String pv_name = getFullVariableName(mServer, property);

        Channel channel = mContext.createChannel(pv_name);
        try
           {
             mContext.pendIO(5.0);
             putChannel(channel, object);
             mContext.pendIO(5.0);
           }
        finally
           {
             channel.destroy();
           }
      }

   /**
    * Callback for monitored properties: value is set for value updates, e for failures, and both
    * are null for an alarm-state change.
    */
   public interface EpicsListener
      {
        public void onRecEpics(String server, String property, Object value,
                               BaseException e);
      }

   /**
    * One instance per monitor; the value and alarm instances of a property share the same user
    * listener and differ only in mAlarmListener.
    */
   private class ListenerImpl implements MonitorListener
      {
        EpicsListener mListener;
        String mServer;
        String mProperty;
        boolean mAlarmListener;
        /**
         * Reset after each handled event, except when the channel is not connected, since that
         * path returns before the reset.
         */
        boolean mFirstEvent = true;

        ListenerImpl(String server, String property, EpicsListener listener,
                     boolean alarm_listener)
           {
             mListener = listener;
             mServer = server;
             mProperty = property;
             mAlarmListener = alarm_listener;
           }

        public void monitorChanged(MonitorEvent event)
           {
             // A non-normal status is passed on as a MonitorErrorException with no value.
             if (event.getStatus() == CAStatus.NORMAL)
                {
                  // Events that arrive while the channel is not connected are dropped without
                  // notifying the listener.
                  if (((Channel)event.getSource()).getConnectionState() !=
                                       Channel.ConnectionState.CONNECTED)
                     {
                       return;
                     }

                  try
                     {
                       // Alarm events carry no value, so the listener only learns that the alarm
                       // state changed; the first alarm event of this instance is not reported.
                       if (mAlarmListener)
                          {
                            //gather alarm state changes
                            if (!mFirstEvent)
                             mListener.onRecEpics(mServer, mProperty, null, null);
                          }
                       else
                          {
                            // Conversion failures from getDBR, such as an unsupported type, reach
                            // the listener as its exception argument instead of escaping the
                            // callback.
                            mListener.onRecEpics(mServer, mProperty,
                                     getDBR(event.getDBR(),
                                      event.getDBR().getCount() == 1), null);
                          }
                     }
                  catch (BaseException ex)
                     {
                       mListener.onRecEpics(mServer, mProperty, null, ex);
                     }
                }
             else
                {
                  mListener.onRecEpics(mServer, mProperty, null,
                                       new MonitorErrorException(event));
                }

             mFirstEvent = false;
           }
      }

   /**
    * Opaque handle returned by monitor() and accepted back by removeMonitor; both monitors belong
    * to the same channel.
    */
   private class PropertyMonitors
      {
        PropertyMonitors(Monitor value_monitor, Monitor alarm_monitor)
           {
             this.value_monitor = value_monitor;
             this.alarm_monitor = alarm_monitor;
           }

        Monitor value_monitor;
        Monitor alarm_monitor;

        /**
         * Order is value monitor then alarm monitor; removeMonitor clears both.
         */
        Monitor[] getMonitors()
           {
             return new Monitor[] {value_monitor, alarm_monitor};
           }
      }

   /**
    * Unlike read and write, the channel stays open so both monitors keep delivering events until
    * removeMonitor or dispose.
    */
   public Object monitor(String property, EpicsListener listener) throws Exception
      {
        String pv_name = getFullVariableName(mServer, property);

        Channel channel = mContext.createChannel(pv_name);
        mContext.pendIO(5.0);

        ListenerImpl value_listener = new ListenerImpl(mServer, property,
                                                       listener, false);
        ListenerImpl alarm_listener = new ListenerImpl(mServer, property,
                                                       listener, true);

        // Value and log changes go to the value listener, while alarm changes go to a separate
        // listener so they reach the callback without a value.
        Monitor value_monitor = channel.addMonitor(Monitor.VALUE | Monitor.LOG,
                                                   value_listener);
        Monitor alarm_monitor = channel.addMonitor(Monitor.ALARM,
                                                   alarm_listener);
        // Sends the queued subscription requests without waiting for replies.
        mContext.flushIO();

        mMonitors.add(value_monitor);
        mMonitors.add(alarm_monitor);

        // Callers must keep this object to stop the monitors later through removeMonitor.
        return new PropertyMonitors(value_monitor, alarm_monitor);
      }

   /**
    * obj must be a handle from monitor(), otherwise the cast throws ClassCastException. Each
    * monitor is cleared, stripped of its listeners and dropped from mMonitors, and the shared
    * channel is destroyed only after both are gone.
    */
   public void removeMonitor(Object obj) throws Exception
      {
        PropertyMonitors monitors = (PropertyMonitors)obj;
        Channel c = monitors.value_monitor.getChannel();

        for (Monitor monitor : monitors.getMonitors())
           {
             monitor.clear();

             for (MonitorListener listener : monitor.getMonitorListeners())
                {
                  monitor.removeMonitorListener(listener);
                }

             if (mMonitors.contains(monitor))
                {
                  mMonitors.remove(monitor);
                }
           }

        c.destroy();
      }

   /**
    * Example: server "ring" and name "current" give "ring:current"; a null or empty server returns
    * "current" unchanged.
    */
   static String getFullVariableName(String server_name, String name)
      {
        if (server_name != null && server_name.length() > 0)
           {
             return server_name + ":" + name;
           }
        else
           {
             return name;
           }
      }

   /**
    * Maps the context type names accepted by the constructor to JCA context class names; null or
    * an unrecognised name returns null.
    */
   static String getContextClass(String type)
      {
        if (type == null) {return null;}

        if (type.equals("JNI_SINGLE_THREADED"))
         return "gov.aps.jca.jni.SingleThreadedContext";

        if (type.equals("JNI_THREAD_SAFE"))
         return "gov.aps.jca.jni.ThreadSafeContext";

        if (type.equals("CHANNEL_ACCESS_JAVA"))
           return "com.cosylab.epics.caj.CAJContext";

        if (type.equals("CHANNEL_ACCESS_SERVER_JAVA"))
         return "com.cosylab.epics.caj.cas.CAJServerContext";

        return null;
      }

   /**
    * A zero-element DBR gives null. For scalars the first element of the typed array is returned
    * boxed, e.g. a DOUBLE DBR holding {2.5} gives Double 2.5, and any other DBR type throws
    * UnsupportedTypeException. Non-scalars return the whole value array as is.
    */
   static Object getDBR(DBR dbr, boolean is_scalar) throws UnsupportedTypeException
      {
        if (dbr.getCount() == 0) {return null;}

        if (is_scalar)
           {
             if (dbr.getType() == DBRType.STRING)
              return ((String[])dbr.getValue())[0];

             if (dbr.getType() == DBRType.BYTE)
              return ((byte[])dbr.getValue())[0];

             if (dbr.getType() == DBRType.SHORT)
              return ((short[])dbr.getValue())[0];

             if (dbr.getType() == DBRType.INT)
              return ((int[])dbr.getValue())[0];

             if (dbr.getType() == DBRType.FLOAT)
              return ((float[])dbr.getValue())[0];

             if (dbr.getType() == DBRType.DOUBLE)
              return ((double[])dbr.getValue())[0];

             throw new UnsupportedTypeException(dbr.getType());
           }

        return dbr.getValue();
      }

   /**
    * Fills an existing DBR in place from a Java value, using the same type mapping as putChannel;
    * every failure, including an unsupported type, comes out as ExternalException.
    */
   static void putDBR(DBR dbr, Object object) throws BaseException
      {
        try
           {
             java.lang.reflect.Method set_status_method = null;
             java.lang.reflect.Method set_severity_method = null;
             java.lang.reflect.Method set_timestamp_method = null;
            // Only some DBR subclasses have these setters, so each is looked up reflectively and
            // left null when absent.
            try
               {
                 set_status_method = dbr.getClass().
                                     getMethod("setStatus", Status.class);
               }
            catch (Exception e) {}
            try
               {
                 set_severity_method = dbr.getClass().
                                     getMethod("setSeverity", Severity.class);
               }
            catch (Exception e) {}
            try
               {
                 set_timestamp_method = dbr.getClass().
                                     getMethod("setTimeStamp", TimeStamp.class);
               }
            catch (Exception e) {}

            try
               {
                 // When the setter exists, the timestamp is set to a freshly constructed TimeStamp
                 // before the value is written.
                 if (set_timestamp_method != null)
                     set_timestamp_method.invoke(dbr, new TimeStamp());
               }
            catch (Exception e) {}

            // A null value clears every element to zero or null and, where the setters exist,
            // marks the DBR with UDF_ALARM status and INVALID_ALARM severity.
            if (object == null)
               {
                 Class c = dbr.getValue().getClass();
                 if (c == byte[].class)
                    for (int i=0; i<((byte[])dbr.getValue()).length; i++)
                        ((byte[])dbr.getValue())[i] = 0;
                 else if (c == double[].class)
                    for (int i=0; i<((double[])dbr.getValue()).length; i++)
                        ((double[])dbr.getValue())[i] = 0;
                 else if (c == float[].class)
                    for (int i=0; i<((float[])dbr.getValue()).length; i++)
                        ((float[])dbr.getValue())[i] = 0;
                 else if (c == short[].class)
                    for (int i=0; i<((short[])dbr.getValue()).length; i++)
                        ((short[])dbr.getValue())[i] = 0;
                 else if (c == int[].class)
                    for (int i=0; i<((int[])dbr.getValue()).length; i++)
                        ((int[])dbr.getValue())[i] = 0;
                 else
                    for (int i=0; i<((Object[])dbr.getValue()).length; i++)
                        ((Object[])dbr.getValue())[i] = null;

                 try
                    {
                      if (set_status_method != null)
                       set_status_method.invoke(dbr, Status.UDF_ALARM);
                    }
                 catch (Exception e) {}
                 try
                    {
                      if (set_severity_method != null)
                       set_severity_method.invoke(dbr, Severity.INVALID_ALARM);
                    }
                 catch (Exception e) {}
               }
            else
               {
                 Class c = object.getClass();

                 // Booleans are stored as 1 or 0 in an int array; each branch casts the DBR value
                 // to the matching array type, so a DBR of another type fails here and is wrapped
                 // below.
                 if (c == Boolean.class || c == boolean.class)
                     ((int[])dbr.getValue())[0] = ((Boolean)object) ? 1 : 0;
                 else if (c == Byte.class || c == byte.class)
                     ((byte[])dbr.getValue())[0] = (Byte)object;
                 else if (c == Byte[].class || c == byte[].class)
                    {
                      object = DataTools.convertClass(object, byte[].class);
                      // Copies the converted array's full length, so a source longer than the
                      // DBR's array makes arraycopy throw.
                      System.arraycopy((byte[])object, 0,
                                       (byte[])dbr.getValue(), 0,
                                       ((byte[])object).length);
                    }
                 else if (c == Double.class || c == double.class)
                     ((double[])dbr.getValue())[0] = (Double)object;
                 else if (c == Double[].class || c == double[].class)
                    {
                      object = DataTools.convertClass(object, double[].class);
                      System.arraycopy((double[])object, 0,
                                       (double[])dbr.getValue(), 0,
                                       ((double[])object).length);
                    }
                 else if (c == Float.class || c == float.class)
                     ((float[])dbr.getValue())[0] = (Float)object;
                 else if (c == Float[].class || c == float[].class)
                    {
                      object = DataTools.convertClass(object, float[].class);
                      System.arraycopy((float[])object, 0,
                                       (float[])dbr.getValue(), 0,
                                       ((float[])object).length);
                    }
                 else if (c == Short.class || c == short.class)
                     ((short[])dbr.getValue())[0] = (Short)object;
                 else if (c == Short[].class || c == short[].class)
                    {
                      object = DataTools.convertClass(object, short[].class);
                      System.arraycopy((short[])object, 0,
                                       (short[])dbr.getValue(), 0,
                                       ((short[])object).length);
                    }
                 else if (c == Integer.class || c == int.class)
                     ((int[])dbr.getValue())[0] = (Integer)object;
                 else if (c == Integer[].class || c == int[].class)
                    {
                      object = DataTools.convertClass(object, int[].class);
                      System.arraycopy((int[])object, 0,
                                       (int[])dbr.getValue(), 0,
                                       ((int[])object).length);
                    }
                 else if (c == Long.class || c == long.class)
                     ((int[])dbr.getValue())[0] = ((Long)object).intValue();
                 else if (isMappedToString(c))
                    {
                      String str = String.valueOf(object);
                      ((String[])dbr.getValue())[0] = str;
                    }
                 else if (c.isArray() && isMappedToString(c.getComponentType()))
                    {
                      // Each DBR slot gets the matching converted string, and slots past the end
                      // of the source become null, e.g. a 3-slot DBR given {"a","b"} ends as
                      // {"a","b",null}.
                      String[] arr = DataTools.convertObjectArrayToStringArray((Object[])object);

                      for (int i=0; i<((String[])dbr.getValue()).length; i++)
                         {
                           if (arr == null || i >= arr.length)
                              {
                                ((String[])dbr.getValue())[i] = null;
                              }
                           else
                              {
                                ((String[])dbr.getValue())[i] = arr[i];
                              }
                         }
                    }
                 else
                    {
                      // Thrown here and wrapped by the catch below like any other failure.
                      throw new UnsupportedTypeException(c.getSimpleName());
                    }
               }
          }
        catch (Exception ex)
           {
             throw new ExternalException(ex);
           }
      }

   /**
    * Sends a Java value through the channel.put overload matching its type; boxed and primitive
    * arrays are first converted to primitive arrays by DataTools. Boolean is sent as 1 or 0, and
    * Long as int, e.g. 4294967297L becomes 1. Strings, enums and string-serializable types are
    * sent as their String.valueOf text.
    */
   static void putChannel(Channel channel, Object object)
         throws BaseException
      {
        // object must be non-null; getClass runs before the try, so null raises
        // NullPointerException rather than ExternalException.
        Class c = object.getClass();
        try
           {
             if (c == Boolean.class || c == boolean.class)
                 channel.put(((Boolean)object) ? 1 : 0);
             else if (c == Byte.class || c == byte.class)
                 channel.put(((Byte)object));
             else if (c == Byte[].class || c == byte[].class)
                {
                  channel.put((byte[])DataTools.convertClass(object,
                                                             byte[].class));
                }
             else if (c == Double.class || c == double.class)
                 channel.put(((Double)object));
             else if (c == Double[].class || c == double[].class)
                {
                  channel.put((double[])DataTools.convertClass(object,
                                                               double[].class));
                }
             else if (c == Float.class || c == float.class)
                 channel.put(((Float)object));
             else if (c == Float[].class || c == float[].class)
                {
                  channel.put((float[])DataTools.convertClass(object,
                                                              float[].class));
                }
             else if (c == Short.class || c == short.class)
                 channel.put(((Short)object));
             else if (c == Short[].class || c == short[].class)
                {
                  channel.put((short[])DataTools.convertClass(object,
                                                              short[].class));
                }
             else if (c == Integer.class || c == int.class)
                 channel.put(((Integer)object));
             else if (c == Integer[].class || c == int[].class)
                {
                  channel.put((int[])DataTools.convertClass(object,
                                                            int[].class));
                }
             else if (c == Long.class || c == long.class)
                 channel.put(((Long)object).intValue());
             else if (isMappedToString(c))
                {
                  String str = String.valueOf(object);
                  channel.put(str);
                }
             else if (c.isArray() && isMappedToString(c.getComponentType()))
                {
                  // Arrays whose element type maps to text are converted element by element to a
                  // String array.
                  String[] arr = DataTools.convertObjectArrayToStringArray((Object[])object);
                  channel.put(arr);
                }
             else
                {
                  throw new UnsupportedTypeException(c.getSimpleName());
                }
          }
        catch (Exception ex)
           {
             throw new ExternalException(ex);
           }
      }

   /**
    * Gives the DBR type that putChannel would send a class as: Boolean and Long map to INT, and
    * arrays map to the same type as their elements.
    */
   static DBRType convertJavaClassToDBRType(Class c)
         throws UnsupportedTypeException
      {
        if (c == Boolean.class || c == boolean.class)
            return DBRType.INT;
        else if (c == Byte.class || c == byte.class ||
                 c == Byte[].class || c == byte[].class)
            return DBRType.BYTE;
        else if (c == Double.class || c == double.class ||
                 c == Double[].class || c == double[].class)
            return DBRType.DOUBLE;
        else if (c == Float.class || c == float.class ||
                 c == Float[].class || c == float[].class)
            return DBRType.FLOAT;
        else if (c == Short.class || c == short.class ||
                 c == Short[].class || c == short[].class)
            return DBRType.SHORT;
        else if (c == Integer.class || c == int.class ||
                 c == Integer[].class || c == int[].class)
            return DBRType.INT;
        else if (c == Long.class || c == long.class)
            return DBRType.INT;
        else if (isMappedToString(c))
            return DBRType.STRING;
        else if (c.isArray() && isMappedToString(c.getComponentType()))
            return DBRType.STRING;
        else
            throw new UnsupportedTypeException(c.getSimpleName());
      }

   /**
    * Strings, enums and any class DataTools reports as string-serializable are all transferred as
    * text.
    */
   static boolean isMappedToString(Class c)
      {
        return (c == String.class) || c.isEnum() ||
               DataTools.isStringSerializable(c);
      }

   /**
    * Handles calls on proxies built by getProxy: property accessors become a read or write of the
    * property's variable, and every other method is executed remotely under its own name.
    */
   protected class EpicsClientProxyListener implements Proxy.ProxyListener
      {
        final Class mInterface;
        final Exposer mInterfaceExposer;

        public EpicsClientProxyListener(Class interf)
           {
             mInterface = interf;
             mInterfaceExposer = new Exposer(interf);
           }

        public Object execute(Object instance, String method_name, Object[] args)
              throws Throwable
           {
             Class[] arg_types = null;

             if (args != null)
                {
                  arg_types = new Class[args.length];
                  for (int i = 0; i < args.length; i++)
                     {
                       arg_types[i] = (args[i] == null) ? null : args[i].getClass();
                     }
                }

             // The method is chosen from the name together with the actual arguments, so overloads
             // sharing a name are told apart.
             java.lang.reflect.Method m =
                  mInterfaceExposer.getCompatibleMethod(method_name, args).method;

             //check for property
             Exposer.Property property = mInterfaceExposer.methodToProperty(m);

             if (property != null)
                {
                  // Readable properties are read; otherwise the accessor is a setter and its first
                  // argument is written.
                  if (property.isReadAllowed())
                     {
                       return read(property.getName());
                     }
                  else
                     {
                       write(property.getName(), args[0]);
                       return null;
                     }
                }

             // The remote reply string is converted by DataTools to the interface method's
             // declared return type.
             String str = EpicsClient.this.execute(method_name, args);
             Class return_type = m.getReturnType();
             Object ret = DataTools.convertClass(str, return_type);
             return ret;
           }
      }

   /**
    * One proxy per interface, created on first request and reused afterwards.
    */
   private final Hashtable<Class, Object> mProxies = new Hashtable<Class, Object>();

   /**
    * Repeated calls with the same interface return the same proxy instance.
    */
   public Object getProxy(Class interf)
      {
        if (!mProxies.containsKey(interf))
           {
             EpicsClientProxyListener proxy_listener =
                          new EpicsClientProxyListener(interf);
             mProxies.put(interf, Proxy.newInstance(interf, proxy_listener));
           }

        return mProxies.get(interf);
      }
 }
