/*
 * Abstraction for any output that accepts a double level, possibly throwing BaseException.
 */
package org.renveno.ctrl;

import org.renveno.BaseException;

public interface Writable {
	public void setValue(double level) throws BaseException;
}
