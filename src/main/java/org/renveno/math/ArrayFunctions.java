package org.renveno.math;

import java.util.ArrayList;

import org.renveno.data.DataTools;

/**
 * Description: This class holds the operations related to the arrays (main data structure).
 * 
 */
public class ArrayFunctions {

	/**
	 * FILTER OPERATION
	 * _________________________________________________________________________________________
	 * 
	 *  
	**/
	
	/**
	 *  the filter operation is where the data points are multiplied by a set of weight before having an average calculated from them, The weighting values are often 1s or arise from a binomial distribution or normal (Gaussian) distribution.
	 */
	public static void filterCentralMovingAverage(double[] data, double[] weights, double[] ret) {
		int n_points=weights.length;
		// ret must hold data.length values and must not be data itself. Later windows read samples
		// that earlier steps would already have overwritten.
		for(int i=0;i<data.length;i++){
			double denominator=0;
			double sum=0;
			for(int j=0;j<weights.length;j++){
				// This centres the window on i. With 5 weights the offsets run from -2 to 2, so
				// weights[2] sits on data[i]. With an even count the window leans one step left: 4
				// weights give offsets -2 to 1.
				int index=i+j-n_points/2;
				// Samples outside data are skipped rather than treated as zero. Their weights stay
				// out of the denominator, so an edge output averages fewer points instead of being
				// pulled toward zero.
				if((index>=0)&&(index<data.length)){
					sum=sum+weights[j]*data[index];
					denominator = denominator+weights[j];
				}
			}
			// When no weight lands inside data, the weighted sum is kept without division.
			if(denominator>0)sum=sum/denominator;
			ret[i]=sum;
		}
	}
	public static double[] filterCentralMovingAverage(double[] data, double[] weights) {
		double[] ret= new double[data.length];
		filterCentralMovingAverage(data, weights, ret);
		return ret;
	}
	public static double[] filterSimpleCentralMovingAverage(double[] data, int n_points) {
		// n_points is the half-width plus one. For example, n_points=3 gives 5 unit weights
		// covering i-2 to i+2. n_points must be at least 1, or the array size is negative and the
		// allocation throws.
		double[] weights = new double[2*n_points-1];
		for(int i=0;i<weights.length;i++)weights[i]=1;
		return filterCentralMovingAverage(data, weights);
	}
	public static double[] filterWeightedCentralMovingAverage(double[] data, int n_points) {
		double[] weights = new double[2*n_points-1];
		// These are triangular weights, rising and then mirrored. For example, n_points=3 gives
		// {1,2,3,2,1}.
		for(int i=0;i<n_points;i++)weights[i]=i+1;
		// Each right-hand weight copies its mirror position on the left.
		for(int i=n_points;i<weights.length; i++)weights[i]=weights[weights.length-1-i];
		return filterCentralMovingAverage(data, weights);
	}
	public static void filterCentralMovingAverage(int[] data, int[] weights, int[] ret) {
		int n_points=weights.length;
		for(int i=0;i<data.length;i++){
			int denominator=0;
			int sum=0;
			for(int j=0;j<weights.length;j++){
				int index=i+j-n_points/2;
				if((index>=0)&&(index<data.length)){
					// Products and sums are int and wrap silently past the int range.
					sum=sum+weights[j]*data[index];
					denominator =denominator +(int) (weights[j]);
				}
			}
			// Integer division truncates toward zero: 7/2 gives 3 and -7/2 gives -3.
			if(denominator>0)sum=sum/denominator;
			ret[i]=sum;
		}
	}
	public static int[] filterCentralMovingAverage(int[] data, int[] weights) {
		int[] ret= new int[data.length];
		filterCentralMovingAverage(data, weights, ret);
		return ret;
	}
	public static int[] filterSimpleCentralMovingAverage(int[] data, int n_points) {
		int[] weights = new int[2*n_points-1];
		for(int i=0;i<weights.length;i++)weights[i]=1;
		return filterCentralMovingAverage(data, weights);
	}
	public static int[] filterWeightedCentralMovingAverage(int[] data, int n_points) {
		int[] weights = new int[2*n_points-1];
		for(int i=0;i<n_points;i++)weights[i]=i+1;
		for(int i=n_points;i<weights.length; i++)weights[i]=weights[weights.length-1-i];
		return filterCentralMovingAverage(data, weights);
	}
	
	
	/**
	 * MIN/MAX
	 * _________________________________________________________________________________________
	 * 
	 *  
	**/
	public static double getMin(double[] data) {
		// An empty array returns positive infinity. NaN entries never win, since every comparison
		// with NaN is false.
		double min = Double.POSITIVE_INFINITY;
		for(double d : data){
			if(d<min)min=d;
		}
		return min;
	}
	public static double getMax(double[] data) {
		double max = Double.NEGATIVE_INFINITY;
		for(double d : data){
			if(d>max)max=d;
		}
		return max;
	}
	public static double getMax(double[][] data){
		double max = Double.NEGATIVE_INFINITY;
		// The scan runs over data[0].length columns, so data needs at least one row.
		for(int i=0;i<data[0].length;i++){
			if(getMax(DataTools.getColumn(data, (int)i))>max)max=data[getMaxIndex(DataTools.getColumn(data, (int)i))][(int)i];
		}
		return max;
	}
	public static double getAverage(double[] data){
		double average=0;
		if(data.length==0)return Double.NaN;
		for(double d : data){
			average+=d;
		}
		return (double) (average/data.length);
	}
	public static double getAverage(double[][] data){
		double[] dataarray=convertMatrixToArray(data);
		double average=0;
		if(data.length==0)return Double.NaN;
		for(double d : dataarray){
			average+=d;
		}
		return (double) (average/dataarray.length);
	}
	public static int getMinIndex(double[] data) {
		double min = Double.POSITIVE_INFINITY;
		// The result is 0 for an empty array, or when no element is below the start value. The
		// strict < keeps the first of equal minima.
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]<min){
				min = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int getMinIndex(Double[] data) {
		double min = Double.POSITIVE_INFINITY;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]<min){
				min = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int getMaxIndex(Double[] data) {
		double max = Double.NEGATIVE_INFINITY;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]>max){
				max = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int getMaxIndex(double[] data) {
		double max = Double.NEGATIVE_INFINITY;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]>max){
				max = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int[] getMaxIndex(double[][] data){// in [0] = Y value, [1]= X value
		// The strict > keeps the earliest column on ties. data needs at least one row, and each
		// row must be as long as data[0].
		double max = Double.NEGATIVE_INFINITY;
		int[] ret = new int[2];
		for(int i=0;i<data[0].length;i++){
			if(getMax(DataTools.getColumn(data, (int)i))>max){
				max = data[getMaxIndex(DataTools.getColumn(data, (int)i))][(int)i];
				ret[1]= (int)i;
				ret[0]= getMaxIndex(DataTools.getColumn(data, (int)i));
			}
		}
		return ret;
	}
	public static int countEqual(double[] data, double value) {
		int count = 0;
		// Equality is exact, so NaN is never counted.
		for(double x  : data)
			if(x == value)
				count++;
		return count;
	}
	public static int countGreater(double[] data, double value) {
		int count = 0;
		for(double x  : data)
			if(x > value)
				count++;
		return count;
	}
	public static int countGreaterOrEqual(double[] data, double value) {
		int count = 0;
		for(double x  : data)
			if(x >= value)
				count++;
		return count;
	}
	public static int countLess(double[] data, double value) {
		int count = 0;
		for(double x  : data)
			if(x < value)
				count++;
		return count;
	}
	public static int countLessOrEqual(double[] data, double value) {
		int count = 0;
		for(double x  : data)
			if(x <= value)
				count++;
		return count;
	}
	public static double integrate(double[] data) {
		double ret = 0;
		for(double d : data)
			ret += d;
		return ret;
	}
	public static double[] setMinMax(double[] data, double min, double max) {
		if(data==null)return null;
		double[] ret = new double[data.length];
		for(int i=0; i<data.length; i++){
			// The upper bound is applied before the lower one, so if min is above max every
			// element ends at min. For example, min 5, max 3 and value 4 give 3, then 5.
			ret[i] = Math.min(max, data[i]);
			ret[i] = Math.max(min, ret[i]);
		}
		return ret;
	}
	public static double[] setMax(double[] data, double max) {
		if(data==null)return null;
		double[] ret = new double[data.length];
		for(int i=0; i<data.length; i++){
			ret[i] = Math.min(max, data[i]);
		}
		return ret;
	}
	public static double[] setMin(double[] data, double min) {
		if(data==null)return null;
		double[] ret = new double[data.length];
		for(int i=0; i<data.length; i++){
			ret[i] = Math.max(min, data[i]);
		}
		return ret;
	}
	public static double[] getMinMax(double ret[]) {
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for(double d : ret){
			if(d>max)max=d;
			if(d<min)min=d;
		}
		// The input array is not modified; the parameter name is reused for the new {min, max}
		// pair. Empty input gives {+infinity, -infinity}.
		ret = new double[]{min, max};
		return ret;
	}
	public static int getMin(int[] data) {
		int min = Integer.MAX_VALUE;
		for(int d : data){
			if(d<min)min=d;
		}
		return min;
	}
	public static int getMax(int[] data) {
		int max = Integer.MIN_VALUE;
		for(int d : data){
			if(d>max)max=d;
		}
		return max;
	}
	public static int getAverage(int[] data){
		// The long accumulator lets sums beyond the int range be averaged. The division then
		// truncates toward zero, so {1,2} gives 1.
		long average=0;
		// Empty input returns 0 here, not NaN as in the double version.
		if(data.length==0)return 0;
		for(int d : data){
			average+=d;
		}
		return (int) (average/data.length);
	}
	public static int getMinIndex(int[] data) {
		int min = Integer.MAX_VALUE;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]<min){
				min = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int getMaxIndex(int[] data) {
		int max = Integer.MIN_VALUE;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]>max){
				max = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int countEqual(int[] data, int value) {
		int count = 0;
		for(int x  : data)
			if(x == value)
				count++;
		return count;
	}
	public static int countGreater(int[] data, int value) {
		int count = 0;
		for(int x  : data)
			if(x > value)
				count++;
		return count;
	}
	public static int countGreaterOrEqual(int[] data, int value) {
		int count = 0;
		for(int x  : data)
			if(x >= value)
				count++;
		return count;
	}
	public static int countLess(int[] data, int value) {
		int count = 0;
		for(int x  : data)
			if(x < value)
				count++;
		return count;
	}
	public static int countLessOrEqual(int[] data, int value) {
		int count = 0;
		for(int x  : data)
			if(x <= value)
				count++;
		return count;
	}
	public static int integrate(int[] data) {
		int ret = 0;
		// Each += narrows the total back to int, so totals past the int range wrap.
		for(double d : data)
			ret += d;
		return ret;
	}
	public static int[] setMinMax(int[] data, int min, int max) {
		if(data==null)return null;
		int[] ret = new int[data.length];
		for(int i=0; i<data.length; i++){
			ret[i] = Math.min(max, data[i]);
			ret[i] = Math.max(min, ret[i]);
		}
		return ret;
	}
	public static int[] setMax(int[] data, int max) {
		if(data==null)return null;
		int[] ret = new int[data.length];
		for(int i=0; i<data.length; i++){
			ret[i] = Math.min(max, data[i]);
		}
		return ret;
	}
	public static int[] setMin(int[] data, int min) {
		if(data==null)return null;
		int[] ret = new int[data.length];
		for(int i=0; i<data.length; i++){
			ret[i] = Math.max(min, data[i]);
		}
		return ret;
	}
	public static int[] getMinMax(int ret[]) {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for(int d : ret){
			if(d>max)max=d;
			if(d<min)min=d;
		}
		// Empty input gives {Integer.MAX_VALUE, Integer.MIN_VALUE}.
		ret = new int[]{min, max};
		return ret;
	}
	public static byte getMin(byte[] data) {
		// Empty input returns Byte.MAX_VALUE.
		byte min = Byte.MAX_VALUE;
		for(byte d : data){
			if(d<min)min=d;
		}
		return min;
	}
	public static byte getMax(byte[] data) {
		byte max = Byte.MIN_VALUE;
		for(byte d : data){
			if(d>max)max=d;
		}
		return max;
	}
	public static int getMinIndex(byte[] data) {
		byte min = Byte.MAX_VALUE;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]<min){
				min = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int getMaxIndex(byte[] data) {
		byte max = Byte.MIN_VALUE;
		int ret=0;
		for(int i=0;i<data.length;i++){
			if(data[i]>max){
				max = data[i];
				ret = i;
			}
		}
		return ret;
	}
	public static int integrate(byte[] data) {
		// Bytes are summed as unsigned pixel values; into an int the total cannot overflow below
		// roughly 8 million elements.
		int ret = 0;
		for(byte d : data)
			ret += d & 0xFF;
		return ret;
	}
	public static byte[] getMinMax(byte ret[]) {
		byte min = Byte.MAX_VALUE;
		byte max = Byte.MIN_VALUE;
		for(byte d : ret){
			if(d>max)max=d;
			if(d<min)min=d;
		}
		ret = new byte[]{min, max};
		return ret;
	}
	
	/**
	 * Basics operation
	 * _________________________________________________________________________________________
	 * 
	 *  
	**/
	
	public static double[] rect(double[] data, int x1, int x2) {
		if(data==null)return null;
		// Out-of-range or reversed bounds return an unmodified copy of data.
		if( (x1<0) || (x2<0) || (x1>=data.length) || (x2>=data.length) || (x1>=x2))return (double[]) data.clone();
		double[] ret = new double[data.length];
		for(int i=0;i<x1;i++)ret[i]=0;
		// Only [x1, x2) is kept and the rest is zeroed. For example, length 5, x1=1 and x2=3 give
		// {0, d1, d2, 0, 0}. On this path x2 is below the length, so the last element is always
		// zeroed.
		for(int i=x1;i<x2;i++) ret[i]=data[i];
		for(int i=x2;i<data.length;i++)ret[i]=0;
		return ret;
	}
	public static int[] rect(int[] data, int x1, int x2) {
		if(data==null)return null;
		if( (x1<0) || (x2<0) || (x1>=data.length) || (x2>=data.length) || (x1>=x2))return (int[]) data.clone();
		int[] ret = new int[data.length];
		for(int i=0;i<x1;i++)ret[i]=0;
		for(int i=x1;i<x2;i++) ret[i]=data[i];
		for(int i=x2;i<data.length;i++)ret[i]=0;
		return ret;
	}
	public static void scale(double[] data, double scale, double[] ret) {// writes into the given array instead of creating a new one
		for(int i=0; i<data.length; i++)ret[i]=data[i]*scale;
	}
	/**
	 * if no data will return null
	 * @param data
	 * @param scale
	 * @return
	 */
	public static double[] scale(double[] data, double scale) {
		if(data==null)return null;
		double[] ret = new double[data.length];
		scale(data, scale, ret);
		return ret;
	}
	public static void scale(int[] data, double scale, int[] ret) {// writes into the given array instead of creating a new one
		// The cast truncates toward zero: 3*0.5 = 1.5 gives 1, and -3*0.5 gives -1.
		for(int i=0; i<data.length; i++)ret[i]=(int) (data[i]*scale);
	}
	/**
	 * if no data will return null
	 * @param data
	 * @param scale
	 * @return
	 */
	public static int[] scale(int[] data, double scale) {
		if(data==null)return null;
		int[] ret = new int[data.length];
		scale(data, scale, ret);
		return ret;
	}
	public static void offset(double[] data, double offset, double[] ret) {
		for(int i=0; i<data.length; i++)ret[i]=data[i]+offset;
	}
	public static double[] offset(double[] data, double offset) {
		if(data==null)return null;
		double[] ret = new double[data.length];
		offset(data, offset, ret);
		return ret;
	}
	public static void offset(int[] data, int offset, int[] ret) {
		for(int i=0; i<data.length; i++)ret[i]=data[i]+offset;
	}
	public static int[] offset(int[] data, int offset) {
		if(data==null)return null;
		int[] ret = new int[data.length];
		offset(data, offset, ret);
		return ret;
	}
	
	/**
	 *  to remove the offset of a wave three different methods are used: one based on the minima value, one on an average and one how is responding on a linear basis
	 * @param data
	 * @return
	 */
	public static double[] removeSimpleOffset(double[] data) {
		if( (data==null) || (data.length==0) )return null;
		// Shifting by the minimum makes the smallest value 0 and every value non-negative.
		double min=getMin(data);
		return offset(data, -min);
	}
	public static int[] removeSimpleOffset(int[] data) {
		if( (data==null) || (data.length==0) )return null;
		int min=getMin(data);
		return offset(data, -min);
	}
	public static double[] removeAverageOffset(double[] data) {
		if( (data==null) || (data.length==0) )return null;
		double average=getAverage(data);
		return offset(data, -average);
	}
	public static int[] removeAverageOffset(int[] data) {
		if( (data==null) || (data.length==0) )return null;
		// The average is truncated, so the shifted data may have a mean off zero by less than one.
		int average=getAverage(data);
		return offset(data, (int) -average);
	}
	public static double[] removeLinearOffset(double[] data) {
		if( (data==null) || (data.length==0) )return null;
		double [] ret = new double[data.length];
		double v1 = data[0];
		double v2 = data[data.length-1];
		// This adds a constant step per index. For example, length 5, first value 0 and last value
		// 10 give aux = -2, so element i is lowered by 2*i and the last element ends at 2.
		double aux = ((v1-v2))/data.length;
		for(int i=0; i<data.length; i++) {	
			ret[i] = data[i]+(aux*i);
		}
		return ret;
	}
	public static int[] removeLinearOffset(int[] data) {
		if( (data==null) || (data.length==0) )return null;
		int [] ret = new int[data.length];
		double v1 = data[0];
		double v2 = data[data.length-1];
		double aux = ((v1-v2))/data.length;
		for(int i=0; i<data.length; i++) {	
			ret[i] = (int) (data[i]+(aux*i));
		}
		return ret;
	}
	
	/**
	 * calculate the first derivative. If data is null or has length of 0 will return null;
	 * @param data
	 * @param ret
	 */
	public static void derivative(double[] data, double[] ret) {
		// Setting ret[0] to 0 keeps the output the same length as the input, and each later entry
		// is the backward difference. ret must not be data, since data[i-1] would already be
		// overwritten. An empty ret throws here, which is why the wrapper returns null first.
		ret[0] = 0;
		for(int i=1; i<data.length; i++) {
			ret[i] = data[i]-data[i-1];
		}
	}
	public static double[] derivative(double[] data) {
		if( (data==null) || (data.length==0) )return null;
		double[] ret = new double[data.length];
		derivative(data, ret);
		return ret;
	}
	public static void derivative(int[] data, int[] ret) {
		ret[0] = 0;
		for(int i=1; i<data.length; i++) {
			ret[i] = data[i]-data[i-1];
		}
	}
	public static int[] derivative(int[] data) {
		if( (data==null) || (data.length==0) )return null;
		int[] ret = new int[data.length];
		derivative(data, ret);
		return ret;
	}
	
	public static void abs(double[] data, double[] ret) {
		for(int i=0; i<data.length; i++)ret[i]=Math.abs(data[i]);
	}
	public static double[] abs(double[] data) {
		if(data==null)return null;
		double[] ret = new double[data.length];
		abs(data, ret);
		return ret;
	}
	public static void abs(int[] data, int[] ret) {
		// Math.abs(Integer.MIN_VALUE) stays negative, because its positive counterpart does not
		// fit in an int.
		for(int i=0; i<data.length; i++)ret[i]=Math.abs(data[i]);
	}
	public static int[] abs(int[] data) {
		if(data==null)return null;
		int[] ret = new int[data.length];
		abs(data, ret);
		return ret;
	}
	
	public static void convolve(double[] data, double[] operator, double[] ret) {
		int oper_lenght=operator.length;
		// The output has data.length - operator.length values. operator[j] multiplies data[i+j]
		// with no reversal, and each sum is divided by the operator length, so an all-ones
		// operator gives a plain mean. For example, data of length 5 with an operator of length 2
		// gives 3 values, and ret[0] = (d0*o0 + d1*o1)/2.
		int ret_lenght = data.length-oper_lenght;
		for(int i=0;i<ret_lenght;i++){
			ret[i]=0;
			for(int j=oper_lenght-1;j>=0;j--){
				ret[i]=ret[i]+data[i+j]*operator[j];
			}
			ret[i]=ret[i]/oper_lenght;
		}
	}
	/**
	 * if no data is given, will return null
	 * @param data
	 * @param operator
	 * @return
	 */
	public static double[] convolve(double[] data, double[] operator) {
		int data_lenght=data.length;
		int oper_lenght=operator.length;
		if( (data==null) || (operator == null) || (data_lenght<= oper_lenght))return null;
		int ret_lenght = data_lenght-oper_lenght;
		double[] ret = new double[ret_lenght];
		convolve(data, operator, ret);
		return ret;
	}
	public static void convolve(int[] data, int[] operator, int[] ret) {
		int oper_lenght=operator.length;
		int ret_lenght = data.length-oper_lenght;
		for(int i=0;i<ret_lenght;i++){
			ret[i]=0;
			for(int j=oper_lenght-1;j>=0;j--){
				ret[i]=ret[i]+data[i+j]*operator[j];
			}
			// Integer division truncates each result toward zero.
			ret[i]=(int) (ret[i]/oper_lenght);
		}
	}
	public static int[] convolve(int[] data, int[] operator) {
		int data_lenght=data.length;
		int oper_lenght=operator.length;
		if( (data==null) || (operator == null) || (data_lenght<= oper_lenght))return null;
		int ret_lenght = data_lenght-oper_lenght;
		int[] ret = new int[ret_lenght];
		convolve(data, operator, ret);
		return ret;
	}
	public static void getMinMaxPeaks(double[] data, double threshold_max, double threshold_min, double min_peak_distance, ArrayList<Integer> max, ArrayList<Integer> min) {
		// Both lists are cleared first, so they serve only as outputs.
		max.clear();
		min.clear();
		int[] indexes = Sorter.getSortIndexes(data);
		//max
		for(int i=0; i<indexes.length; i++) {
			// Walking the sorted indexes from the back visits the largest values first.
			int index = indexes[(indexes.length-i)-1];
			double val = data[index];
			if( (threshold_max != Double.NaN) && (val < threshold_max) ) break;
			// A point counts as a maximum when it is strictly above its left neighbour and at
			// least equal to its right one. On a flat top only the leftmost point qualifies: in
			// {1,3,3,1} only index 1 is a peak. The first and last elements need to pass only the
			// one neighbour they have.
			if( ((index==0) || (val > data[index-1])) && ( (index == data.length-1) || (val >= data[index+1]) ) ) {//check if the local point is a max
				boolean add = true;
				if(min_peak_distance != Double.NaN) {//check distance
					for(Integer peak : max) {
						// Larger values are visited first, so a higher peak claims its
						// neighbourhood. A later, lower peak closer than min_peak_distance is
						// dropped. The test is strict, so two peaks exactly min_peak_distance
						// apart are both kept.
						if(Math.abs(peak-index) < min_peak_distance) add = false;
					}
				}
				if(add) max.add(index);
			}
		}
		//min
		for(int i=0; i<indexes.length; i++) {
			// Walking the sorted indexes from the front visits the smallest values first.
			int index = indexes[i];
			double val = data[index];
			if( (threshold_min != Double.NaN) && (val > threshold_min) ) break;
			// This mirrors the maximum test. On a flat bottom only the leftmost point qualifies:
			// in {3,1,1,3} only index 1 is a minimum.
			if( ((index==0) || (val < data[index-1])) && ( (index == data.length-1) || (val <= data[index+1]) ) ) {//check if the local point is a min
				boolean add = true;
				if(min_peak_distance != Double.NaN) {//check distance
					for(Integer peak : min) {
						if(Math.abs(peak-index) < min_peak_distance) add = false;
					}
				}
				if(add) min.add(index);
			}
		}
	}
	public static void getMinMaxPeaks(int[] data, int threshold_max, int threshold_min, int min_peak_distance, ArrayList<Integer> max, ArrayList<Integer> min) {
		max.clear();
		min.clear();
		int[] indexes = Sorter.getSortIndexes(data);
		//max
		for(int i=0; i<indexes.length; i++) {
			int index = indexes[(indexes.length-i)-1];
			int val = data[index];
			// Values arrive from largest down, so once one falls below threshold_max no later one
			// can pass and the scan stops.
			if( val < threshold_max ) break;
			if( ((index==0) || (val > data[index-1])) && ( (index == data.length-1) || (val >= data[index+1]) ) ) {//check if the local point is a max
				boolean add = true;
				for(Integer peak : max) {
					if(Math.abs(peak-index) < min_peak_distance) add = false;
				}
				if(add) max.add(index);
			}
		}
		//min
		for(int i=0; i<indexes.length; i++) {
			int index = indexes[i];
			double val = data[index];
			// Values arrive from smallest up, so once one exceeds threshold_min the scan stops.
			if( val > threshold_min) break;
			if( ((index==0) || (val < data[index-1])) && ( (index == data.length-1) || (val <= data[index+1]) ) ) {//check if the local point is a min
				boolean add = true;
				for(Integer peak : min) {
					if(Math.abs(peak-index) < min_peak_distance) add = false;
				}
				if(add) min.add(index);
			}
		}
	}		
	public static int[] getMaxPeaks(double[] data, double threshold, double min_peak_distance) {
		// This follows the same rules as the maximum half of getMinMaxPeaks. Indexes are returned
		// in the order found, largest peak first.
		ArrayList<Integer> list = new ArrayList<Integer>();
		int[] indexes = Sorter.getSortIndexes(data);
		for(int i=0; i<indexes.length; i++) {
			int index = indexes[(indexes.length-i)-1];
			double val = data[index];
			if( (threshold != Double.NaN) && (val < threshold) ) break;
			if( ((index==0) || (val > data[index-1])) && ( (index == data.length-1) || (val >= data[index+1]) ) ) {//check if the local point is a max
				boolean add = true;
				if(min_peak_distance != Double.NaN) {//check distance
					for(Integer peak : list) {
						if(Math.abs(peak-index) < min_peak_distance) add = false;
					}
				}
				if(add) list.add(index);
			}
		}
		int[] ret = new int[list.size()];
		for(int i=0; i<list.size();i++) ret[i]=list.get(i);
		return ret;
	}
	public static int[] getMaxPeaks(int[] data, int threshold, int min_peak_distance) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int[] indexes = Sorter.getSortIndexes(data);
		for(int i=0; i<indexes.length; i++) {
			int index = indexes[(indexes.length-i)-1];
			int val = data[index];
			if( val < threshold ) break;
			if( ((index==0) || (val > data[index-1])) && ( (index == data.length-1) || (val >= data[index+1]) ) ) {//check if the local point is a max
				boolean add = true;
				for(Integer peak : list) {
					if(Math.abs(peak-index) < min_peak_distance) add = false;
				}
				if(add) list.add(index);
			}
		}
		int[] ret = new int[list.size()];
		for(int i=0; i<list.size();i++) ret[i]=list.get(i);
		return ret;
	}
	public static int[] getMinPeaks(double[] data, double threshold, double min_peak_distance) {
		// This follows the same rules as the minimum half of getMinMaxPeaks. Indexes are returned
		// in the order found, smallest minimum first.
		ArrayList<Integer> list = new ArrayList<Integer>();
		int[] indexes = Sorter.getSortIndexes(data);
		for(int i=0; i<indexes.length; i++) {
			int index = indexes[i];
			double val = data[index];
			if( (threshold != Double.NaN) && (val > threshold) ) break;
			if( ((index==0) || (val < data[index-1])) && ( (index == data.length-1) || (val <= data[index+1]) ) ) {//check if the local point is a min
				boolean add = true;
				if(min_peak_distance != Double.NaN) {//check distance
					for(Integer peak : list) {
						if(Math.abs(peak-index) < min_peak_distance) add = false;
					}
				}
				if(add) list.add(index);
			}
		}
		int[] ret = new int[list.size()];
		for(int i=0; i<list.size();i++) ret[i]=list.get(i);
		return ret;
	}
	public static int[] getMinPeaks(int[] data, int threshold, int min_peak_distance) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int[] indexes = Sorter.getSortIndexes(data);
		for(int i=0; i<indexes.length; i++) {
			int index = indexes[i];
			int val = data[index];
			if( val > threshold ) break;
			if( ((index==0) || (val < data[index-1])) && ( (index == data.length-1) || (val <= data[index+1]) ) ) {//check if the local point is a min
				boolean add = true;
				for(Integer peak : list) {
					if(Math.abs(peak-index) < min_peak_distance) add = false;
				}
				if(add) list.add(index);
			}
		}
		int[] ret = new int[list.size()];
		for(int i=0; i<list.size();i++) ret[i]=list.get(i);
		return ret;
	}
	
	/**
	 * Matrix Functions
	 *  
	 * all arrays are built per line. Is an arrays of line, the first is the first line with its column on it, then the second line and its column...
	 * => {lineone{column1,column2,...},line2{column1,column2,...},...}
	 */
	
	/**
	 * calculate the variance knowing the set of data.
	 * @param data
	 * @return
	 */
	public static double getVariance(double[] data){
		// This is population variance, divided by n: {1,3} has mean 2 and variance 1.
		double sum = 0;
		double average = getAverage(data);
		for(int i=0;i<data.length;i++){
			double p=(data[i]-average)*(data[i]-average);
			sum=sum+p;
		}
		return sum*(1/(double)data.length);
	}
	public static double getVariance(double[][] data2D){
		double sum = 0;
		double[] data=convertMatrixToArray(data2D);
		double average = getAverage(data);
		for(int i=0;i<data.length;i++){
			double p=(data[i]-average)*(data[i]-average);
			sum=sum+p;
		}
		return sum*(1/(double)data.length);
	}
	/**
	 * Will completely convert a double from 2D to 1D (loose of the matrix dimension) by adding the line just after the next one.
	 * @param data
	 * @return
	 */
	public static double[] convertMatrixToArray(double[][] data) {
		// This flattens row by row using the length of data[0]: {{1,2},{3,4}} gives {1,2,3,4}.
		// Every row must be at least data[0].length long, and longer rows are cut. An empty outer
		// array throws.
		int rows = data.length;
		int col = data[0].length;
		double[] arr = new double[col*rows];
		for (int i = 0; i < rows; i++)
		{ 
		    System.arraycopy(data[i], 0, arr, i*col, col);

		}
	return arr;
	}
	/**
	 * see the same function with double
	 * @param data
	 * @return
	 */
	public static int[] convertMatrixToArray(int[][] data) {
		int rows = data.length;
		int col = data[0].length;
		int[] arr = new int[col*rows];
		for (int i = 0; i < rows; i++)
		{ 
		    System.arraycopy(data[i], 0, arr, i*col, col);

		}
	return arr;
	}
	/**
	 * see the same functions with double
	 * @param data
	 * @return
	 */
	public static byte[] convertMatrixToArray(byte[][] data) {
		int rows = data.length;
		int col = data[0].length;
		byte[] arr = new byte[col*rows];
		for (int i = 0; i < rows; i++)
		{ 
		    System.arraycopy(data[i], 0, arr, i*col, col);

		}
	return arr;
	}
	
	/**
	 * Will completely convert a double from 1D to 2D by going through all row
	 * @param data
	 * @param col will be 2nd dimension
	 * @param rows will be first dimension
	 * @return
	 */
	public static double[][] convertArrayToMatrix(double[] data, int col, int rows) {
		// data must hold at least rows*col values. Element i*col+j lands in ret[i][j], and any
		// extra values are ignored.
		double[][] ret = new double[rows][col];
		for(int i=0;i<rows;i++)
		{ 
		    System.arraycopy(data, i*col, ret[i], 0, col);
		}
	return ret;
	}
	/**
	 * see the same function with double
	 * @param data
	 * @param col
	 * @param rows
	 * @return
	 */
	public static int[][] convertArrayToMatrix(int[] data, int col, int rows) {
		int[][] ret = new int[rows][col];
		for(int i=0;i<rows;i++)
		{ 
		    System.arraycopy(data, i*col, ret[i], 0, col);
		}
	return ret;
	}
	/**
	 * see the same function with double
	 * @param data
	 * @param col
	 * @param rows
	 * @return
	 */
	public static byte[][] convertArrayToMatrix(byte[] data, int col, int rows) {
		byte[][] ret = new byte[rows][col];
		for(int i=0;i<rows;i++)
		{ 
		    System.arraycopy(data, i*col, ret[i], 0, col);
		}
	return ret;
	}
	
	/**
	 * will return a matrix corresponding to the coordinates asked for.
	 * @param data
	 * @param verticalstartindex
	 * @param horizontalstartindex
	 * @param verticallength
	 * @param horizontallength
	 * @return
	 */
	public static double[][] getSubMatrix(double[][] data, int verticalstartindex, int horizontalstartindex, int verticallength, int horizontallength){
		// The block starts at [verticalstartindex][horizontalstartindex] and must lie inside data,
		// or arraycopy throws.
		double[][] ret = new double[verticallength][horizontallength];
		for(int i=0;i<verticallength;i++)
		{ 
		    System.arraycopy(data[verticalstartindex+i], horizontalstartindex, ret[i], 0, horizontallength);
		}
		return ret;
	}
	public static double[][] setSubMatrix(double[][] data, int verticalstartindex, int horizontalstartindex, double[][] submatrix){
		// data supplies only the size; its values are not copied. The result is zeros except where
		// submatrix is placed.
		double[][] ret = new double[data.length][data[0].length];
		int verticallength = submatrix.length;
		int horizontallength = submatrix[0].length;
		for(int i=verticalstartindex;i<verticallength+verticalstartindex;i++)
		{ 
		    System.arraycopy(submatrix[i-verticalstartindex], 0, ret[i], horizontalstartindex, horizontallength);
		}
		return ret;
	}
	
	/**
	 * Convolution operation
	 */
	
	public static double multiplyForConvolution(double[][] A, double[][] B){
		// The size of A drives the loops, so B must be at least as large as A.
		int Ylength=A.length;
		int Xlength=A[0].length;
		double ret =0;
		for(int i=0;i<Ylength;i++){
			for(int j=0;j<Xlength;j++){
				ret=ret+A[i][j]*B[i][j];
			}
		}
		return ret;
	}
	
	/**
	 * This is the easiest version of multiplication. can be used to generate a matrix of certain value.
	 * @param A
	 * @param b
	 * @return
	 */
	public static double[][] multiply(double[][] A, double b){
		int Ylength=A.length;
		int Xlength=A[0].length;
		double[][] ret = new double[Ylength][Xlength];
		for(int i=0;i<Ylength;i++){
			for(int j=0;j<Xlength;j++){
				ret[i][j]=A[i][j]*b;
			}
		}
		return ret;
	}
	public static double[][] divide(double[][] A, double b){
		int Ylength=A.length;
		int Xlength=A[0].length;
		double[][] ret = new double[Ylength][Xlength];
		for(int i=0;i<Ylength;i++){
			for(int j=0;j<Xlength;j++){
				// Dividing by zero yields infinity or NaN under IEEE rules rather than an
				// exception.
				ret[i][j]=A[i][j]/b;
			}
		}
		return ret;
	}
	public static double[] getFirstDimensionArrayFrom3DMatrix(double[][][] matrix, int Yindex, int Xindex) {
		// This takes one value per first-index slice, read at the same [Yindex][Xindex] in each
		// slice.
		double[] ret = new double[matrix.length];
		for(int i=0; i<matrix.length; i++){
			ret[i]=matrix[i][Yindex][Xindex];
		}
		return ret;
	}
	// cuts the 3D matrix at the given X index to obtain a 2D matrix
	public static double[][] get2DCutFrom3DMatrixAccordingToX(double[][][] matrix, int Xindex) {
		double[][] ret = new double[matrix[0].length][matrix.length];//becarefull it is inverted: the first dimension of the returned matrix is the second one of the input
		// For example, a matrix of size 4x3x2 gives a 3x4 result, with ret[j][i] =
		// matrix[i][j][Xindex].
		for(int i=0; i<matrix.length; i++){
			for(int j=0; j<matrix[0].length; j++){
				ret[j][i]=matrix[i][j][Xindex];
			}
		}
		return ret;
	}
	/**
	 * return a 2D matrix full of ones
	 * @param y
	 * @param x
	 * @return
	 */
	public static double[][] ones(int y, int x){
		double[][] ret = new double[y][x];
		for(int i=0;i<y;i++){
			for(int j=0;j<x;j++){
				ret[i][j]=1;
			}
		}
		return ret;
	}
	/**
	 * return a 2D matrix full of zeros
	 * @param y
	 * @param x
	 * @return
	 */
	public static double[][] zeros(int y, int x){
		double[][] ret = new double[y][x];
		for(int i=0;i<y;i++){
			for(int j=0;j<x;j++){
				ret[i][j]=0;
			}
		}
		return ret;
	}
	/**
	 * Convolve function
	 * @param input the function to derive
	 * @param kern the kernel to use
	 * @return
	 */
	public static double[][] convolve(double[][] input, double[][] kern){
		int inYlength=input.length;
		int inXlength=input[0].length;
		int kernYlength=kern.length;
		int kernXlength=kern[0].length;
		double[][] part;
		double[][] ret = zeros(inYlength+(2*kernYlength-1), inXlength+(2*kernXlength-1));
		ret=setSubMatrix(ret, kernYlength, kernXlength, input);
		for(int i=0; i<inYlength+kernYlength; i++){
			for(int j=0; j<inXlength+kernXlength; j++){
				part = getSubMatrix(ret, i, j, kernYlength, kernXlength);//in Y X
				ret[i][j]=multiplyForConvolution(part, kern);
			}
		}
		return ret;
	}
	
	/**
	 * GENERAL OTHER
	 */
	public static double getMin(double[][] imd) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/**
	 * get the coVariance between two arrays
	 * @param X
	 * @param Y
	 * @return
	 * @throws Exception 
	 */
	public static double getCoVariance(double [] X, double [] Y) throws Exception{
		double covariance=0;
		double [] product = new double [X.length];
		// This is population covariance, computed as mean(XY) - mean(X)*mean(Y). For example, X =
		// Y = {1,2} gives 2.5 - 1.5*1.5 = 0.25. Arrays of different length raise an Exception.
		if (X.length == Y.length){
			for (int i=0; i<X.length;i++){
				product[i]=X[i]*Y[i];
			}
			covariance=getAverage(product)-getAverage(Y)*getAverage(X);
		} else {
			throw new Exception("the two arrays don't have the same size");
		}
		
		return covariance;
	}
	
	/**
	 * calculate the mode value of an array
	 * @param a
	 * @return
	 */
	public static double getMode(double[] a){ 
		// Each value is counted against the whole array, which is O(n²). The strict > keeps the
		// value seen first on ties, so {2,5,5,2} gives 2. An empty array returns 0. Doubles are
		// compared exactly, so NaN never counts.
		double maxValue = 0;
		double maxCount = 0;
		for (int i = 0; i < a.length; ++i){ 
		    int count = 0;
		    for (int j = 0; j < a.length; ++j){ 
		        if (a[j] == a[i]) ++count; 
		    } 
		    if (count > maxCount){ 
		        maxCount = count; 
		        maxValue = a[i]; 
		    } 
		} 
		return maxValue; 
	}
	
	/**
	 * idem to double
	 * @param a
	 * @return
	 */
	public static int getMode(int[] a){ 
		int maxValue = 0;
		int maxCount = 0;
		for (int i = 0; i < a.length; ++i){ 
		    int count = 0;
		    for (int j = 0; j < a.length; ++j){ 
		        if (a[j] == a[i]) ++count; 
		    } 
		    if (count > maxCount){ 
		        maxCount = count; 
		        maxValue = a[i]; 
		    } 
		} 
		return maxValue; 
	}

	/**
	 * get the gradient value of a wave
	 * @param array
	 * @return
	 */
	public static double[] getGradient(double[] array) {
		// This is a forward difference one element shorter than the input: {1,4,9} gives {3,5}. An
		// empty input gives a negative size and the allocation throws.
		double[] ret = new double[array.length-1];
		for(int i=0;i<array.length-1;i++){
			ret[i]=array[i+1]-array[i];
		}
		return ret;
	}
	

	public static int getIndexOfFirstNonNul(double[] array, int numberOfConsecutiveNonNuls) {
		int ret=0;
		for(int i=0; i<array.length-numberOfConsecutiveNonNuls; i++) {// the -number is to stop the loop before the array reached it is end, otherwise, the last number might be considered as the first consecutive nuls number
			 for(int j=0; j<numberOfConsecutiveNonNuls; j++) {
				 if(array[i+j]!=0) {
					 ret=i;
				 }
				 else {
					 ret=-1;
					 break;
				 }
			 }
			if(ret>=0) return ret;
		}
		return 0;
	}
	
	public static int getIndexOfFirstNonEqualTo(double[] array, int numberOfConsecutiveNonNuls, double value) {
		int ret=0;
		for(int i=0; i<array.length-numberOfConsecutiveNonNuls; i++) {// the -number is to stop the loop before the array reached it is end, otherwise, the last number might be considered as the first consecutive nuls number
			 for(int j=0; j<numberOfConsecutiveNonNuls; j++) {
				 if(array[i+j]==value) {
					 ret=-1;
					 break;
				 }
				 else {
					 ret=i;
				 }
			 }
			if(ret>=0) return ret;
		}
		return 0;
	}
	
}
