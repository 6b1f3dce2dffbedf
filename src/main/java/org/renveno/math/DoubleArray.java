/*
 * Wraps a Double array in which null or NaN marks a missing value, and every query skips such
 * slots. Counting, min/max search and averaging read the array in index order. Push and pop shift
 * the elements in place, so the array keeps its length like a fixed window. Indexes at or beyond
 * the size make the getters and the setter return false, null or nothing rather than throw.
 */
package org.renveno.math;

/**
 * Use this class for data with invalid values.
 * Invalid points are represented as Double.NaN
 */
public class DoubleArray
{
    private Double[] mArray = null;

    public DoubleArray(int size)
    {
        mArray = new Double[size];
        clear();
    }

    /**
     * Keeps the given array itself, so later writes through this object or through the caller's
     * reference are seen by both. A null array makes later calls throw NullPointerException.
     */
    public DoubleArray(Double[] array)
    {
        mArray = array;
    }

    public void clear()
    {
        for (int i=0; i<mArray.length; i++)
        {
            mArray[i] = Double.NaN;
        }
    }

    public Double[] getArray()
    {
        return mArray;
    }

    public int getSize()
    {
        return mArray.length;
    }

    /**
     * Checks if the value at this index is valid (is not null or Double.NaN)
     */
    public boolean isValid(int index)
    {
        // Only indexes at or above the size are caught here; a negative index reaches the array
        // and throws ArrayIndexOutOfBoundsException.
        if (index >= getSize())
        {
            return false;
        }
        Double val = getElement(index);
        return (val != null) && (!Double.isNaN(val)) ;
    }

    public Double getElement(int index)
    {
        if (index >= getSize())
        {
            return null;
        }
        return mArray[index];
    }

    public void setElement(int index, Double value)
    {
        if (index >= getSize())
        {
            return;
        }
        mArray[index] = value;
    }

    public int getValidCount()
    {
        int count = 0;
        for (int i=0; i<getSize(); i++)
        {
            if (isValid(i))
            {
                count++;
            }
        }
        return count;
    }

    public Integer getMaxIndex()
    {
        Double max = null;
        Integer max_index = null;
        for (int i=0; i<mArray.length; i++)
        {
            Double value = mArray[i];
            if ((value != null) && (!Double.isNaN(value)) )
            {
                // The strict comparison keeps the first index among equal maxima, and with no
                // valid element the method returns null.
                if ( (max == null) || (value > max) )
                {
                    max = value;
                    max_index = i;
                }
            }
        }
        return max_index;
    }

    public Integer getMinIndex()
    {
        Double min = null;
        Integer min_index = null;
        for (int i=0; i<mArray.length; i++)
        {
            Double value = mArray[i];
            if ((value != null) && (!Double.isNaN(value)) )
            {
                if ( (min == null) || (value < min) )
                {
                    min = value;
                    min_index = i;
                }
            }
        }
        return min_index;
    }

    /**
     * @param invalid_indexes Indexes to skip (can be null)
     * @param weights Weights per element (can be null); missing or invalid weights count as 1
     * @return The weighted average of the valid elements, or Double.NaN if there are none
     */
    public Double getAverage(Integer[] invalid_indexes, Double[] weights)
    {
        double sum_value = 0;
        double sum_weight = 0;
        for (int i=0; i<mArray.length; i++)
        {
            // Example: values [2, NaN, 4] with weights [3, null] and no skipped indexes. Index 0
            // adds 2*3, index 1 is skipped, and index 2 has no weight entry so it uses 1, giving
            // (6+4)/(3+1) = 2.5.
            boolean valid = true;
            if (invalid_indexes != null)
            {
                for (Integer index : invalid_indexes)
                {
                    if ( (index != null) && (index == i) )
                    {
                        valid = false;
                    }
                }
            }
            Double value = mArray[i];
            if ( (value == null) || (Double.isNaN(value)))
            {
                valid = false;
            }
            if (valid)
            {
                double weight = 1;
                if (weights != null)
                {
                    if ( (i < weights.length) && (weights[i] != null) && (!Double.isNaN(weights[i])))
                    {
                        weight = weights[i];
                    }
                }
                sum_value += value * weight;
                sum_weight += weight;
            }
        }
        // Also reached when the weights of the valid elements add up to zero, not only when no
        // element is valid.
        if (sum_weight == 0)
        {
            return Double.NaN;
        }
        Double value = (Double) (sum_value / sum_weight);
        return value;
    }

    public Double getAverage()
    {
        return getAverage(null, null);
    }

    public Double getAverage(Integer[] invalid_indexes)
    {
        return getAverage(invalid_indexes, null);
    }

    public Double getAverage(Double[] weights)
    {
        return getAverage(null, weights);
    }

    /**
     * Push the value, remove "the last" value
     */
    public void push(Double value)
    {
        if (value == null)
        {
            value = Double.NaN;
        }
        // Shifts every element one slot toward the end and drops the last, so [a, b, c] after
        // push(d) is [d, a, b]. On an empty array the copy length is -1 and arraycopy throws.
        System.arraycopy(mArray, 0, mArray, 1, mArray.length-1);
        mArray[0] = value;
    }

    /**
     * Pop first value, move all values 
     */
    public Double pop()
    {
        Double ret = mArray[0];
        // The vacated last slot is refilled with NaN, so the length stays fixed and the slot
        // counts as invalid.
        System.arraycopy(mArray, 1, mArray, 0, mArray.length-1);
        mArray[mArray.length-1] = Double.NaN;
        return ret;
    }

    public DoubleArray copy()
    {
        Double[] arr = new Double[mArray.length];
        // Only the array is new, so after this the two objects change independently.
        System.arraycopy(mArray, 0, arr, 0, mArray.length);
        return new DoubleArray(arr);
    }
}
