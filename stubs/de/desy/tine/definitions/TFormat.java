/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.definitions;

/** The data formats and their codes. */
public class TFormat {
    public static final String[] availableFormats = {"DOUBLE", "INT16", "BYTE", "INT32", "TEXT", "FLOAT", "INT64", "BOOL", "NAME48I", "IMAGE"};
    private static final short[] codes = {0, 1, 2, 3, 4, 5, 6, 33, 48, 55};

    /** @return the code of a format name, or -1 */
    public static short getFormatCode(String name) {
        for (int i = 0; i < availableFormats.length; i++) {
            if (availableFormats[i].equalsIgnoreCase(name)) return codes[i];
        }
        return -1;
    }
}
