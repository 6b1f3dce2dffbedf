package org.renveno.data;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriterHelper;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import org.renveno.BaseException;

/** 
 * Utility class for XML serialization.
 */
public class SerializationXML {
    
    private static XStream getXstream (boolean strict) {
        XStream xstream = strict ? new XStream (new XppDriver()) : new XStream (new XppDriver()) {
            protected MapperWrapper wrapMapper (MapperWrapper next) {
                return new MapperWrapper (next) {
                    public boolean shouldSerializeMember (Class definedIn, String fieldName) {
                        try {
                            return definedIn.getDeclaredField (fieldName) != null;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                };
            }
        };
        xstream.registerConverter (new OrderedHashtableConverter (xstream.getMapper()));
        xstream.allowTypesByWildcard (new String[] {"org.renveno.**"});
        return xstream;
    }
    
    private static class OrderedHashtableConverter extends MapConverter {
        
        public OrderedHashtableConverter (Mapper mapper) {
            super (mapper);
        }
        
        public boolean canConvert (Class type) {
            return type.equals (Hashtable.class);
        }
        
        public void marshal (Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            Hashtable ht = (Hashtable)source;
            Object[] keys = DataTools.getHashtableKeysOrdered (ht);
            if (keys == null)
                throw new ConversionException ("Error retrieving ordered hashtable key list");
            for (Object key: keys) {
                ExtendedHierarchicalStreamWriterHelper.startNode (writer, mapper().serializedClass (Map.Entry.class), Map.Entry.class);
                writeItem (key, context, writer);
                writeItem (ht.get (key), context, writer);
                writer.endNode ();
            }
        }  
    }
    
    /**
     * Serializes an object into an XML string <br> <br>
     * Calls writeToString (Object obj, String[] transient_fields)
     */
    public static String writeToString (Object obj) throws DataException.SerializationException {
        return writeToString (obj, null);
    }
    
    /**
     * Serializes an object into an XML string, ommitting any transient fields in the process. Returns a String corresponding to the XML serialization of the object. 
     * Throws a SerializationException upon error. transient_fields is an array of fully qualified names to be ignored in the serialization (in format CLASSNAME.FIELD) 
     */
    public static String writeToString (Object obj, String[] transient_fields) throws DataException.SerializationException {
        try {
            XStream stream = getXstream (true);
            if (transient_fields != null)
                for (String field: transient_fields) {
                    Class c;
                    if (field.contains (".")) {
                        String class_name = field.substring (0, field.lastIndexOf ("."));
                        c = Class.forName (class_name);
                        field = field.substring (field.lastIndexOf (".") + 1);
                    } else
                        c = obj.getClass();
                    stream.omitField (c, field);
                }
            return stream.toXML (obj);
        } catch (Exception ex) {
            throw new DataException.SerializationException (ex);
        }
    }
    
    /**
     * De-serilizes an XML string description into an object <br> <br>
     * Calls readFromString (String xml, boolean strict) with setting non strict mode
     */
    public static Object readFromString (String xml) throws DataException.DeserializationException  {
        return readFromString (xml, false);
    }
    
    /**
     * De-serilizes an XML string description into an object. Returns a object in memory based on the XML description of the object. Throws a 
     * DeserializationException upon error, or if a strict parsing is requested, any field not present in the object will throw an error.
     */
    public static Object readFromString (String xml, boolean strict) throws DataException.DeserializationException  {
        try {
            return getXstream (strict).fromXML (xml);
        } catch (Exception ex) {
            throw new DataException.DeserializationException (ex);
        }
    }
    
    /**
     * Serializes an object into an XML file <br> <br>
     * Calls writeToFile (Object obj, String filename, String[] transient_fields) with null transient fields
     */
    public static void writeToFile (Object obj, String filename) throws DataException {
        writeToFile (obj, filename, null);
    }
    
    /**
     * Serializes an object into an XML file, Throws a DataException upon error, see writeToString (Object obj, String[] transient_fields)
     */
    public static void writeToFile (Object obj, String filename, String[] transient_fields) throws DataException {
        String xml = writeToString (obj, transient_fields);
        IOTools.createFileFromString (filename, xml);
    }
    
    /**
     * Creates an object based on its serialized XML representation on a file on disk. <br> <br>
     * Calls readFromFile (String filename, boolean strict) with non strict mode
     */
    public static Object readFromFile (String filename) throws DataException {
        return readFromFile (filename, false);
    }
    
    /**
     * Creates an object based on its serialized XML representation on a file on disk. Throws a DataException upon error. If strict mode is 
     * set to true, no unknown fields are allowed during de-serialization. <br><br>
     * Note: the contents of the file are indistinguishable from writeToString contents.
     */
    public static Object readFromFile (String filename, boolean strict) throws DataException {
        if (!IOTools.existPath (filename))
            throw new DataException.InvalidFileException (filename);
        String xml = IOTools.getStringFromFile (filename);
        Object ret = readFromString (xml, strict);
        if (ret == null)
            throw new DataException.FileFormatException (filename);
        return ret;
    }
    
    /**
     * Writes the XML representation of a object to an output stream <br><br>
     * Calls writeToStream (Object obj, OutputStream out, String[] transient_fields) with no transient fields requested
     */
    public static void writeToStream (Object obj, OutputStream out) throws DataException {
        writeToStream (obj, out, null);
    }
    
    /**
     * Writes the XML representation of a object to an output stream. Throws a DataException upon error, ignores any fields 
     * defined as transient (format CLASSNAME.FIELD)
     */
    public static void writeToStream (Object obj, OutputStream out, String[] transient_fields) throws DataException {
        String str = writeToString (obj, transient_fields);
        try {
            out.write (DataTools.convertStringToByteArray (str));
        } catch (Exception ex) {
            throw new DataException.StreamWriteException (ex);
        }
    }
    
    /**
     * Recovers the object represention (in memory) from the XML contents of a stream <br><br> 
     * Calls readFromStream (InputStream in, boolean strict) with non strict mode
     */
    public static Object readFromStream (InputStream in) throws DataException {
        return readFromStream (in, false);
    }
    
    /**
     * Recovers the object represention (in memory) from the XML contents of a stream. Throws a DataException upon error, and if strict mode is 
     * enabled, does not allow any unknown fields in the incoming object definition
     */
    public static Object readFromStream (InputStream in, boolean strict) throws DataException {
        try {
            String str = IOTools.toString (in);
            return readFromString (str, strict);
        } catch (Exception ex) {
            throw new DataException.StreamReadException (ex);
        }
    }
    
    /**
     * Makes a deep copy of an object, by serilizing and de-serializing it. <br> <br> 
     * Calls copyObject (Object obj, String[] transient_fields) with no transient fields
     */
    public static Object copyObject (Object obj) throws BaseException {
        return copyObject (obj, null);
    }
    
    /**
     * Makes a deep copy of an object, by serilizing and de-serializing it. Returns a new object, that contains exactly the same contents as 
     * the original object in a new memory sbuffer. Upon error throws a BaseException. transient_fields is an array with transient field names 
     * which will not be serilized as part of the copy.
     */
    public static Object copyObject (Object obj, String[] transient_fields) throws BaseException {
        String xml = writeToString (obj, transient_fields);
        Object ret = readFromString (xml);
        return ret;
    }
    
    /**
     * Checks if two objects are identified as the same by comparing their XML 
     * representation obtained by serializing both objects. <br> <br>
     * Note: This operation is implemeted by serializing the objects to XML and then comparing their strings. Therefore, the use 
     * of this operation over large objects can lead to a performance penalty.
     */
    public static boolean isEqual (Object obj1, Object obj2) {
        return isEqual (obj1, obj2, null);
    }
    
    /**
     * Checks if two objects are identified to each-other through serialization. This 
     * is implemented comparing the strings obtained by serializing both objects. Transient fields are ignored in the serialization, and 
     * do not count in the equality function.
     */
    public static boolean isEqual (Object obj1, Object obj2, String[] transient_fields) {
        try {
            String xml1 = writeToString (obj1, transient_fields).trim();
            String xml2 = writeToString (obj2, transient_fields).trim();
            return xml1.equals (xml2);
        } catch (Exception ex) {
            return false;
        }
    }
}
