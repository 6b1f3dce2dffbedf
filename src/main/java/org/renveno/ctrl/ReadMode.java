/*
 * Three read modes that callers pass to Readable.getValue.
 */
package org.renveno.ctrl;

public enum ReadMode {

    CACHE_NO_FETCH, CACHED, DEVICE
}
