/*
 * Part of a plain stand-in for the TINE control system library (not served): equipment modules
 * registered in this JVM and the links that reach them.
 */
package de.desy.tine.dataUtils;

import java.lang.reflect.Array;

import de.desy.tine.types.IMAGE;
import de.desy.tine.types.NAME48I;

/**
 * A data buffer of a format (see TFormat) and size. Data put in or taken out are converted
 * between the numeric types; TEXT holds characters, which travel as bytes.
 */
public class TDataType {
    private final short format;
    private Object data;

    public TDataType(int size, short format) {
        this.format = format;
        switch (format) {
            case 0: data = new double[size]; break;
            case 1: data = new short[size]; break;
            case 2: data = new byte[size]; break;
            case 3: data = new int[size]; break;
            case 4: data = new char[size]; break;
            case 5: data = new float[size]; break;
            case 6: data = new long[size]; break;
            case 33: data = new boolean[size]; break;
            case 48:
                data = new NAME48I[size];
                for (int i = 0; i < size; i++) ((NAME48I[]) data)[i] = new NAME48I();
                break;
            default: throw new IllegalArgumentException("Unknown format " + format);
        }
    }

    public TDataType(IMAGE image) {
        format = 55;
        data = image;
    }

    public Object getDataObject() {
        return data;
    }

    public int getSizeInBytes() {
        if (data instanceof IMAGE) return ((IMAGE) data).getImageFrameBuffer().length;
        // Each NAME48I counts as 4 bytes here, but in TINE a NAME48I holds a 48-character name
        // beside its integer, so this size leaves the name out.
        int element = format == 0 || format == 6 ? 8 : format == 3 || format == 5 || format == 48 ? 4 : format == 1 ? 2 : 1;
        return Array.getLength(data) * element;
    }

    /** Copies the data into the array; 0 on success. */
    public int getData(Object dst) {
        if (dst == null || !dst.getClass().isArray()) return 20;
        if (dst instanceof String[]) {
            String[] s = (String[]) dst;
            String text = data instanceof char[] ? new String((char[]) data) : String.valueOf(data);
            String[] parts = text.split(",");
            for (int i = 0; i < s.length; i++) s[i] = i < parts.length ? parts[i].trim() : "";
            return 0;
        }
        copy(data, dst);
        return 0;
    }

    public int putData(Object src) {
        if (src instanceof IMAGE) {
            IMAGE img = (IMAGE) src, own = (IMAGE) data;
            own.getFrameHeader().imageFormat = img.getFrameHeader().imageFormat;
            own.getFrameHeader().bytesPerPixel = img.getFrameHeader().bytesPerPixel;
            own.getFrameHeader().sourceWidth = img.getFrameHeader().sourceWidth;
            own.getFrameHeader().sourceHeight = img.getFrameHeader().sourceHeight;
            own.setByteArray(img.getImageFrameBuffer().clone());
            return 0;
        }
        if (src instanceof String) src = ((String) src).toCharArray();
        clear();
        copy(src, data);
        return 0;
    }

    public int putData(int value) {
        return putData(new int[]{value});
    }

    /** An answer without data. */
    public int putData() {
        clear();
        return 0;
    }

    private void clear() {
        if (data instanceof IMAGE) return;
        int n = Array.getLength(data);
        Object empty = Array.newInstance(data.getClass().getComponentType(), n);
        if (data instanceof NAME48I[]) for (int i = 0; i < n; i++) ((NAME48I[]) empty)[i] = new NAME48I();
        System.arraycopy(empty, 0, data, 0, n);
    }

    /** Copies the elements that fit, converting their type. */
    private static void copy(Object src, Object dst) {
        int n = Math.min(Array.getLength(src), Array.getLength(dst));
        for (int i = 0; i < n; i++) set(dst, i, get(src, i));
    }

    /**
     * Only the integer of a NAME48I is read here and only its integer is written in set, so
     * copying NAME48I data drops the names, which TINE's NAME48I carries with each value.
     */
    private static double get(Object a, int i) {
        Object v = Array.get(a, i);
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof Character) return (Character) v;
        if (v instanceof NAME48I) return ((NAME48I) v).ival;
        return ((Number) v).doubleValue();
    }

    private static void set(Object a, int i, double v) {
        if (a instanceof double[]) ((double[]) a)[i] = v;
        else if (a instanceof float[]) ((float[]) a)[i] = (float) v;
        else if (a instanceof long[]) ((long[]) a)[i] = (long) v;
        else if (a instanceof int[]) ((int[]) a)[i] = (int) v;
        else if (a instanceof short[]) ((short[]) a)[i] = (short) v;
        else if (a instanceof byte[]) ((byte[]) a)[i] = (byte) v;
        else if (a instanceof char[]) ((char[]) a)[i] = (char) (v < 0 ? v + 256 : v);
        else if (a instanceof boolean[]) ((boolean[]) a)[i] = v != 0;
        else if (a instanceof NAME48I[]) ((NAME48I[]) a)[i].ival = (int) v;
    }
}
