/*
 * Static helpers for converting, comparing and formatting data: array slicing, joining and
 * reflective element insertion or removal, byte-array encodings of numbers and UTF-8 text,
 * locale-based number formatting, Roman numerals, date and time-span text, stack-trace text, and a
 * reflective converter from one class to another. The methods share no mutable state; the static
 * fields are constant bit masks, the charset name and the two Roman tables. Helpers call one
 * another: every number formatter ends in getDecimalFormat, the convertDoubleToString and
 * convertFloatToString overloads narrow to a five-argument form, and convertClass uses
 * convertStringToDouble, convertStringToFloat and the fromString factory lookup. Many methods
 * return null on a null array, but several string and byte methods need non-null input.
 */
package org.renveno.data;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.renveno.InvalidParametersException;
import org.renveno.MessageManager;

/**
 * Miscellaneous static functions for data manipulation
 * 
 */
public class DataTools {

    /**
     * Charset for every conversion here between byte arrays and strings. UTF-8 is a charset every
     * Java platform must support, so the UnsupportedEncodingException branches below are not
     * expected to run.
     */
    private static final String BYTEARRAY_CHARSET = "UTF-8";

    /**
     * Single-bit masks for a byte, BITn having only bit n set, so BIT0 is the lowest bit and BIT7
     * the highest.
     */
    public static final byte BIT0 = 0x01;
    public static final byte BIT1 = 0x02;
    public static final byte BIT2 = 0x04;
    public static final byte BIT3 = 0x08;
    public static final byte BIT4 = 0x10;
    public static final byte BIT5 = 0x20;
    public static final byte BIT6 = 0x40;
    /**
     * 0x80 is outside the signed byte range, so the cast stores -128, whose bit pattern is still
     * only the top bit.
     */
    public static final byte BIT7 = (byte) 0x80;
    
    /**
     * Single-bit masks for a long: LBITn has only bit n set, so LBITn equals 1L << n, from LBIT0
     * (1) up to LBIT63.
     */
    public static final long LBIT0 = 0x0000000000000001L;
	public static final long LBIT1 = 0x0000000000000002L;
	public static final long LBIT2 = 0x0000000000000004L;
	public static final long LBIT3 = 0x0000000000000008L;
	public static final long LBIT4 = 0x0000000000000010L;
	public static final long LBIT5 = 0x0000000000000020L;
	public static final long LBIT6 = 0x0000000000000040L;
	public static final long LBIT7 = 0x0000000000000080L;
	public static final long LBIT8 = 0x0000000000000100L;
	public static final long LBIT9 = 0x0000000000000200L;
	
	public static final long LBIT10 = 0x0000000000000400L;
	public static final long LBIT11 = 0x0000000000000800L;
	public static final long LBIT12 = 0x0000000000001000L;
	public static final long LBIT13 = 0x0000000000002000L;
	public static final long LBIT14 = 0x0000000000004000L;
	public static final long LBIT15 = 0x0000000000008000L;
	public static final long LBIT16 = 0x0000000000010000L;
	public static final long LBIT17 = 0x0000000000020000L;
	public static final long LBIT18 = 0x0000000000040000L;
	public static final long LBIT19 = 0x0000000000080000L;
	
	public static final long LBIT20 = 0x0000000000100000L;
	public static final long LBIT21 = 0x0000000000200000L;
	public static final long LBIT22 = 0x0000000000400000L;
	public static final long LBIT23 = 0x0000000000800000L;
	public static final long LBIT24 = 0x0000000001000000L;
	public static final long LBIT25 = 0x0000000002000000L;
	public static final long LBIT26 = 0x0000000004000000L;
	public static final long LBIT27 = 0x0000000008000000L;
	public static final long LBIT28 = 0x0000000010000000L;
	public static final long LBIT29 = 0x0000000020000000L;
	
	public static final long LBIT30 = 0x0000000040000000L;
	public static final long LBIT31 = 0x0000000080000000L;
	public static final long LBIT32 = 0x0000000100000000L;
	public static final long LBIT33 = 0x0000000200000000L;
	public static final long LBIT34 = 0x0000000400000000L;
	public static final long LBIT35 = 0x0000000800000000L;
	public static final long LBIT36 = 0x0000001000000000L;
	public static final long LBIT37 = 0x0000002000000000L;
	public static final long LBIT38 = 0x0000004000000000L;
	public static final long LBIT39 = 0x0000008000000000L;
	
	public static final long LBIT40 = 0x0000010000000000L;
	public static final long LBIT41 = 0x0000020000000000L;
	public static final long LBIT42 = 0x0000040000000000L;
	public static final long LBIT43 = 0x0000080000000000L;
	public static final long LBIT44 = 0x0000100000000000L;
	public static final long LBIT45 = 0x0000200000000000L;
	public static final long LBIT46 = 0x0000400000000000L;
	public static final long LBIT47 = 0x0000800000000000L;
	public static final long LBIT48 = 0x0001000000000000L;
	public static final long LBIT49 = 0x0002000000000000L;
	
	public static final long LBIT50 = 0x0004000000000000L;
	public static final long LBIT51 = 0x0008000000000000L;
	public static final long LBIT52 = 0x0010000000000000L;
	public static final long LBIT53 = 0x0020000000000000L;
	public static final long LBIT54 = 0x0040000000000000L;
	public static final long LBIT55 = 0x0080000000000000L;
	public static final long LBIT56 = 0x0100000000000000L;
	public static final long LBIT57 = 0x0200000000000000L;
	public static final long LBIT58 = 0x0400000000000000L;
	public static final long LBIT59 = 0x0800000000000000L;
	
	public static final long LBIT60 = 0x1000000000000000L;
	public static final long LBIT61 = 0x2000000000000000L;
	public static final long LBIT62 = 0x4000000000000000L;
	/**
	 * Only the sign bit is set, so this equals Long.MIN_VALUE and is negative as a signed long.
	 */
	public static final long LBIT63 = 0x8000000000000000L;

    /**
     * Decodes the whole array as UTF-8. Byte sequences that are not valid UTF-8 are decoded to
     * replacement characters by the String constructor rather than throwing.
     */
    public static String convertByteArrayToString(byte[] arr) {
        if (arr == null) {
            return null;
        }

        try {
            return new String(arr, BYTEARRAY_CHARSET);
        } catch (UnsupportedEncodingException ex) {
        }
        return null;
    }

