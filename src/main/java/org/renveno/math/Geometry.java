package org.renveno.math;

public class Geometry
{
    public static double convertRadiansToDegrees(double angle_rads)
    {
        return (angle_rads * 180) / Math.PI;
    }

    public static double convertDegreesToRadians(double angle_deg)
    {
        return (angle_deg * Math.PI) / 180;
    }
    
    public static double getCilinderVolume(double height, double radius)
    {
        return  Math.PI * Math.pow(radius, 2) * height;
    }

    public static double getConeVolume(double height, double radius)
    {
        return  Math.PI * Math.pow(radius, 2) * height / 3;
    }

    /**
     * With radius1 equal to radius2 this reduces to the cylinder volume.
     */
    public static double getTruncatedConeVolume(double height, double radius1, double radius2)
    {
        return  Math.PI * (Math.pow(radius1, 2) + (radius1*radius2) + Math.pow(radius2, 2)) * height / 3;
    }

    public static double getSphereVolume(double radius)
    {
        return Math.PI * Math.pow(radius, 3) * 4 / 3;
    }

    public static double getEllipseArea(double a, double b)
    {
        return Math.PI * a * b;
    }

    /**
     * Calculate distance from point P to line A-B
     * @param ax The x coordinate of point A
     * @param ay The y coordinate of point A
     * @param bx The x coordinate of point B
     * @param by The y coordinate of point B
     * @param px The x coordinate of point P
     * @param py The y coordinate of point P
     * @return The distance from P to the line through A and B
     */
    public static double getPointToLineDistance(double ax, double ay, double bx, double by, double px, double py)
    {
        // If A equals B the length is 0, and the result is 0/0, which is NaN.
        double normal_length = Math.sqrt((bx-ax)*(bx-ax) + (by-ay)*(by-ay));
        // The cross product of AP and AB, divided by the length of AB. Example: A(0,0), B(4,0),
        // P(1,3) gives |0 - 12| / 4 = 3.
        return Math.abs((px-ax)*(by-ay)-(py-ay)*(bx-ax))/normal_length;
    }

    public static class Line
    {
        /**
         * The slope of the line
         */
        public double A;
        /**
         * The intercept of the line
         */
        public double B;
        /**
         * The slope of the perpendicular line
         */
        public double A2;


        public Line(double a, double b)
        {
            A = a;
            B = b;
            // A slope of 0 gives -Infinity here, not an exception.
            A2 = -1 / A;
        }


        public double[] convolveHorizontallyLineWithImage(double[][] image, int Searchradius)
        {
            double[] ret = new double[image.length];

            for (int j = 0; j < image.length; j++)
            {
                for (int i = 0; i < image[0].length; i++)
                {
                    // The slope is multiplied first, then the product is truncated to a row index.
                    int Ycoord = (int) (A * i) + j;
                    // Any point outside rows 1 to length-2 is skipped.
                    if (Ycoord > 0 && Ycoord < image.length - 1)
                        ret[j] += image[Ycoord][i];
                }
            }
            return ret;
        }

        public double[] convolveVerticallyLineWithImage(double[][] image)
        {
            double[] ret = new double[image[0].length];

            for (int j = 0; j < image.length; j++)
            {
                for (int i = 0; i < image[0].length; i++)
                {
                    ret[i] += image[j][i];
                }
            }
            return ret;
        }

    }
}
