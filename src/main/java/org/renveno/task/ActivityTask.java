package org.renveno.task;

import org.renveno.BaseException;

/**
 * Activity interface
 */
public interface ActivityTask {

    /**
     * ActivityTask
     *
     * @return implementation specific result
     * @throws org.renveno.BaseException
     */
    Object run() throws BaseException;
}
