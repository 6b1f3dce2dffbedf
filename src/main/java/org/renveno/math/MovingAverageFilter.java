/*
 * Averages the values held in the DoubleArray buffer it extends, optionally weighted and
 * optionally dropping the minimum and maximum once the buffer is full.
 */
package org.renveno.math;

public class MovingAverageFilter extends DoubleArray {
    public MovingAverageFilter (Double[] weights) {
        this(weights,false);
    }
    public MovingAverageFilter (Double[] weights, boolean remove_extrema) {
        super(weights.length);
        mRemoveExtrema = remove_extrema;
        this.weights = new Double[weights.length];
        for (int i=0;i<weights.length;i++) {
            this.weights[i]=weights[i];
        }
    }
 
    Double[] weights = null;
    boolean mRemoveExtrema = false;

    public MovingAverageFilter(int history_size) {
        this (history_size,false);
    }
    
    public MovingAverageFilter(int history_size, boolean weighted) {
        this (history_size,weighted,false);        
    }

    /**
     * Size is clamped to at least 1. Weights fall linearly from history_size at index 0 to 1 at
     * the last index, so size 4 gives 4, 3, 2, 1.
     */
    public MovingAverageFilter(int history_size, boolean weighted,boolean remove_extrema) {
        super(history_size = Math.max(history_size,1));        
        mRemoveExtrema = remove_extrema;
        if (weighted) {
            weights = new Double[history_size];
            for (int i=0;i<history_size;i++) {
                weights[i]=(double) (history_size-i);
            }
        }
    }


    public Double read() {
        Integer[] invalid_indexes = null;
        // With fewer than half the slots valid (integer half, so size 5 needs 2), NaN is returned
        // only when slot 0 is invalid; otherwise the plain average below is used.
        if (getValidCount()<getSize()/2) { //do something more robust
            if (isValid(0)==false) {
                return Double.NaN;
            }
        } else if (mRemoveExtrema && getValidCount()==getSize()) {
            invalid_indexes = new Integer[] {getMinIndex(),getMaxIndex()};            
        }
        return getAverage(invalid_indexes,weights);
    }
}
