/*
 * Mutable holder for six motor targets; fields default to 0.0, not NaN, so MD.setPosition moves
 * unset fields to zero.
 */
package org.renveno.dev.md;

public class MDPosition
{
    public double x;
    public double y;
    public double z;
    public double cx;
    public double cy;
    public double omega;

    /**
     * Gives comma-separated name=value pairs.
     */
    @Override
    public String toString()
    {
        String ret = "";
        ret += "x=" + x + ",";
        ret += "y=" + y + ",";
        ret += "z=" + z + ",";
        ret += "cx=" + cx + ",";
        ret += "cy=" + cy + ",";
        ret += "omega=" + omega;
        return ret;
    }

}
