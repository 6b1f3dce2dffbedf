package org.renveno.net;

import org.renveno.BaseException;
import org.renveno.MessageManager;
import org.renveno.data.DataTools;

/**
 * Stores the name and value of an event which is fired remotely and has been deserialized.
 * Use the method serialize() to convert to a single string and deserialize() to convert back
 * @see Exportable
 */
public class Event
{
    /**Public constructor, using the current timestamp*/
    public Event(String name,Object value)
    {
        mTimestamp = System.currentTimeMillis();
        mName=name;
        mValue=value;
        mClass=mValue.getClass();
    }

    private Event(String name,Object value,Long timestamp,Class c)
    {
        mTimestamp = timestamp;
        mName=name;
        mValue=value;
        mClass = c;
    }

    public String toString()
    {
        return "Event:"+mName+" Value:"+mValue.toString()+" Timestamp:"+this.getTimestampStr()+" Class:"+mClass.toString();
    }
    public String serialize()
    {
        return mName+"\t"+mValue.toString() + "\t" + mTimestamp.toString() + "\t" + mClass.getName();
    }
    /**
     * Convert from a single string to a event object
     * @throws org.renveno.ClassNotFoundException
     */
    static public Event deserialize(String str) throws BaseException
    {
        String[] tokens = str.split("\t");
        String name = tokens[0];
        String value_str = tokens[1];
        long timestamp = Long.valueOf(tokens[2]);
        String classname = tokens[3];
        Event ret;
        try
        {
            Class c = Class.forName(classname);
            Object o = DataTools.convertClass(value_str, c);
            ret = new Event(name,o,timestamp,c);
        }catch(java.lang.ClassNotFoundException ex)
        {
            throw new org.renveno.ClassNotFoundException(classname);
        }
        catch(BaseException ex)
        {
            ret = new Event(name,value_str,timestamp,String.class);
        }
        return ret;
    }

    Long mTimestamp;
    /**Event name*/
    String mName;
    /**Event value as an object*/
    Object mValue;
    Class mClass;
    /**Get the timestamp from when the event was sent*/
    public String getTimestampStr()
    {
        return DataTools.getTimeStr(MessageManager.getTimeWithMilissecondsFormat(),mTimestamp);
    }
    /**Get the timestamp from when the event was sent*/
    public long getTimestamp()
    {
        return mTimestamp;
    }
    public Object getValue()
    {
        return mValue;
    }
    public String getName()
    {
        return mName;
    }
}
