/*
 * Joins Writable and Readable and adds no members of its own.
 */
package org.renveno.ctrl;

public interface ReadWritable extends Writable, Readable {
}
