/*
 * Converts single values, 1D arrays and 2D arrays between int, byte and double. Widening to double
 * is a plain cast, while narrowing goes through Math.round and then a cast, so results outside the
 * target range wrap. Each 2D overload first passes the matrix to
 * ArrayFunctions.convertMatrixToArray. It then converts the resulting array with the matching 1D
 * overload. Finally it hands that array, with the column and row counts, to
 * ArrayFunctions.convertArrayToMatrix.
 */
package org.renveno.math;

import org.renveno.data.DataTools;

public class Convert 
{
   static public double IntToDouble(int data)
   {
       double ret;

       ret = data;
       return ret;
   }

   static public double[] IntToDouble(int[] data)
   {
       double ret[] = new double[data.length];

       for (int i=0; i<data.length; i++)
       {
           ret[i] = (double)data[i];
       }

       return ret;
   }

   static public double[][] IntToDouble(int[][] data2D)
   {
       int rows = data2D.length;
       // The column count comes from the first row alone, so an empty outer array throws
       // ArrayIndexOutOfBoundsException here.
       int cols = data2D[0].length;

       int[] data = org.renveno.math.ArrayFunctions.convertMatrixToArray(data2D);
       double arr[] = new double[data.length];
       arr = IntToDouble(data);

       double[][] retn = org.renveno.math.ArrayFunctions.convertArrayToMatrix(arr, cols, rows);
       return retn;
   }

   static public int DoubleToInt(double data)
   {
       int ret;

       // Math.round rounds half up and returns a long: 2.5 gives 3, -2.5 gives -2 and NaN gives 0.
       // The int cast then keeps only the low 32 bits of that long.
       ret = (int)Math.round(data);
       return ret;
   }

   static public int[] DoubleToInt(double[] data)
   {
       int ret[] = new int[data.length];

       for (int i=0; i<data.length; i++)
       {
           ret[i] = (int)Math.round(data[i]);
       }

       return ret;
   }

   static public int[][] DoubleToInt(double[][] data2D)
   {
       int rows = data2D.length;
       int cols = data2D[0].length;

       double[] data = org.renveno.math.ArrayFunctions.convertMatrixToArray(data2D);
       int arr[] = new int[data.length];
       arr = DoubleToInt(data);

       int[][] retn = org.renveno.math.ArrayFunctions.convertArrayToMatrix(arr, cols, rows);
       return retn;
   }

   static public double ByteToDouble(byte data)
   {
       double ret;

       ret = (double)data;
       return ret;
   }

   static public double[] ByteToDouble(byte[] data)
   {
       double[] ret = new double[data.length];

       for (int i=0; i<data.length; i++)
       {
           ret[i] = (double)data[i];
       }

       return ret;
   }

   static public double[] UnsignedByteToDouble(byte[] data)
   {
       double[] ret = new double[data.length];

       for (int i=0; i<data.length; i++)
       {
           // Unlike ByteToDouble, each byte goes through DataTools.convertUnsignedByteToInt rather
           // than a signed cast.
           ret[i] = (double)DataTools.convertUnsignedByteToInt(data[i]);
       }

       return ret;
   }

   static public double[][] ByteToDouble(byte[][] data2D)
   {
       int rows = data2D.length;
       int cols = data2D[0].length;

       byte[] data = org.renveno.math.ArrayFunctions.convertMatrixToArray(data2D);
       double arr[] = new double[data.length];
       // The 2D byte overload goes through UnsignedByteToDouble, not the signed 1D ByteToDouble.
       arr = UnsignedByteToDouble(data);

       double[][] retn = org.renveno.math.ArrayFunctions.convertArrayToMatrix(arr, cols, rows);
       return retn;
   }

   static public byte DoubleToByte(double data)
   {
       byte ret;

       // The byte cast keeps the low 8 bits of the rounded long, so 200.4 rounds to 200 and
       // becomes -56.
       ret = (byte)Math.round(data);
       return ret;
   }

   static public byte[] DoubleToByte(double[] data)
   {
       byte[] ret = new byte[data.length];

       for (int i=0; i<data.length; i++)
       {
           ret[i] = (byte)Math.round(data[i]);
       }

       return ret;
   }

   static public byte[][] DoubleToByte(double[][] data2D)
   {
       int rows = data2D.length;
       int cols = data2D[0].length;

       double[] data = org.renveno.math.ArrayFunctions.convertMatrixToArray(data2D);
       byte arr[] = new byte[data.length];
       arr = DoubleToByte(data);

       byte[][] retn = org.renveno.math.ArrayFunctions.convertArrayToMatrix(arr, cols, rows);
       return retn;
   }
}