    /**
     * Copies size bytes starting at index and decodes them as UTF-8. Any failure of the copy, such
     * as a negative size or a range past the end of arr, is swallowed and gives null instead of an
     * exception.
     */
    public static String convertByteArrayToString(byte[] arr, int index, int size) {
        if (arr == null) {
            return null;
        }

        try {
            byte[] aux = new byte[size];
            System.arraycopy(arr, index, aux, 0, size);
            return convertByteArrayToString(aux);

        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Each byte becomes two upper-case hex digits plus a space, so {1, -1} gives "01 FF " with a
     * trailing space; the formatter prints a negative byte as its unsigned value. An empty array
     * gives "".
     */
    public static String convertByteArrayToFormattedPrintString(byte[] arr) {
        if (arr == null) {
            return null;
        }
        String str = "";
        if (arr != null) {
            for (byte b : arr) {
                str += String.format("%02X ", b);
            }
        }
        return str;
    }

    /**
     * Each value is printed in decimal followed by one space, so {1, -2} gives "1 -2 ".
     */
    public static String convertShortArrayToFormattedPrintString(short[] arr) {
        if (arr == null) {
            return null;
        }
        String str = "";
        if (arr != null) {
            for (short s : arr) {
                str += String.format("%d ", s);
            }
        }
        return str;
    }

    /**
     * Same layout as the short version: {10, 20} gives "10 20 ", trailing space included.
     */
    public static String convertIntArrayToFormattedPrintString(int[] arr) {
        if (arr == null) {
            return null;
        }
        String str = "";
        if (arr != null) {
            for (int i : arr) {
                str += String.format("%d ", i);
            }
        }
        return str;
    }

    /**
     * Each value goes through convertDecimalToString with 2 decimals, which cuts digits off
     * instead of rounding, so {1.239, 2.0} gives "1.23 2.0 ".
     */
    public static String convertDoubleArrayToFormattedPrintString(double[] arr) {
        if (arr == null) {
            return null;
        }
        String str = "";
        if (arr != null) {
            for (double d : arr) {
                str += convertDecimalToString(d, 2) + " ";
            }
        }
        return str;
    }

    /**
     * Copies size elements starting at index into a new array. System.arraycopy throws when the
     * range runs past arr, and a negative size throws when the array is allocated; only a null arr
     * is turned into null.
     */
    public static char[] getSubArray(char[] arr, int index, int size) {
        if (arr == null) {
            return null;
        }

        char[] ret = new char[size];
        System.arraycopy(arr, index, ret, 0, size);
        return ret;
    }

    /**
     * Returns everything from index to the end; index equal to arr.length gives an empty array.
     * arr must be non-null here, because its length is read before the three-argument overload
     * checks for null.
     */
    public static char[] getSubArray(char[] arr, int index) {
        return getSubArray(arr, index, arr.length-index);
    }

    /**
     * Returns a new array holding arr1 then arr2; {'a'} and {'b','c'} give {'a','b','c'}. A null
     * on either side gives null rather than the other array.
     */
    public static char[] addArray(char[] arr1, char[] arr2) {
        if (arr1 == null || arr2 == null) {
            return null;
        }

        char[] ret = new char[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);

        return ret;
    }

    /**
     * Same range rules as the char version: the range must lie inside arr or System.arraycopy
     * throws.
     */
    public static byte[] getSubArray(byte[] arr, int index, int size) {
        if (arr == null) {
            return null;
        }

        byte[] ret = new byte[size];
        System.arraycopy(arr, index, ret, 0, size);
        return ret;
    }

    /**
     * arr must be non-null, since arr.length is read before any null check.
     */
    public static byte[] getSubArray(byte[] arr, int index) {
        return getSubArray(arr, index, arr.length-index);
    }

    /**
     * Concatenation into a new array; convertStringToByteArray uses it to append the zero
     * terminator.
     */
    public static byte[] addArray(byte[] arr1, byte[] arr2) {
        if (arr1 == null || arr2 == null) {
            return null;
        }

        byte[] ret = new byte[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);

        return ret;
    }

    /**
     * Same range rules as the other getSubArray overloads.
     */
    public static int[] getSubArray(int[] arr, int index, int size) {
        if (arr == null) {
            return null;
        }

        int[] ret = new int[size];
        System.arraycopy(arr, index, ret, 0, size);
        return ret;
    }

    /**
     * arr must be non-null; index equal to the length gives an empty array.
     */
    public static int[] getSubArray(int[] arr, int index) {
        return getSubArray(arr, index, arr.length-index);
    }

    /**
     * New array of both lengths combined; a null on either side gives null.
     */
    public static int[] addArray(int[] arr1, int[] arr2) {
        if (arr1 == null || arr2 == null) {
            return null;
        }

        int[] ret = new int[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);

        return ret;
    }

    /**
     * Same range rules as the other getSubArray overloads.
     */
    public static double[] getSubArray(double[] arr, int index, int size) {
        if (arr == null) {
            return null;
        }

        double[] ret = new double[size];
        System.arraycopy(arr, index, ret, 0, size);
        return ret;
    }

    /**
     * arr must be non-null; the rest of the array from index is returned.
     */
    public static double[] getSubArray(double[] arr, int index) {
        return getSubArray(arr, index, arr.length-index);
    }

    /**
     * New array with arr1 first; a null on either side gives null.
     */
    public static double[] addArray(double[] arr1, double[] arr2) {
        if (arr1 == null || arr2 == null) {
            return null;
        }

        double[] ret = new double[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);

        return ret;
    }

    /**
     * The new array holds the same String references as arr; no element is duplicated.
     */
    public static String[] getSubArray(String[] arr, int index, int size) {
        if (arr == null) {
            return null;
        }

        String[] ret = new String[size];
        System.arraycopy(arr, index, ret, 0, size);
        return ret;
    }

    /**
     * arr must be non-null; index equal to the length gives an empty array.
     */
    public static String[] getSubArray(String[] arr, int index) {
        return getSubArray(arr, index, arr.length-index);
    }

    /**
     * Returns a new String array of arr1 then arr2; elements are shared with the inputs.
     */
    public static String[] addArray(String[] arr1, String[] arr2) {
        if (arr1 == null || arr2 == null) {
            return null;
        }

        String[] ret = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);

        return ret;
    }

    /**
     * Works on any array, primitive or object, by reflection. The result has the same component
     * type and one element less: removing index 1 from {a, b, c} gives {a, c}. A non-array or an
     * index outside 0..length-1 gives null.
     */
    public static Object removeArrayElement(Object array, int index) {
        if (array == null || !array.getClass().isArray() || index < 0 || index >= Array.getLength(array)) {
            return null;
        }

        Object ret = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array) - 1);
        System.arraycopy(array, 0, ret, 0, index);
        System.arraycopy(array, index + 1, ret, index, Array.getLength(array) - index - 1);

