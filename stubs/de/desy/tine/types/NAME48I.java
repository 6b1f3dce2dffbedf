/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.types;

/** A name with an integer value. */
public class NAME48I {
    public String name = "";
    public int ival;
}
