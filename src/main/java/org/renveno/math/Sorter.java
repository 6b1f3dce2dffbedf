/*
 * Sorts arrays in ascending order with bubble sort on a copy, leaving the caller's array
 * unchanged, and reports sort order as index permutations. The getSortIndexes variants swap a
 * parallel index array alongside the values, and the upper and lower helpers read the end or the
 * start of that permutation to get the positions of the largest or smallest elements, padding with
 * -1 when more are asked for than exist.
 */
package org.renveno.math;

public class Sorter {
    
    /**
     * Each pass swaps neighbours that are out of order, and the loop ends after a pass with no
     * swap; an empty or one-element array runs no comparison and comes back as a copy.
     */
    public static int[] sort(int[] buf) {

        boolean swapped = true;
        int length = buf.length;
        int[] y = new int[length];
        System.arraycopy(buf, 0, y, 0, length);
        int aux;

        do {
            swapped = false;
            for (int i = 0; i < length - 1; i++) {
                if (y[i] > y[i + 1]) {
                    aux = y[i + 1];
                    y[i + 1] = y[i];
                    y[i] = aux;
                    swapped = true;
                }
            }
        } while (swapped);
        return y;
    }

    public static double[] sort(double[] buf) {

        boolean swapped = true;
        int length = buf.length;
        double[] y = new double[length];
        System.arraycopy(buf, 0, y, 0, length);
        double aux;

        do {
            swapped = false;
            for (int i = 0; i < length - 1; i++) {
                if (y[i] > y[i + 1]) {
                    aux = y[i + 1];
                    y[i + 1] = y[i];
                    y[i] = aux;
                    swapped = true;
                }
            }
        } while (swapped);
        return y;
    }

    /**
     * Returns x where x[k] is the original position of the k-th smallest value; [5, 1, 3] gives
     * [1, 2, 0]. Equal values are never swapped, so they keep their original order.
     */
    public static int[] getSortIndexes(int[] buf) {
        boolean swapped = true;
        int length = buf.length;
        int[] y = new int[length];
        int[] x = new int[length];
        System.arraycopy(buf, 0, y, 0, length);
        for (int i = 0; i < length; i++) {
            x[i] = i;
        }
        int aux;
        do {
            swapped = false;
            for (int i = 0; i < length - 1; i++) {
                if (y[i] > y[i + 1]) {
                    aux = y[i + 1];
                    y[i + 1] = y[i];
                    y[i] = aux;
                    aux = x[i + 1];
                    x[i + 1] = x[i];
                    x[i] = aux;
                    swapped = true;
                }
            }
        } while (swapped);
        return x;
    }

    public static int[] getSortIndexes(double[] buf) {
        boolean swapped = true;
        
        int length = buf.length;
        double[] y = new double[length];
        int[] x = new int[length];
        
        int aux_x; double aux_y;
        System.arraycopy(buf, 0, y, 0, length);
        for (int i = 0; i < length; i++) {
            x[i] = i;
        }
        do {
            swapped = false;
            for (int i = 0; i < length - 1; i++) {
                if (y[i] > y[i + 1]) {
                    aux_y = y[i + 1];
                    y[i + 1] = y[i];
                    y[i] = aux_y;
                    aux_x = x[i + 1];
                    x[i + 1] = x[i];
                    x[i] = aux_x;
                    swapped = true;
                }
            }
        } while (swapped);
        return x;
    }
    
    
    /**
     * Walks the permutation from its end, so ret[0] is the position of the largest value; for [5,
     * 1, 3] and elements 2 this gives [0, 2], and elements 4 gives [0, 2, 1, -1].
     */
    public static int[] getUpperSortIndexes(int[] buf, int elements){
        int[] ret = new int[elements];
        int[] indexes = getSortIndexes(buf);
        for (int i=0;i<elements;i++) {
            int index = buf.length-i-1;//buf.length-1=biggest element.
            if (index >=0) {
                ret[i] = indexes[index];
            } else {
                ret[i] = -1;
            }
        }
        return ret;
    }
    
    public static int[] getUpperSortIndexes(double[] buf, int elements){
        int[] ret = new int[elements];
        int[] indexes = getSortIndexes(buf);
        for (int i=0;i<elements;i++) {
            int index = buf.length-i-1;//buf.length-1=biggest element.
            if (index >=0) {
                ret[i] = indexes[index];
            } else {
                ret[i] = -1;
            }
        }
        return ret;
    }
    
    /**
     * Takes the permutation from its start, so ret[0] is the position of the smallest value; slots
     * past buf.length get -1, and a negative elements count fails when ret is allocated.
     */
    public static int[] getLowerSortIndexes(int[] buf, int elements){
        int[] ret = new int[elements];
        int[] indexes = getSortIndexes(buf);
        for (int i=0;i<elements;i++) {
            if (i < buf.length) {
                ret[i] = indexes[i];
            } else {
                ret[i] = -1;
            }
        }
        return ret;
    }

    public static int[] getLowerSortIndexes(double[] buf, int elements){
        int[] ret = new int[elements];
        int[] indexes = getSortIndexes(buf);
        for (int i=0;i<elements;i++) {
            if (i < buf.length) {
                ret[i] = indexes[i];
            } else {
                ret[i] = -1;
            }
        }
        return ret;
    }
    
    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so uppercase sorts before
     * lowercase: ["b", "B", "a"] gives [1, 2, 0].
     */
    public static int[] getSortIndexes(String[] buf) {        
        boolean swapped = true;
        int length = buf.length;
        String[] y = new String[length];
        int[] x = new int[length];
        System.arraycopy(buf, 0, y, 0, length);
        for (int i = 0; i < length; i++) {
            x[i] = i;
        }
        int aux_x; String aux_y;
        do {
            swapped = false;
            for (int i = 0; i < length - 1; i++) {
                if (y[i].compareTo(y[i + 1]) > 0) {
                    aux_y = y[i + 1];
                    y[i + 1] = y[i];
                    y[i] = aux_y;
                    aux_x = x[i + 1];
                    x[i + 1] = x[i];
                    x[i] = aux_x;
                    swapped = true;
                }
            }
        } while (swapped);
        return x;
    }      
}
