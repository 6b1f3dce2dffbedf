package org.renveno.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** 
 * Utility class for applying serialization principles to java objects
 */
public class Serialization {
    
    /**
     * Writes a serializable object directly to an in memory byte array
     */
    public static byte[] writeToByteArray (Serializable object) throws DataException {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream objstream = new ObjectOutputStream (stream);
            objstream.writeObject (object);
            byte[] ret = stream.toByteArray ();
            objstream.close ();
            stream.close ();   
            return ret;
        } catch (Exception ex) {
            throw new DataException.SerializationException (ex);
        }
    }
    
    /**
     * Process a byte array and de-serializes the objects contained within it (returns object).
     */
    public static Object readFromByteArray (byte[] array) throws DataException {
        try {
            ObjectInputStream objstream = new ObjectInputStream (new ByteArrayInputStream (array));
            Object object = (Object)objstream.readObject();
            objstream.close ();
            return object;
        } catch (Exception ex) {
            throw new DataException.DeserializationException (ex);
        }
    }
    
    /** 
     * Serializes an object to a file on disk, which can be then retrieved and resored to memory
     */
    public static void writeToFile (Serializable object, String filename) throws DataException {
        byte[] array = writeToByteArray (object);
        IOTools.createFileFromArray (filename, array);
    }
    
    /** 
     * DE-serializes an object into memory, given its serizalized file on disk (written through writeToFile())
     */
    public static Object readFromFile (String filename) throws DataException {
        byte[] array = IOTools.getArrayFromFile (filename);
        return readFromByteArray (array);
    }
    
    /** 
     * Utility function to copy an object (deep). <br> <br>
     * This is implementd by serializing and DE-serializing it. Only objects which are serializable can be copied this way. 
     * Large objects can lead to a a performance penalty associated with the serialization.
     */
    public static Object copyObject (Serializable obj) throws DataException {
        Object ret = null;
        ByteArrayOutputStream out_stream;
        try {
            out_stream = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream (out_stream);
            out.writeObject (obj);
            out.flush();
            out.close();
        } catch (Exception ex) {
            throw new DataException.SerializationException (ex);
        }
        try {
            ObjectInputStream in = new ObjectInputStream (new ByteArrayInputStream (out_stream.toByteArray()));
            ret = in.readObject();
        } catch (Exception ex) {
            throw new DataException.DeserializationException (ex);
        }
        return ret;
    }
    
    /**
     * Given two objects that implement Serializable, checks if these objects are identified to each-other through serialization. 
     * This is implemented comparing the byte streams obtained by serializing both objects. <br><br>
     * Note: This operation is implemented serializing the objects to binary and then comparing their binary streams. Therefore, 
     * the use of this operation over large objects can lead to a performance penalty.
     */
    public static boolean isEqual (Serializable obj1, Serializable obj2) {
        try {
            byte[] arr1 = writeToByteArray (obj1);
            byte[] arr2 = writeToByteArray (obj2);
            return DataTools.isEqual (arr1, arr2);
        } catch (Exception ex) {
            return false;
        }
    }
}