        return ret;
    }

    /**
     * Returns a new array of the same component type with the null elements dropped and the order
     * kept: {a, null, b} gives {a, b}. Elements of a primitive array are boxed by Array.get and
     * are never null, so such an array comes back as a plain copy.
     */
    public static Object removeArrayNullElements(Object array) {
        if (array == null || !array.getClass().isArray()) {
            return null;
        }

        // The count of non-null elements is not known in advance, so the scratch array is
        // allocated at full length and trimmed afterwards.
        Object aux = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array));
        int index = 0;
        for (int i = 0; i < Array.getLength(array); i++) {
            Object item = Array.get(array, i);
            if (item != null) {
                Array.set(aux, index, item);
                index++;
            }
        }

        // index now equals the number of non-null elements copied, so the result has exactly that
        // length.
        Object ret = Array.newInstance(array.getClass().getComponentType(), index);
        System.arraycopy(aux, 0, ret, 0, index);

        return ret;
    }

    /**
     * Returns a new array one longer with element at index and later elements shifted right:
     * inserting x at 1 into {a, b} gives {a, x, b}. index may equal the length, which appends.
     * Returns null for a non-array, an index outside 0..length, or an element that the component
     * type cannot hold.
     */
    public static Object insertArrayElement(Object array, Object element, int index) {
        if (array == null || !array.getClass().isArray() || index < 0 || index > Array.getLength(array)) {
            return null;
        }

        Object ret = Array.newInstance(array.getClass().getComponentType(), Array.getLength(array) + 1);
        System.arraycopy(array, 0, ret, 0, index);
        // Array.set throws IllegalArgumentException when element does not fit, for example a
        // String into an int[] or null into any primitive array; that case gives null before the
        // tail is copied.
        try {
            Array.set(ret, index, element);
        } catch (Exception ex) {
            return null;
        }
        // The tail goes one slot further right: from index onward the original elements land at
        // index + 1.
        System.arraycopy(array, index, ret, index + 1, Array.getLength(array) - index);

        return ret;
    }

    /**
     * Appending is an insertion at position length, which insertArrayElement accepts.
     */
    public static Object appendArrayElement(Object array, Object element) {
        if (array == null || !array.getClass().isArray()) {
            return null;
        }

        return insertArrayElement(array, element, Array.getLength(array));
    }

    /**
     * Both arguments must be arrays, since the component types are read without a check. The
     * result takes whichever component type can hold the other: Integer[] plus Number[] gives a
     * Number[] of both lengths combined. Unrelated types, such as int[] with long[], give null.
     */
    public static Object addArray(Object array1, Object array2) {
        if (array1 == null || array2 == null) {
            return null;
        }

        Class type1 = array1.getClass().getComponentType();
        Class type2 = array2.getClass().getComponentType();
        Class type_ret = null;
        // A primitive type is assignable only from itself, so two primitive arrays are joined only
        // when they have the same component type.
        if (type1.isAssignableFrom(type2)) {
            type_ret = type1;
        } else if (type2.isAssignableFrom(type1)) {
            type_ret = type2;
        } else {
            return null;
        }

        int size1 = Array.getLength(array1);
        int size2 = Array.getLength(array2);
        Object ret = Array.newInstance(type_ret, size1 + size2);
        System.arraycopy(array1, 0, ret, 0, size1);
        System.arraycopy(array2, 0, ret, size1, size2);

        return ret;
    }

    /**
     * Creates a new array of the same component type and length and copies the elements. For an
     * object array the element references are shared, so the copy is shallow.
     */
    public static Object copyArray(Object array) {
        if (array == null) {
            return null;
        }

        Class type = array.getClass().getComponentType();
        int size = Array.getLength(array);
        Object ret = Array.newInstance(type, size);
        System.arraycopy(array, 0, ret, 0, size);

        return ret;
    }

    /**
     * Linear search that returns the first matching position, or -1 for a null array, a null
     * element, a non-array or no match.
     */
    public static int getIndex(Object array, Object element) {
        if (array == null || element == null || !array.getClass().isArray()) {
            return -1;
        }

        int size = Array.getLength(array);
        for (int i = 0; i < size; i++) {
            // An element of array that is null never matches. Primitive arrays are boxed, so an
            // int[] matches an Integer element but never a Long.
            if (element.equals(Array.get(array, i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * True exactly when getIndex finds the element, so null arrays, null elements and non-arrays
     * all give false.
     */
    public static boolean contains(Object array, Object element) {
        if (getIndex(array, element) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Keeps the strings of arr1 that do not occur in arr2, in arr1's order and with duplicates
     * kept: {"a", "b", "a"} minus {"b"} gives {"a", "a"}. arr1 must be non-null; a null arr2
     * removes nothing. The call inside resolves to the contains(String[], String) overload.
     */
    public static String[] subtract(String[] arr1, String[] arr2) {
        ArrayList<String> ret = new ArrayList<String>();
        for (String s : arr1) {
            if (!contains(arr2, s)) {
                ret.add(s);
            }
        }
        return ret.toArray(new String[0]);
    }

    /**
     * Encodes as UTF-8 with no terminator byte added.
     */
    public static byte[] convertStringToByteArray(String str) {
        return convertStringToByteArray(str, false);
    }
    
    /**
     * Splits on line breaks written as "\n" or "\r\n". String.split drops trailing empty strings,
     * so "a\r\nb\n" gives {"a", "b"}; str must be non-null.
     */
    public static String[] convertStringToRows(String str) {
    	return str.split("\\r?\\n");
    }
    
    /**
     * Encodes the string as UTF-8; with add_terminator one zero byte is appended, so "ab" gives
     * {97, 98, 0}. A null string gives null.
     */
    public static byte[] convertStringToByteArray(String str, boolean add_terminator) {
        if (str == null) {
            return null;
        }

        try {
            byte[] ret = str.getBytes(BYTEARRAY_CHARSET);
            if (add_terminator) {
                ret = addArray(ret, new byte[]{0});
            }
            return ret;
        } catch (UnsupportedEncodingException ex) {
        }
        return null;
    }

    /**
     * Pads with spaces on the right up to n characters through a format width; a longer string is
     * returned whole, so padRight("ab", 4) gives "ab  " and padRight("abcde", 4) gives "abcde".
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Same as padRight but the spaces go on the left: padLeft("ab", 4) gives "  ab".
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Counts the characters the two strings share from the start: "abcd" and "abxy" give 2. A null
     * on either side gives 0.
     */
    public static int getEqualCharCount(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return 0;
        }

        int i = 0;
        // The empty loop body is intended: the loop stops at the first mismatch or at the end of
        // the shorter string, leaving i as the shared prefix length.
        for (i = 0; i < s1.length() && i < s2.length() && s1.charAt(i) == s2.charAt(i); i++);

        return i;
    }

    /**
     * Parses space-separated "key=value" tokens into a table of strings: "a=1 b=2 c" gives {a=1,
     * b=2}. Tokens without exactly one '=' are skipped, so "c" and "x=y=z" are ignored. A later
     * token with the same key replaces an earlier one, and a null string gives an empty table.
     */
    public static Hashtable convertStringParsToHashtable(String str) {
        Hashtable ret = new Hashtable();
        if (str != null) {
            // Splitting on a single space leaves empty tokens where spaces repeat; the length
            // check below skips them.
            String[] camera_pars = str.trim().split(" ");
            for (String par : camera_pars) {
                try {
                    if (par.length() > 0) {
                        String[] aux = par.split("=");
                        if (aux.length == 2) {
                            ret.put(aux[0], aux[1]);
                        }
                    }
                } catch (Exception ex) {
                    Logger.trace(DataTools.class, ex);
                }
            }
        }
        return ret;
    }

    /**
     * Decodes one byte as UTF-8. A byte from 0x80 upward is not a complete UTF-8 character on its
     * own, so it decodes to a replacement character.
     */
    public static String convertByteToString(byte b) {
        try {
            return new String(new byte[]{b}, BYTEARRAY_CHARSET);
        } catch (UnsupportedEncodingException ex) {
        }
        return null;
    }

    /**
     * Only the remainder mod 256 is used, so 300 gives the same text as 44.
     */
    public static String convertByteToString(int i) {
        return convertByteToString((byte) (i % 256));
    }

    public static boolean endsWith(byte[] arr, byte[] trailer) {
        // An empty trailer always matches, since the loop below then never runs.
        if (trailer.length > arr.length) {
            return false;
        }
        // The last trailer.length bytes of arr are matched in order: arr {1, 2, 3} matches trailer
        // {2, 3} but not {3, 2}. Both arrays must be non-null.
        for (int i = 0; i < trailer.length; i++) {
            if (arr[arr.length - trailer.length + i] != trailer[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the first header.length bytes of arr equal header in order; an empty header always
     * matches. Both arrays must be non-null.
     */
    public static boolean startsWith(byte[] arr, byte[] header) {
        if (header.length > arr.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (arr[i] != header[i]) {
                return false;
            }
        }

        return true;
    }
    
    // converteste 8 bytes consecutive intr-un long
    public static long convertByteArrayToLong(byte[] arr) {
        return convertByteArrayToLong(arr, 0);
    }

    // converteste 8 bytes consecutive intr-un long
    public static long convertByteArrayToLong(byte[] arr, int start) {
        long ret = 0;
        // Little-endian: the byte at start + 7 is shifted in first and ends up most significant,
        // so {1, 0, 0, 0, 0, 0, 0, 0} gives 1. The masking with 0xff keeps negative bytes from
        // spreading their sign into higher bits. start + 8 must not exceed the array length.
        for (int i = 7; i >= 0; i--) {
            ret <<= 8;
            ret += arr[i + start] & 0xff;
        }
        return ret;
    }

    /**
     * Reads eight bytes from the start of the array in the same little-endian order as
     * convertByteArrayToLong.
     */
    public static double convertByteArrayToDouble(byte[] arr) {
        return convertByteArrayToDouble(arr, 0);
    }

    /**
     * Reinterprets the eight little-endian bytes as the bit pattern of an IEEE 754 double;
     * convertDoubleToByteArray produces the same layout.
     */
    public static double convertByteArrayToDouble(byte[] arr, int start) {
        return Double.longBitsToDouble(convertByteArrayToLong(arr, start));
    }

    public static int convertByteArrayToInt(byte[] arr) {
        return convertByteArrayToInt(arr, 0);
    }

    // converteste 4 bytes consecutive intr-un int
    public static int convertByteArrayToInt(byte[] arr, int start) {
        int ret = 0;
        // Little-endian like the long version: {1, 1, 0, 0} gives 257. start + 4 must not exceed
        // the array length.
        for (int i = 3; i >= 0; i--) {
            ret <<= 8;
            ret += (int) (arr[i + start] & 0xff);
        }
        return ret;
    }

    /**
     * Reads four bytes from position 0 of the array.
     */
    public static float convertByteArrayToFloat(byte[] arr) {
        return convertByteArrayToFloat(arr, 0);
    }

    /**
     * Reinterprets four little-endian bytes as the bit pattern of a float; convertFloatToByteArray
     * writes the same layout.
     */
    public static float convertByteArrayToFloat(byte[] arr, int start) {
        return Float.intBitsToFloat(convertByteArrayToInt(arr, start));
    }

    /**
     * Inverse of convertByteArrayToLong: byteArr[0] receives the lowest byte, so 1 gives {1, 0, 0,
     * 0, 0, 0, 0, 0}.
     */
    public static byte[] convertLongToByteArray(long value) {
        byte[] byteArr = new byte[8];
        for (int i = 0; i < 8; i++) {
            byteArr[i] = (byte) (value & 0xFF);
            // The arithmetic shift copies the sign bit in from the left, but only eight bytes are
            // taken, so the result is the same as with an unsigned shift.
            value >>= 8;
        }
        return byteArr;
    }

    /**
     * Stores the double's raw bit pattern in the same little-endian order that
     * convertByteArrayToDouble reads.
     */
    public static byte[] convertDoubleToByteArray(double value) {
        long l = Double.doubleToLongBits(value);

        return convertLongToByteArray(l);
    }

    /**
     * Counts occurrences of str2 in str1, overlapping ones included, because the search resumes
     * one character after each match: "aaa" contains "aa" twice. Both strings must be non-null.
     */
    public static int countSubstrings(String str1, String str2) {
        int count = 0, index = 0;
        while ((index = str1.indexOf(str2, index)) != -1) {
            // Advancing by one rather than by str2.length() is what makes overlapping matches
            // count.
            index++;
            count++;
        }
        return count;
    }

    /**
     * element is a regular expression, so callers such as convertDecimalToString pass "[.]" to
     * match a literal dot. The result is the number of characters removed, which equals the match
     * count only for one-character matches: "abab" with "ab" gives 4.
     */
    public static int countOccurrences(String str, String element) {
        return (str.length() - str.replaceAll(element, "").length());
    }

    /**
     * str must have at least one character; the first character is lower-cased and the rest kept,
     * so "Name" gives "name".
     */
    public static String setFirstCharToLowerCase(String str) {
        return replaceAt(str, 0, Character.toLowerCase(str.charAt(0)));
    }

    /**
     * str must be non-empty; "name" gives "Name".
     */
    public static String setFirstCharToUpperCase(String str) {
        return replaceAt(str, 0, Character.toUpperCase(str.charAt(0)));
    }

    /**
     * Rebuilds the string with the character at pos replaced; pos must be inside the string:
     * replaceAt("cat", 0, 'b') gives "bat".
     */
    public static String replaceAt(String str, int pos, char c) {
        return str.substring(0, pos) + c + str.substring(pos + 1);
    }

    /**
     * Rebuilds the string without the character at pos: removeAt("cart", 2) gives "cat".
     */
    public static String removeAt(String str, int pos) {
        return str.substring(0, pos) + str.substring(pos + 1);
    }

    public static String capitalizeFirstLetters(String str) {
        StringBuilder result = new StringBuilder(str.length());

        // Splits on single whitespace characters. Tabs and newlines become spaces in the output.
        // Two separators in a row produce an empty word, which is kept as an empty word.
        String[] words = str.split("\\s");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(" ");
            }
            if (words[i].length() > 0) {
                // Only the first character of each word is upper-cased and the rest is kept as it
                // is, so "hELLO world" gives "HELLO World".
                result.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1));
            }
        }

        return result.toString();
    }

    /**
     * Cuts the text form of value to at most decimals digits after the dot, without rounding:
     * 3280.35631 with 2 gives "3280.35", and 1.5 with 2 stays "1.5". Text with more than one dot,
     * an exponent such as "1.0E10", or a non-digit after the dot is returned unchanged.
     */
    public static String convertDecimalToString(Object value, int decimals) {
        String str = String.valueOf(value);

        // cleanup first decimals
        if (DataTools.countOccurrences(str, "[.]") == 1 
        		&& !(str.contains("E") || str.contains("e"))) {
            int index = str.indexOf(".");
            // Any non-digit after the dot, for example a unit suffix, stops the cut and returns
            // the text untouched.
            for (int i = index + 1; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c < '0' || c > '9') {
                    return str;
                }
            }
            
            // The cut position is capped at the string length, so a value with fewer decimals than
            // requested is kept whole; decimals 0 keeps the dot itself, as in "12.".
            final int last = Math.min(index + 1 + decimals, str.length());

            // format of type 3280.35631169245232347 -> keeps first decimals
            str = str.substring(0, last);
        }

        return str;
    }

    /**
     * Scales by 10^decimals, rounds half up to a whole number and scales back: 1.236 with 2 gives
     * round(123.6) = 124, then 1.24. Binary floating point can make values that look like exact
     * halves round down.
     */
    public static double roundDouble(double value, int decimals) {
        return Math.round(value * Math.pow(10.0d, decimals)) / Math.pow(10.0d, decimals);
    }

    /**
     * NaN and infinities skip rounding and formatting and come back as "NaN" or "Infinity". Other
     * values are rounded first and then formatted with exactly decimal_digits digits after the
     * separator.
     */
    public static String convertRoundedDoubleToString(double d, int decimal_digits) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return String.valueOf(d);
        } else {
            return convertDoubleToString(roundDouble(d, decimal_digits), decimal_digits);
        }
    }

    public static double convertStringToDouble(String str) {
        try {
            // A plain parse is tried first; if it fails the commas are replaced by dots and
            // parsing is tried again, so "3,5" gives 3.5. A failure of the second attempt throws
            // NumberFormatException to the caller, and a null string throws too.
            return Double.valueOf(str);
        } catch (Exception ex) {
        }

        // try the str with symbol "," replaced by "."
        return Double.valueOf(str.replace(",", "."));
    }

    public static float convertStringToFloat(String str) {
        try {
            // Same two-step parse as convertStringToDouble: "2,25" gives 2.25f on the second
            // attempt.
            return Float.valueOf(str);
        } catch (Exception ex) {
        }

        // try the str with symbol "," replaced by "."
        return Float.valueOf(str.replace(",", "."));
    }

    /**
     * Character.MIN_VALUE means that no group separator is given and the locale's is kept.
     */
    private static DecimalFormat getDecimalFormat(char decimal_separator, int min_decimal_digits, int max_decimal_digits) {
        return getDecimalFormat(decimal_separator, min_decimal_digits, max_decimal_digits, false, Character.MIN_VALUE);
    }

    /**
     * Builds a number format from the default locale. Character.MIN_VALUE for a separator and a
     * negative digit count both mean that the locale's setting is kept.
     */
    private static DecimalFormat getDecimalFormat(
            char decimal_separator,
            int min_decimal_digits,
            int max_decimal_digits,
            boolean grouping,
            char group_separator) {
        DecimalFormat format = (DecimalFormat) DecimalFormat.getNumberInstance();
        // The format hands out a copy of its symbols, so the changes below take effect only
        // through setDecimalFormatSymbols at the end.
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        if (min_decimal_digits >= 0) {
            format.setMinimumFractionDigits(min_decimal_digits);
        }
        if (max_decimal_digits >= 0) {
            format.setMaximumFractionDigits(max_decimal_digits);
        }

        if (decimal_separator != Character.MIN_VALUE) {
            // Example: in a locale whose grouping is ',' and decimal is '.', asking for ',' as
            // decimal separator makes '.' the grouping separator.
            if (symbols.getGroupingSeparator() == decimal_separator) {
                // We can't set the decimal separator to an alredy used grouping symbol
                // so the grouping symbol takes the former decimal separator
                char former_decimal_separator = symbols.getDecimalSeparator();
                symbols.setDecimalSeparator(decimal_separator);
                symbols.setGroupingSeparator(former_decimal_separator);
            } else {
                symbols.setDecimalSeparator(decimal_separator);
            }
        }

        // An explicit group separator is applied after the swap above, so it wins over the
        // swapped-in character.
        if (group_separator != Character.MIN_VALUE) {
            symbols.setGroupingSeparator(group_separator);
        }

        // Whole numbers are printed without a trailing separator; with grouping off, 1234567.5
        // formats as "1234567.5" rather than "1,234,567.5".
        format.setDecimalSeparatorAlwaysShown(false);
        format.setGroupingUsed(grouping);
        format.setDecimalFormatSymbols(symbols);

        return format;
    }

    /**
     * Uses the locale's separator and the default fraction limits of the number format.
     */
    public static String convertDoubleToString(double d) {
        return convertDoubleToString(d, Character.MIN_VALUE, -1);
    }

    /**
     * A char argument selects the separator overloads; the digit limits stay at the locale
     * defaults.
     */
    public static String convertDoubleToString(double d, char decimal_separator) {
        return convertDoubleToString(d, decimal_separator, -1);
    }

    /**
     * Uses decimal_digits as both minimum and maximum, so 1.5 with 2 gives "1.50" in a locale
     * using '.'.
     */
    public static String convertDoubleToString(double d, int decimal_digits) {
        return convertDoubleToString(d, Character.MIN_VALUE, decimal_digits);
    }

    /**
     * Fixed digit count with optional grouping of the integer part, as in "1,234.50" when grouping
     * is on.
     */
    public static String convertDoubleToString(double d, int decimal_digits, boolean group_separator) {
        return convertDoubleToString(d, Character.MIN_VALUE, decimal_digits, group_separator);
    }

    /**
     * Minimum and maximum are the same, so the output always has exactly decimal_digits digits
     * after the separator, padded with zeros or rounded.
     */
    public static String convertDoubleToString(double d, char decimal_separator, int decimal_digits) {
        return convertDoubleToString(d, decimal_separator, decimal_digits, decimal_digits);
    }

    public static String convertDoubleToString(double d, char decimal_separator, int decimal_digits, boolean group_separator) {
        return convertDoubleToString(d, decimal_separator, decimal_digits, decimal_digits, group_separator);
    }

    /**
     * The output has between min_decimal_digits and max_decimal_digits fraction digits: 1.5 with 0
     * and 3 gives "1.5", while 1.23456 gives "1.235" under the format's default half-even
     * rounding.
     */
    public static String convertDoubleToString(double d, int min_decimal_digits, int max_decimal_digits) {
        return convertDoubleToString(d, Character.MIN_VALUE, min_decimal_digits, max_decimal_digits);
    }

    /**
     * Grouping is off in this overload.
     */
    public static String convertDoubleToString(
            double d,
            char decimal_separator,
            int min_decimal_digits,
            int max_decimal_digits) {
        return convertDoubleToString(d, decimal_separator, min_decimal_digits, max_decimal_digits, false);
    }

    public static String convertDoubleToString(
            double d,
            char decimal_separator,
            int min_decimal_digits,
            int max_decimal_digits,
            boolean group_separator) {
        // DecimalFormat would print NaN and infinity with locale symbols, so these values use
        // String.valueOf instead, giving "NaN", "Infinity" and "-Infinity".
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return String.valueOf(d);
        }

        // The group separator character itself is left to the locale here; only whether grouping
        // is used comes from the argument.
        DecimalFormat format = getDecimalFormat(
                decimal_separator,
                min_decimal_digits,
                max_decimal_digits,
                group_separator,
                Character.MIN_VALUE);

        return format.format(d);
    }

    /**
     * Float counterpart of convertDoubleToString; each overload mirrors the double one with the
     * same arguments and defaults.
     */
    public static String convertFloatToString(float d) {
        return convertFloatToString(d, Character.MIN_VALUE, -1);
    }

    /**
     * Uses the given decimal separator and the locale's default digit limits.
     */
    public static String convertFloatToString(float f, char decimal_separator) {
        return convertFloatToString(f, decimal_separator, -1);
    }

    /**
     * Exactly decimal_digits digits after the separator, with the locale's separator.
     */
    public static String convertFloatToString(float f, int decimal_digits) {
        return convertFloatToString(f, Character.MIN_VALUE, decimal_digits);
    }

    /**
     * Fixed digit count with optional grouping.
     */
    public static String convertFloatToString(float f, int decimal_digits, boolean group_separator) {
        return convertFloatToString(f, Character.MIN_VALUE, decimal_digits, group_separator);
    }

    /**
     * Minimum and maximum fraction digits are both decimal_digits.
     */
    public static String convertFloatToString(float f, char decimal_separator, int decimal_digits) {
        return convertFloatToString(f, decimal_separator, decimal_digits, decimal_digits);
    }

    /**
     * Fixed digit count, given separator and optional grouping.
     */
    public static String convertFloatToString(float f, char decimal_separator, int decimal_digits, boolean group_separator) {
        return convertFloatToString(f, decimal_separator, decimal_digits, decimal_digits, group_separator);
    }

    /**
     * Fraction digits between the two limits, locale separator, no grouping.
     */
    public static String convertFloatToString(float f, int min_decimal_digits, int max_decimal_digits) {
        return convertFloatToString(f, Character.MIN_VALUE, min_decimal_digits, max_decimal_digits);
    }

    /**
     * Grouping is off in this overload.
     */
    public static String convertFloatToString(
            float f,
            char decimal_separator,
            int min_decimal_digits,
            int max_decimal_digits) {
        return convertFloatToString(f, decimal_separator, min_decimal_digits, max_decimal_digits, false);
    }

    public static String convertFloatToString(
            float f,
            char decimal_separator,
            int min_decimal_digits,
            int max_decimal_digits,
            boolean group_separator) {
        // NaN and infinities bypass the formatter and use String.valueOf, as in the double
        // version.
        if (Float.isNaN(f) || Float.isInfinite(f)) {
            return String.valueOf(f);
        }
        DecimalFormat format = getDecimalFormat(
                decimal_separator,
                min_decimal_digits,
                max_decimal_digits,
                group_separator,
                Character.MIN_VALUE);

        // The float is widened to double for formatting, so the digits come from the float's exact
        // binary value: 0.1f with 8 digits prints "0.10000000" only up to its real precision,
        // showing more digits past that.
        return format.format(f);
    }

    /**
     * Formats a whole number with the locale's separators; with group_separator true, 1234567
     * gives "1,234,567" in a locale using ',' and groups of three.
     */
    public static String convertIntegerToString(int i, boolean group_separator) {
        DecimalFormat format = getDecimalFormat(
                Character.MIN_VALUE,
                -1,
                -1,
                group_separator,
                Character.MIN_VALUE);

        return format.format(i);
    }

    /**
     * Grouping is always on and the given character separates the groups: 1234567 with '.' gives
     * "1.234.567" under the locale's grouping size.
     */
    public static String convertIntegerToString(int i, char group_separator) {
        DecimalFormat format = getDecimalFormat(
                Character.MIN_VALUE,
                -1,
                -1,
                true,
                group_separator);

        return format.format(i);
    }

    /**
     * Little-endian like convertIntToByteArray's reader: 257 gives {1, 1, 0, 0}, the inverse of
     * convertByteArrayToInt.
     */
    public static byte[] convertIntToByteArray(int value) {
        byte[] byteArr = new byte[4];
        for (int i = 0; i < 4; i++) {
            byteArr[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        return byteArr;
    }

    /**
     * Maps a letter to its 1-based position: 'C' and 'c' both give 3. Character.getType also
     * reports letters outside A to Z as upper or lower case, and those give their offset from 'A'
     * or 'a'. Non-letters give -1.
     */
    public static int convertLetterToIndex(char letter) {
        switch (Character.getType(letter)) {
            case Character.UPPERCASE_LETTER:
                return (letter - 'A') + 1;
            case Character.LOWERCASE_LETTER:
                return (letter - 'a') + 1;
            default:
                return -1;
        }
    }

    /**
     * Inverse of convertLetterToIndex for upper case: 3 gives 'C'. No range check is made, so 0
     * gives the character just before 'A'.
     */
    public static char convertIndexToLetter(int index) {
        return ((char) ('A' + index - 1));
    }

    /**
     * Linear search with equals; a null array gives false, and a null str never matches.
     */
    public static boolean contains(String[] array, String str) {
        if (array != null) {
            for (String s : array) {
                // A null entry in array never matches.
                if (s != null && s.equals(str)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search; a null array gives false.
     */
    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int i : array) {
                if (value == i) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the float's raw bit pattern as four little-endian bytes, the layout
     * convertByteArrayToFloat reads.
     */
    public static byte[] convertFloatToByteArray(float value) {
        int i = Float.floatToIntBits(value);
        return convertIntToByteArray(i);
    }

    /**
     * Element-by-element equality; a null on either side, even both null, gives false, and
     * different lengths give false.
     */
    public static boolean isEqual(byte[] arr1, byte[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEqual(char[] arr1, char[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEqual(int[] arr1, int[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEqual(boolean[] arr1, boolean[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses primitive comparison, so an array holding NaN never equals itself, while 0.0 and -0.0
     * count as equal.
     */
    public static boolean isEqual(double[] arr1, double[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same comparison rules as the double version: NaN never matches, and 0.0f matches -0.0f.
     */
    public static boolean isEqual(float[] arr1, float[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEqual(long[] arr1, long[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEqual(short[] arr1, short[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (arr1[i] != arr2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares with equals, so arr1 must hold no null element; a null in arr2 facing a non-null
     * element only gives false.
     */
    public static boolean isEqual(Object[] arr1, Object[] arr2) {
        if (arr1 == null || arr2 == null) {
            return false;
        }

        if (arr1.length != arr2.length) {
            return false;
        }
        for (int i = 0; i < arr1.length; i++) {
            if (!arr1[i].equals(arr2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Collects matrix[i][column] from every row. Only the first row's length is checked; a shorter
     * later row or a negative column throws. An empty matrix gives an empty array, and a column
     * past the first row gives null.
     */
    public static Object[] getColumn(Object[][] matrix, int column) {
        if (matrix == null) {
            return null;
        }

        int size = matrix.length;
        // Checking size first avoids reading matrix[0] when the matrix has no rows.
        if ((size > 0) && (column >= matrix[0].length)) {
            return null;
        }
        Object[] ret = new Object[size];
        for (int i = 0; i < size; i++) {
            ret[i] = matrix[i][column];
        }
        return ret;
    }

    /**
     * Same rules as the Object version, for double rows.
     */
    public static double[] getColumn(double[][] matrix, int column) {
        if (matrix == null) {
            return null;
        }

        int size = matrix.length;
        if ((size > 0) && (column >= matrix[0].length)) {
            return null;
        }
        double[] ret = new double[size];
        for (int i = 0; i < size; i++) {
            ret[i] = matrix[i][column];
        }
        return ret;
    }

    /**
     * Same rules as the Object version, for int rows.
     */
    public static int[] getColumn(int[][] matrix, int column) {
        if (matrix == null) {
            return null;
        }

        int size = matrix.length;
        if ((size > 0) && (column >= matrix[0].length)) {
            return null;
        }
        int[] ret = new int[size];
        for (int i = 0; i < size; i++) {
            ret[i] = matrix[i][column];
        }
        return ret;
    }

    /**
     * Same rules as the Object version, for byte rows.
     */
    public static byte[] getColumn(byte[][] matrix, int column) {
        if (matrix == null) {
            return null;
        }

        int size = matrix.length;
        if ((size > 0) && (column >= matrix[0].length)) {
            return null;
        }
        byte[] ret = new byte[size];
        for (int i = 0; i < size; i++) {
            ret[i] = matrix[i][column];
        }
        return ret;
    }    
    
    
    // Roman numbers conversions
    private static int[] roman_numbers =
        new int[]{1000, 900, 500, 400,
            100, 90, 50, 40,
            10, 9, 5, 4, 1};

    /**
     * Pairs by index with roman_numbers above, from the largest value down, including the
     * subtractive pairs such as "CM" for 900, so the greedy loop in convertArabicToRoman never has
     * to write four of a symbol.
     */
    private static String[] roman_letters =
        new String[]{"M", "CM", "D", "CD",
            "C", "XC", "L", "XL",
            "X", "IX", "V", "IV", "I"};

    /**
     * Maps one upper-case Roman symbol to its value; any other character, lower case included,
     * gives -1. convertRomanToArabic upper-cases the text first.
     */
    private static int roman_letter_to_number(char letter) {
        switch (letter) {
            case 'M':
                return 1000;
            case 'D':
                return 500;
            case 'C':
                return 100;
            case 'L':
                return 50;
            case 'X':
                return 10;
            case 'V':
                return 5;
            case 'I':
                return 1;
        }
        return -1;
    }

    // converts an integer to a roman number
    public static String convertArabicToRoman(int arabic) throws InvalidParametersException {
        // 3999 is the limit because no symbol above M exists and four M in a row is not written.
        if (arabic < 1 || arabic > 3999) {
            throw new InvalidParametersException();
        }

        String roman = "";
        int n = arabic;
        // Greedy conversion: the largest value that still fits is taken repeatedly. 1994 gives M
        // (994 left), CM (94), XC (4), IV, so "MCMXCIV".
        for (int i = 0; i < roman_numbers.length; i++) {
            while (n >= roman_numbers[i]) {
                roman += roman_letters[i];
                n -= roman_numbers[i];
            }
        }

        return roman;
    }

    // convert a Roman number to arabic integer
    public static int convertRomanToArabic(String roman) throws InvalidParametersException {
        // A non-null string is required; an empty one is rejected.
        if (roman.length() == 0) {
            throw new InvalidParametersException();
        }

        // Upper-casing first lets "mcmiv" parse the same as "MCMIV".
        roman = roman.toUpperCase();

        int i = 0;
        int arabic = 0;
        while (i < roman.length()) {
            char letter = roman.charAt(i);
            int number = roman_letter_to_number(letter);
            if (number < 0) {
                throw new InvalidParametersException();
            }

            // i has moved to the next symbol; if none is left, the current value is added as it
            // is.
            if (++i == roman.length()) {
                arabic += number;
                continue;
            }

            int nextNumber = roman_letter_to_number(roman.charAt(i));
            // A smaller value before a larger one forms a subtractive pair that consumes both
            // symbols. Tracing "MCMIV": M before C adds 1000, CM adds 900, IV adds 4, total 1904.
            // An invalid next character maps to -1, never larger, so it is rejected when the loop
            // reaches it.
            if (nextNumber > number) {
                arabic += nextNumber - number;
                i++;
            } else {
                arabic += number;
            }
        }

        // Repeated symbols can still add up past the range that convertArabicToRoman produces, so
        // such totals are rejected here.
        if (arabic > 3999) {
            throw new InvalidParametersException();
        }
        return arabic;
    }

    /**
     * Widens every int to double; a null array gives null.
     */
    public static double[] convertIntArrayToDoubleArray(int[] array) {
        if (array == null) {
            return null;
        }

        double[] ret = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = (double) array[i];
        }
        return ret;
    }

    /**
     * Widens every short to double, keeping the sign.
     */
    public static double[] convertShortArrayToDoubleArray(short[] array) {
        if (array == null) {
            return null;
        }

        double[] ret = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = (double) array[i];
        }
        return ret;
    }

    /**
     * Bytes keep their sign here, so -1 becomes -1.0, unlike convertByteArrayToIntArray, which
     * reads bytes as unsigned.
     */
    public static double[] convertByteArrayToDoubleArray(byte[] array) {
        if (array == null) {
            return null;
        }

        double[] ret = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = (double) array[i];
        }
        return ret;
    }

    /**
     * Uses each element's toString; null elements stay null instead of becoming "null".
     */
    public static String[] convertObjectArrayToStringArray(Object[] array) {
        if (array == null) {
            return null;
        }

        String[] ret = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = array[i] == null ? null : array[i].toString();
        }
        return ret;
    }

    /**
     * The element references are copied into an Object array; the strings themselves are shared.
     */
    public static Object[] convertStringArrayToObjectArray(String[] array) {
        if (array == null) {
            return null;
        }

        Object[] ret = new Object[array.length];
        System.arraycopy(array, 0, ret, 0, array.length);
        return ret;
    }

    /**
     * Each element is turned into text and parsed with convertStringToDouble, so "3,5" is
     * accepted. A null element becomes "null", which fails to parse and throws.
     */
    public static double[] convertObjectArrayToDoubleArray(Object[] array) {
        if (array == null) {
            return null;
        }

        double[] ret = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = convertStringToDouble(String.valueOf(array[i]));
        }
        return ret;
    }

    /**
     * Big-endian, unlike convertByteArrayToInt: {0, 0, 1, 2} gives 258. Trailing bytes beyond a
     * multiple of four are ignored, and array must be non-null.
     */
    public static int[] castByteArrayToIntArray(byte[] array) {
        int[] ret = new int[array.length / 4];
        for (int i = 0; i < ret.length; i++) {
            // The first byte needs no mask, since shifting it by 24 pushes its sign-extension bits
            // out of the int.
            ret[i] = (array[4 * i] << 24)
                    + ((array[4 * i + 1] & 0xFF) << 16)
                    + ((array[4 * i + 2] & 0xFF) << 8)
                    + (array[4 * i + 3] & 0xFF);
        }

        return ret;
    }

    /**
     * Writes each int as four big-endian bytes, the layout castByteArrayToIntArray reads, so the
     * two round-trip.
     */
    public static byte[] castIntArrayToByteArray(int[] array) {
        byte[] ret = new byte[array.length * 4];
        for (int i = 0; i < array.length; i++) {
            int value = array[i];
            ret[4 * i] = (byte) (value >>> 24);
            ret[4 * i + 1] = (byte) (value >>> 16);
            ret[4 * i + 2] = (byte) (value >>> 8);
            ret[4 * i + 3] = (byte) value;
        }

        return ret;
    }

    /**
     * Each byte is read as unsigned, so -1 becomes 255.
     */
    public static int[] convertByteArrayToIntArray(byte[] array) {
        if (array == null) {
            return null;
        }

        int[] ret = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = convertUnsignedByteToInt(array[i]);
        }
        return ret;
    }

    /**
     * Adds 256 to negative bytes: -1 gives 255 and -128 gives 128.
     */
    public static int convertUnsignedByteToInt(byte b) {
        return (b < 0) ? 256 + b : (int) b;
    }

    /**
     * Adds 65536 to negative shorts: -1 gives 65535.
     */
    public static int convertUnsignedShortToInt(short s) {
        return (s < 0) ? 65536 + s : (int) s;
    }

    /**
     * Adds 2^32 to negative ints: -1 gives 4294967295.
     */
    public static long convertUnsignedIntToLong(int i) {
        return (i < 0) ? 0x0000000100000000L + i : (long) i;
    }

    /**
     * Keeps only the low 8 bits of each value: 255 becomes -1 and 256 becomes 0. Values 0 to 255
     * round-trip with convertByteArrayToIntArray.
     */
    public static byte[] convertIntArrayToByteArray(int[] array) {
        if (array == null) {
            return null;
        }

        byte[] ret = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = (byte) array[i];
        }
        return ret;
    }

    /**
     * Sorts in place with a collator built from the rule string. Any exception from building the
     * collator or sorting is swallowed, so the caller cannot tell whether the array was sorted.
     */
    public static void orderStringArray(String[] data) {
        try {
            Arrays.sort(data, new RuleBasedCollator("< a < b < c < d"));
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the keys in natural order as a new array; a null table gives null.
     */
    public static Object[] getHashtableKeysOrdered(Hashtable ht) {
        try {
            if (ht == null) {
                return null;
            }

            Vector vector = new Vector(ht.keySet());
            // Keys that are not mutually comparable make the sort throw; that exception is
            // swallowed and the keys are returned in whatever order the vector holds.
            try {
                Collections.sort(vector);
            } catch (Exception ex) {
            }

            return vector.toArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Formats the current moment with the mask in the default time zone.
     */
    public static String getCurTimeStr(String mask) {
        return getTimeStr(mask, System.currentTimeMillis());
    }
    
    /**
     * The mask from MessageManager formats only the time of day, which wraps every 24 hours, so
     * whole days are prefixed separately: 90,000,000 ms is one day and one hour, giving "1d "
     * followed by the one-hour text. Spans under a day have no prefix.
     */
    public static String getTimespanStr(long milis) {
    	String ret = getTimespanStr(MessageManager.getTimeFormat(), milis);
    	// 86,400,000 ms per day; the product fits in an int, and the division is done in long
    	// arithmetic.
    	final long days = milis / (1000 * 60 * 60 * 24);
    	if (days > 0L) {
    		ret = days + "d " + ret;
    	}
    	return ret;
    }

    public static String getTimespanStr(String mask, long milis) {
    	// The span is formatted as a time of day in UTC, so 9,000 ms gives "00:00:09".
    	SimpleDateFormat date_format = new SimpleDateFormat(mask);
    	date_format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	return date_format.format(new Date(milis));
    }
    
    /**
     * Uses the default time zone, unlike getTimespanStr, which formats in UTC.
     */
    public static String getTimeStr(String mask, long milis) {
        Date time = new Date(milis);
        SimpleDateFormat date_format = new SimpleDateFormat(mask);
        return date_format.format(time);
    }

    /**
     * Formats the date with the mask in the default time zone.
     */
    public static String getTimeStr(String mask, Date date) {
        SimpleDateFormat date_format = new SimpleDateFormat(mask);
        return date_format.format(date);
    }

    public static String getTimeStr(String mask, Calendar calendar) {
        return getTimeStr(mask, convertCalendarToDate(calendar));
    }

    /**
     * Returns a Calendar in the default time zone and locale set to the date's moment.
     */
    public static Calendar convertDateToCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static Date convertCalendarToDate(Calendar calendar) {
        return calendar.getTime();
    }

    /**
     * Parses with the mask and wraps the result in a Calendar; a parse failure gives null.
     */
    public static Calendar convertStringToCalendar(String mask, String date) {
        Date aux = convertStringToDate(mask, date);
        if (aux == null) {
            return null;
        } else {
            return convertDateToCalendar(aux);
        }
    }

    /**
     * Any parse failure, a bad mask or a null argument gives null instead of an exception.
     */
    public static Date convertStringToDate(String mask, String date) {
        try {
            SimpleDateFormat date_format = new SimpleDateFormat(mask);
            return date_format.parse(date);
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Captures the full printStackTrace output, including causes, as one string.
     */
    public static String getStackTrace(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    /**
     * A negative limit means every frame is printed.
     */
    public static String getSimpleStackTrace(Throwable throwable) {
        return getSimpleStackTrace(throwable, -1);
    }

    /**
     * Prints the throwable's own line and its frames only, not its causes. With max_rows 2 and
     * five frames the output is the header, two "\tat" lines and "...". max_rows 0 prints the
     * header and "..." when any frame exists.
     */
    public static String getSimpleStackTrace(Throwable throwable, int max_rows) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        printWriter.println(throwable);
        StackTraceElement[] trace = throwable.getStackTrace();

        int num_rows = trace.length;
        if (max_rows >= 0) {
            num_rows = Math.min(max_rows, num_rows); // at most max_rows rows
        }

        for (int i = 0; i < num_rows; i++) {
            printWriter.println("\tat " + trace[i]);
        }

        if (num_rows < trace.length) { // if we printed first max_rows, indicate that we've skipped some rows in the end
            printWriter.println("...");
        }

        return writer.toString();
    }

    // convert data from an object of a class to another class
    public static Object convertClass(Object origin, Class target) throws DataException.UnsupportedClassConversionException {
        // Decision order: null passes through, an instance of target is returned as is, String
        // targets use toString, a boxed or primitive origin bound for a boxed or primitive target
        // goes through its text, strings are parsed by target type, and array-to-array copies
        // element by element. Anything else throws UnsupportedClassConversionException; parsing
        // errors such as NumberFormatException propagate unchanged.
        if (origin == null) {
            return null;
        }

        // if the object is already instance of the target class, no conversion is performed
        if (target.isInstance(origin)) {
            // isInstance is always false for a primitive class such as int.class, so an Integer
            // bound for int.class continues to the text-based path below.
            return origin;
        }

        // target class is String
        if (target == String.class) {
            // if the origin object is an array, return a string separated by array separator
            if (origin.getClass().isArray()) {
                // The separator is written before the first element and after every element: {1,
                // 2} with ";" gives ";1;2;".
                final int size = Array.getLength(origin);
                final String sep = MessageManager.getArraySeparator();
                final StringBuffer string_buffer = new StringBuffer(Math.max(16, 2 * size));
                string_buffer.append(sep);
                for (int i = 0; i < size; i++) {
                    string_buffer.append(Array.get(origin, i));
                    string_buffer.append(sep);
                }
                return string_buffer.toString();
            } else {
                return origin.toString();
            }
        }

        // isPrimitive counts both primitive types and their wrappers, including Void.
        final boolean origin_primitive = isPrimitive(origin.getClass());
        final boolean target_primitive = isPrimitive(target);

        // Converting through text lets any boxed number reach any other numeric target: Integer 5
        // to Long gives "5", then 5L. Double 2.5 to Integer gives "2.5", which Integer.valueOf
        // rejects with NumberFormatException.
        if (origin_primitive && target_primitive) {
            origin = origin.toString();
        }

        // origin class is string
        if (origin.getClass() == String.class) {
            String str_origin = (String)origin;
            if (target_primitive == false) { // non primitive target classes
                if (target.isEnum() == true) {
                    // An unknown constant name makes Enum.valueOf throw IllegalArgumentException,
                    // which propagates.
                    return Enum.valueOf(target, str_origin);
                } else if (target.isArray() && str_origin.contains(MessageManager.getArraySeparator())) {
                    str_origin = str_origin.trim();
                    // String.split treats the separator as a regular expression and drops trailing
                    // empty pieces.
                    final String[] pars = str_origin.split(MessageManager.getArraySeparator());

                    // split on an empty string would return one empty piece, so an empty trimmed
                    // string is forced to length 0.
                    final int lenght = (str_origin.length() == 0) ? 0 : pars.length;
                    final Class target_elem = target.getComponentType();
                    final Object ret = Array.newInstance(target_elem, lenght);

                    // Each piece is parsed according to the component type. Unlike the
                    // single-value path, Boolean.valueOf here turns anything other than "true", in
                    // any case, into false, and a primitive char needs a one-character piece or
                    // the piece falls through to the exception.
                    for (int i = 0; i < lenght; i++) {
                        if (target_elem == Integer.TYPE) {
                            Array.setInt(ret, i, Integer.valueOf(pars[i]));
                        } else if (target_elem == Integer.class) {
                            Array.set(ret, i, Integer.valueOf(pars[i]));
                        }
                        else if (target_elem == Long.TYPE) {
                            Array.setLong(ret, i, Long.valueOf(pars[i]));
                        } else if (target_elem == Long.class) {
                            Array.set(ret, i, Long.valueOf(pars[i]));
                        } else if (target_elem == Float.TYPE) {
                            Array.setFloat(ret, i, convertStringToFloat(pars[i]));
                        } else if (target_elem == Float.class) {
                            Array.set(ret, i, convertStringToFloat(pars[i]));
                        } else if (target_elem == Double.TYPE) {
                            Array.setDouble(ret, i, convertStringToDouble(pars[i]));
                        } else if (target_elem == Double.class) {
                            Array.set(ret, i, convertStringToDouble(pars[i]));
                        } else if (target_elem == Boolean.TYPE) {
                            Array.setBoolean(ret, i, Boolean.valueOf(pars[i]));
                        } else if (target_elem == Boolean.class) {
                            Array.set(ret, i, Boolean.valueOf(pars[i]));
                        } else if (target_elem == Character.TYPE && pars[i].length() == 1) {
                            Array.setChar(ret, i, pars[i].charAt(0));
                        } else if (target_elem == Character.class) {
                            Array.set(ret, i, pars[i].charAt(0));
                        } else if (target_elem == Byte.TYPE) {
                            Array.setByte(ret, i, Byte.valueOf(pars[i]));
                        } else if (target_elem == Byte.class) {
                            Array.set(ret, i, Byte.valueOf(pars[i]));
                        } else if (target_elem == Short.TYPE) {
                            Array.setShort(ret, i, Short.valueOf(pars[i]));
                        } else if (target_elem == Short.class) {
                            Array.set(ret, i, Short.valueOf(pars[i]));
                        } else if (target_elem == String.class) {
                            Array.set(ret, i, pars[i]);
                        } else if (target_elem.isEnum() == true) {
                            Array.set(ret, i, Enum.valueOf(target_elem, pars[i]));
                        } else if (isStringSerializable(target_elem)) {
                            // A failing fromString call is swallowed, so that element keeps its
                            // default, null.
                            try {
                                final Method from_string = getFactoryMethodFromString(target_elem);
                                final Object value = from_string.invoke(null, pars[i]);
                                Array.set(ret, i, value);
                            } catch (Exception ex) {
                            }
                        } else { // unknown target class
                            // Thrown from inside the loop at the first element whose type has no
                            // rule, so no partial array is returned.
                            throw new DataException.UnsupportedClassConversionException();
                        }
                    }
                    return ret;
                } else { // target isn't an array
                    // search a factory method whit only one string parameter
                    try {
                        // we get the method ...
                        Method from_string = getFactoryMethodFromString(target);
                        // Only a public static fromString(String) qualifies; a missing method or a
                        // failing call falls through to the exception at the end.
                        if (from_string != null) {
                            // ... we invoke it ...
                            return from_string.invoke(null, origin); // ... and return the instantiated object
                        }
                    } catch (Exception ex) {
                    }
                }
            } else { // target is primitive
                // Integer, Long, Byte and Short use the strict valueOf parsers, while Float and
                // Double also accept a comma as the decimal separator.
                if (target == Integer.class || target == Integer.TYPE) { // Integer
                    return Integer.valueOf(str_origin);
                } else if (target == Long.class || target == Long.TYPE) { // Long
                    return Long.valueOf(str_origin);
                } else if (target == Float.class || target == Float.TYPE) { // Float
                    return convertStringToFloat(str_origin);
                } else if (target == Double.class || target == Double.TYPE) { // Double
                    return convertStringToDouble(str_origin);
                } else if (target == Boolean.class || target == Boolean.TYPE) { // Boolean
                    // Accepts "true" or "false" in any case and "1" or "0"; any other text reaches
                    // the exception at the end.
                    if (str_origin.toLowerCase().equals("false") || str_origin.equals("0")) {
                        return false;
                    } else if (str_origin.toLowerCase().equals("true") || str_origin.equals("1")) {
                        return true;
                    }
                } else if ((target == Character.class || target == Character.TYPE) && str_origin.length() == 1) { // Character
                    return str_origin.charAt(0);
                } else if (target == Byte.class || target == Byte.TYPE) { // Byte
                    return Byte.valueOf(str_origin);
                } else if (target == Short.class || target == Short.TYPE) { // Short
                    return Short.valueOf(str_origin);
                }
            }
        } else { // origin isn't a string
            // Only array-to-array conversion is supported for non-string origins; other pairs such
            // as Integer to an unrelated class end in the exception.
            if (target.isArray() && origin.getClass().isArray()) {
                try {
                    // we create a new array and set its components
                    final int lenght = Array.getLength(origin);
                    final Class target_elem = target.getComponentType();
                    final Object ret = Array.newInstance(target_elem, lenght);

                    // Array.set unboxes and widens for primitive targets, so Integer[] to int[]
                    // and int[] to long[] work. An element that does not fit throws, and the catch
                    // below sends that case to the final exception.
                    for (int i = 0; i < lenght; i++) {
                        Object val = Array.get(origin, i);
                        Array.set(ret, i, val);
                    }

                    return ret;
                } catch (Exception ex) {
                }
            }
        }

        // if it reaches here, it's not possible to convert the origin object to the target class.
        throw new DataException.UnsupportedClassConversionException();
    }

    /**
     * Returns the public static fromString(String) method of c, inherited ones included, or null
     * when there is none or it is an instance method; the lookup's exceptions are turned into
     * null.
     */
    public static Method getFactoryMethodFromString(Class c) {
        // search a factory method whit a string parameter
        try {
            // we get the method ...
            final Method from_string = c.getMethod("fromString", String.class);
            if (from_string == null) {
                return null;
            }
            final Object[] pars = new Object[1];
            // check if the method is of type factory (static)
            if (Modifier.isStatic(from_string.getModifiers()) == false) {
                return null;
            }

            return from_string;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A class counts as string-serializable when convertClass can build it from text through a
     * static fromString.
     */
    public static boolean isStringSerializable(Class c) {
        return (getFactoryMethodFromString(c) != null);
    }

    /**
     * Equality that compares primitive arrays by content. A null on either side gives false, and
     * objects of different runtime classes are never equal, so Integer 1 and Long 1 differ, and so
     * do a String[] and an Object[] with the same elements.
     */
    public static boolean isEqual(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            return false;
        }

        final Class c = obj1.getClass();
        // Exact class match: a subclass instance never equals a superclass instance here, even if
        // equals would say so.
        if (c == obj2.getClass()) {
            if (c == byte[].class) {
                return isEqual((byte[]) obj1, (byte[]) obj2);
            } else if (c == char[].class) {
                return isEqual((char[]) obj1, (char[]) obj2);
            } else if (c == boolean[].class) {
                return isEqual((boolean[]) obj1, (boolean[]) obj2);
            } else if (c == double[].class) {
                return isEqual((double[]) obj1, (double[]) obj2);
            } else if (c == float[].class) {
                return isEqual((float[]) obj1, (float[]) obj2);
            } else if (c == short[].class) {
                return isEqual((short[]) obj1, (short[]) obj2);
            } else if (c == int[].class) {
                return isEqual((int[]) obj1, (int[]) obj2);
            } else if (c == long[].class) {
                return isEqual((long[]) obj1, (long[]) obj2);
            } else if (c == byte.class) {
                return ((Byte) obj1 == (Byte) obj2);
            } else if (c == char.class) {
                return ((Character) obj1 == (Character) obj2);
            } else if (c == boolean.class) {
                return ((Boolean) obj1 == (Boolean) obj2);
            } else if (c == double.class) {
                return ((Double) obj1 == (Double) obj2);
            } else if (c == float.class) {
                return ((Float) obj1 == (Float) obj2);
            } else if (c == short.class) {
                return ((Short) obj1 == (Short) obj2);
            } else if (c == int.class) {
                return ((Integer) obj1 == (Integer) obj2);
            } else if (c == long.class) {
                return ((Long) obj1 == (Long) obj2);
            } else if (c.isArray()) { // object array
                // Object arrays of the same class are compared element by element with equals, so
                // obj1 must contain no null elements.
                return isEqual((Object[]) obj1, (Object[]) obj2);
            } else {
                return (obj1.equals(obj2));
            }
        } else {
            return false;
        }
    }

    /**
     * Gives "NULL" for null and for any conversion failure. Arrays come out in convertClass's
     * separator form, and everything else comes out through toString.
     */
    public static String toString(Object obj) {
        if (obj == null) {
            return "NULL";
        } else {
            try {
                return (String)convertClass(obj, String.class);
            } catch (Exception ex) {
                return "NULL";
            }
        }
    }

    /**
     * True for primitive types, their wrappers, Void and void included, String and every enum
     * class.
     */
    public static boolean isBasicClass(Class cl) {
        if (isPrimitiveType(cl)) return true;
        if (isPrimitiveClass(cl)) return true;
        if (cl == String.class) return true;
        if (cl.isEnum()) return true;

        return false;
    }

    /**
     * Gives the same answer as isPrimitiveClass, which itself accepts primitive types first.
     */
    public static boolean isPrimitive(Class cl) {
        if (cl.isPrimitive()) return true;
        return isPrimitiveClass(cl);
    }

    public static boolean isPrimitiveType(Class cl) {
        return cl.isPrimitive();
    }

    /**
     * Matches primitive types and the nine wrapper classes by identity, so a subclass cannot slip
     * in; all of these classes are final anyway.
     */
    public static boolean isPrimitiveClass(Class cl) {
        if (cl.isPrimitive()) return true;

        Class[] primitives =
        {
            Boolean.class,
            Character.class,
            Byte.class,
            Short.class,
            Integer.class,
            Long.class,
            Float.class,
            Double.class,
            Void.class
        };
        
        for (Class c : primitives) {
            if (cl == c) return true;
        }

        return false;
    }

}
