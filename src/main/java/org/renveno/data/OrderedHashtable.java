package org.renveno.data;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Utility subclass of Hashtable which using the same access operations as Hashtables but returns key and values in increasingly-ordered fashion according to their key ordering. <br><br>
 * Other than this, all operations are identical to those of the Hashtable class.
 */
public class OrderedHashtable<K,V> extends Hashtable {
    
    /**
     * Constructs a new, empty hashtable with a default capacity and load factor, which is 0.75.
     */
    public OrderedHashtable () {
        super();
    }
    
    /**
     * Constructs a new, empty hashtable with the specified initial capacity and default load factor, which is 0.75.
     * @param	initialCapacity		the initial capacity of the hashtable.
     */
    public OrderedHashtable (int initialCapacity) {
        super (initialCapacity);
    }
    
    /**
     * Constructs a new, empty hashtable with the specified initial capacity and the specified load factor.
     * @param 	initialCapacity 	the initial capacity of the hashtable.
     * @param 	loadFactor 			the load factor of the hashtable.
     */
    public OrderedHashtable (int initialCapacity, float loadFactor) {
        super (initialCapacity, loadFactor);
    }
    
    /** 
     * Constructor from a hash table
     */
    public OrderedHashtable (Hashtable ht) {
        for (Object key: ht.keySet().toArray())
            put ((K)key, (V)ht.get (key));
    }
    
    /**
     * Returns an enumeration of the keys in this hashtable in sorted order. Use the Enumeration methods on the returned object to fetch the keys 
     * sequentially. If there are no keys, it returns an empty Enumeration object.
     */
    @Override
    public synchronized Enumeration<K> keys() {
        Vector vector = new Vector (keySet());
        Collections.sort (vector);
        return ((Vector<K>)vector).elements();
    }
    
    /**
     * Returns an enumeration of the values in this hashtable according to the keys order. Use the Enumeration methods on the returned object to fetch 
     * the elements sequentially. Returns null if the ordered key list cannot be retrieved.
     */
    @Override
    public synchronized Enumeration<V> elements() {
        Object[] keys = DataTools.getHashtableKeysOrdered (this);
        if (keys == null)
            return null;
        Vector<V> elements = new Vector<V> (keys.length);
        for (int i = 0; i < keys.length; i++)
            elements.addElement ((V)get (keys[i]));
        return elements.elements();
    }
}
