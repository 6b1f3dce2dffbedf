/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.definitions;

/** Access of a call: 1 read, 2 write, 3 both. */
public class TAccess {
    private final int access;

    public TAccess(int access) {
        this.access = access;
    }

    public boolean isRead() { return (access & 1) != 0; }
    public boolean isWrite() { return (access & 2) != 0; }
}
