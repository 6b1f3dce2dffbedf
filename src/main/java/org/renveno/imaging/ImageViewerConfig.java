/*
 * Holds a viewer's settings as public fields with defaults: the disabled source type, jpg images,
 * an interval of 3000, no scaling or rotation, normal rendering mode and unit calibration.
 */
package org.renveno.imaging;

public class ImageViewerConfig
{
    public String source_type=ImageSource.DISABLED_SOURCE_TYPE;
    public String source = "";
    public String pars = "";
    public String type = "jpg";
    public int interval = 3000;
    public boolean threaded_rendering = false;
    
    //////////RENDERING////////////////
    public double scaling = 1.0;
    public double rotation_angle = 0.0;
    public boolean mirrored = false;
    public boolean grayscale = false;
 
    public ImageRenderer.RenderingMode rendering_mode = ImageRenderer.RenderingMode.Normal;
    
    public Double zoom=1.0;
    
    ///calibration
    public double calibration_scale_x = 1.0;
    public double calibration_scale_y = 1.0;
    public int calibration_fix_x = 1;
    public int calibration_fix_y = 1;
}
