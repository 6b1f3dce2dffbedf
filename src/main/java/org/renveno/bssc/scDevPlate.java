/*
 * Describes a well plate as a grid of rows and columns, optionally followed by extra deep-well
 * columns, and turns its persisted configuration into well positions, depths and liquid volumes.
 * Every getter casts the raw config entry, so resetConfig must store each value with the boxed
 * type its getter expects. Well centers are an offset plus either a fixed pitch or an explicit
 * location list, and the bottom Z depends on whether a column is a deep well.
 * getLiquidVolumeEstimate models a round well as a cylinder over a truncated cone, and getTargetZ
 * searches that model for the level left after removing a volume.
 */
package org.renveno.bssc;

import org.renveno.BaseException;
import org.renveno.ctrl.Device;
import org.renveno.data.DataTools;
import org.renveno.math.Geometry;

/**
 * General class for Plates wells
 */
public class scDevPlate extends Device {

  public final static String CFG_TYPE = "Type";
  public final static String CFG_CODE = "Code";

  public final static String CFG_ROWS = "Rows";
  public final static String CFG_COLS = "Columns";

  public final static String CFG_OFFSET_X = "X Offset";
  public final static String CFG_OFFSET_Y = "Y Offset";
  public final static String CFG_DISTANCE_X = "X Distance";
  public final static String CFG_DISTANCE_Y = "Y Distance";
  public final static String CFG_LOCATION_LIST_X = "X Location List";
  public final static String CFG_LOCATION_LIST_Y = "Y Location List";

  public final static String CFG_BOTTOM_WELL_Z = "Z Bottom";
  public final static String CFG_TOP_WELL_Z = "Z Top";
  public final static String CFG_WELL_MEASURES = "Well Measures";

  // Deep Well
  public final static String CFG_DEEP_WELL_COLS = "Deep Well Columns";
  public final static String CFG_DEEP_WELL_OFFSET_X = "Deep Well X Offset";
  public final static String CFG_DEEP_WELL_DISTANCE_X = "Deep Well X Distance";
  public final static String CFG_DEEP_WELL_BOTTOM_Z = "Deep Well Z Bottom";
  public final static String CFG_DEEP_WELL_MEASURES = "Deep Well Measures";

  public final static String CFG_SCAN_PLATE_CODEBAR = "Scan Plate Codebar";

  public scDevPlate(String name) {
    super(name);
    setConfigPersisted(true);
  }

  @Override
  public void resetConfig() {
    // Clears before writing defaults so no stale entries survive a reset; the literals are written
    // as int or double on purpose because the getters cast to Integer or Double and a mismatched
    // type would throw ClassCastException.
    super.clearConfig();
    setConfigEntry(CFG_TYPE, "Unknown");
    setConfigEntry(CFG_CODE, "XXX00000");
    setConfigEntry(CFG_ROWS, 8);
    setConfigEntry(CFG_COLS, 12);

    setConfigEntry(CFG_OFFSET_X, 13.0);
    setConfigEntry(CFG_OFFSET_Y, 10.0);
    setConfigEntry(CFG_DISTANCE_X, 8.94);
    setConfigEntry(CFG_DISTANCE_Y, 8.94);

    // array with all column locations, overrides distance_x!
    setConfigEntry(CFG_LOCATION_LIST_X, "");
    // array with all row locations (Y axis), overrides distance_y!
    setConfigEntry(CFG_LOCATION_LIST_Y, "");

    // Z value of bottom in wells
    setConfigEntry(CFG_BOTTOM_WELL_Z, -10.5);
    // Z value of upper limit in wells
    setConfigEntry(CFG_TOP_WELL_Z, (double) 0);
    // Well Dimensions: D,d,h (round)
    setConfigEntry(CFG_WELL_MEASURES, "");

    // Extra deep well columns
    setConfigEntry(CFG_DEEP_WELL_COLS, 0);
    // Casts to double keep these entries as Double so getDeepWellOffsetX, getDeepWellDistanceX and
    // getDeepWellBottom can cast them.
    setConfigEntry(CFG_DEEP_WELL_OFFSET_X, (double) 120);
    setConfigEntry(CFG_DEEP_WELL_DISTANCE_X, (double) 15);
    setConfigEntry(CFG_DEEP_WELL_BOTTOM_Z, (double) - 10.5);
    setConfigEntry(CFG_DEEP_WELL_MEASURES, "");

    setConfigEntry(CFG_SCAN_PLATE_CODEBAR, false);
  }

  public String getType() {
    return (String) getConfigEntry(CFG_TYPE);
  }

  public String getCode() {
    return (String) getConfigEntry(CFG_CODE);
  }

  public int getRows() {
    return (Integer) getConfigEntry(CFG_ROWS);
  }

  public int getColumns() {
    // Deep-well columns are numbered after the standard ones, so with 12 standard and 2 deep
    // columns valid indexes are 0 to 13.
    return getStandardColumns() + getDeepWellColumns();
  }

  public int getStandardColumns() {
    return (Integer) getConfigEntry(CFG_COLS);
  }

  public int getDeepWellColumns() {
    return (Integer) getConfigEntry(CFG_DEEP_WELL_COLS);
  }

  public double getOffsetX() {
    return (Double) getConfigEntry(CFG_OFFSET_X);
  }

  public double getOffsetY() {
    return (Double) getConfigEntry(CFG_OFFSET_Y);
  }

  public double getDeepWellOffsetX() {
    return (Double) getConfigEntry(CFG_DEEP_WELL_OFFSET_X);
  }

  public double getDistanceX() {
    return (Double) getConfigEntry(CFG_DISTANCE_X);
  }

  public double getDistanceY() {
    return (Double) getConfigEntry(CFG_DISTANCE_Y);
  }

  public Boolean getScanPlateCodebar() {
    return (Boolean) getConfigEntry(CFG_SCAN_PLATE_CODEBAR);
  }

  /**
   * Reads a comma-separated config string as doubles; any exception while reading or converting a
   * token discards the whole list and yields an empty array, which callers treat as no list.
   */
  private double[] parseDoubleListEntry(String entry) {
    try {
      String location_list = ((String) getConfigEntry(entry)).trim();
      // first try if its a list
      String[] tokens = location_list.split(",");
      double[] ret = new double[tokens.length];
      for (int i = 0; i < tokens.length; ++i) {
        ret[i] = DataTools.convertStringToDouble(tokens[i]);
      }
      return ret;
    } catch (Exception ex) {
      // otherwise return empty array
      return new double[0];
    }
  }

  public double[] getLocationListX() {
    return parseDoubleListEntry(CFG_LOCATION_LIST_X);
  }

  public double[] getLocationListY() {
    return parseDoubleListEntry(CFG_LOCATION_LIST_Y);
  }

  public double getDeepWellDistanceX() {
    return (Double) getConfigEntry(CFG_DEEP_WELL_DISTANCE_X);
  }

  public double getStandardWellBottom() {
    return (Double) getConfigEntry(CFG_BOTTOM_WELL_Z);
  }

  public double getDeepWellBottom() {
    return (Double) getConfigEntry(CFG_DEEP_WELL_BOTTOM_Z);
  }

  /**
   * True only for indexes from getStandardColumns() up to getColumns() - 1, so it is never true
   * when the deep-well column count is 0.
   */
  public boolean isDeepWell(int col) {
    return (col >= getStandardColumns() && col < getColumns());
  }

  public double getWellTop() {
    return (Double) getConfigEntry(CFG_TOP_WELL_Z);
  }

  /**
   * Without a location list, standard columns use the plate pitch, e.g. col 3 with defaults gives
   * 13.0 + 8.94 * 3 = 39.82, while deep-well columns restart from their own offset and pitch, e.g.
   * col 13 with 12 standard columns gives 120 + 15 * 1 = 135.
   */
  public double getWellCenterX(int col) throws DeviceException {
    if (col >= 0 && col < getColumns()) {
      double[] locations = getLocationListX();
      if (locations == null || locations.length == 0) {
        if (isDeepWell(col)) {
          return getDeepWellOffsetX() + getDeepWellDistanceX() * (col - getStandardColumns());
        } else {
          return getOffsetX() + getDistanceX() * col;
        }
      } else {
        // A location list replaces both pitch rules, including for deep-well columns, and its
        // values are relative to the X offset.
        return getOffsetX() + locations[col];
      }
    }
    throw new DeviceException("Invalid column number: " + String.valueOf(col));
  }

  public double getWellCenterY(int row) throws DeviceException {
    // Same scheme as X without deep wells, e.g. row 2 with defaults gives 10 + 8.94 * 2 = 27.88.
    if (row >= 0 && row < getRows()) {
      double[] locations = getLocationListY();
      if (locations == null || locations.length == 0) {
        return getOffsetY() + getDistanceY() * row;
      } else {
        return getOffsetY() + locations[row];
      }
    }
    throw new DeviceException("Invalid row number: " + String.valueOf(row));
  }

  public double getWellBottom(int col) {
    if (isDeepWell(col)) {
      return getDeepWellBottom();
    } else {
      return getStandardWellBottom();
    }
  }

  /**
   * With defaults, 0 - (-10.5) = 10.5 for every column.
   */
  public double getWellDepth(int col) {
    double top = getWellTop();
    double bottom = getWellBottom(col);
    return (top - bottom);
  }

  /**
   * Round-well dimensions parsed from a "D,d,h" config string given in mm and stored divided by
   * 1000, with R and r as the top and bottom radii.
   */
  public static class WellMeasures {

    public double D;
    public double d;
    public double R;
    public double r;
    public double h;

    /**
     * Fewer than three tokens or a non-numeric token throws, which getWellMeasures turns into
     * null.
     */
    WellMeasures(String measures) throws Exception {
      String[] tokens = measures.split(",");
      D = Double.valueOf(tokens[0]) / 1000; // diameter *at the top* of the well
      d = Double.valueOf(tokens[1]) / 1000; // diameter *at the bottom* of the well
      h = Double.valueOf(tokens[2]) / 1000; // height of the cilindrical part
      R = D / 2;
      r = d / 2;
    }
  }

  public WellMeasures getWellMeasures(int col) {
    try {
      String measures = null;
      if (isDeepWell(col)) {
        measures = (String) getConfigEntry(CFG_DEEP_WELL_MEASURES);
      } else {
        measures = (String) getConfigEntry(CFG_WELL_MEASURES);
      }
      // Null and unparsable strings both return null, which getLiquidVolumeEstimate rejects with a
      // BaseException.
      if (measures == null) {
        return null;
      }
      return new WellMeasures(measures);
    } catch (Exception ex) {
      return null;
    }
  }

    /*
    This returns the liquid volume for a given ("current") Z height, using the well measures.
    Z are given in mm, volumes in uL.
    Based on formulas for cylinder and truncated cone.
     */
  public double getLiquidVolumeEstimate(int row, int col) throws BaseException {
    // NaN asks the three-argument overload for the volume of a well filled to its top.
    return getLiquidVolumeEstimate(row, col, Double.NaN);
  }

  public double getLiquidVolumeEstimate(int row, int col, double z) throws BaseException {
    double top = getWellTop();
    double bottom = getWellBottom(col);

    // Levels above the top, and NaN, are clamped to a full well; levels below the bottom hold no
    // liquid.
    if (z > top || Double.isNaN(z)) {
      z = top;
    }
    if (z < bottom) {
      return 0.0;
    }

    // Total volume from cylinder and cone that make up the well,
    // from the bottom up to the given level
    double height = (top - bottom) / 1000;
    // All heights are divided by 1000 to match the WellMeasures units; liquid_offset is the empty
    // height between the liquid surface and the top.
    double liquid_level = (z - bottom) / 1000;
    double liquid_offset = height - liquid_level;

    // only use measures for round wells!!
    WellMeasures measures = getWellMeasures(col);
    // Volume cannot be estimated without round-well measures for this column type.
    if (measures == null) {
      throw new BaseException("Invalid well configuration");
    }

    // The cylinder is the top h of the well, so it holds liquid only when the surface rises above
    // the cone, i.e. when h exceeds the empty height above the liquid.
    double cilinder_volume = 0;
    double cilinder_height = measures.h - liquid_offset;
    if (cilinder_height > 0) {
      cilinder_volume = Geometry.getCilinderVolume(cilinder_height, measures.R);
    }

    double cone_volume = 0, cone_height = height - measures.h, cone_radious = measures.R;
    // The cone fills the lower height - h with radius r at the bottom and R at its top; below that
    // top the surface radius is interpolated linearly, e.g. R 3, r 1, cone height 6 and liquid 3
    // give radius 2.
    if (liquid_level < cone_height) {
      // radius of the cone at the liquid level
      cone_radious = (measures.R - measures.r) * (liquid_level / cone_height) + measures.r;
      cone_height = liquid_level;
    }
    if (cone_height > 0) {
      cone_volume = Geometry.getTruncatedConeVolume(cone_height,
          cone_radious, measures.r);
    }

    // The sum is in cubic units of the scaled measures; multiplying by 1000 and then 1e6 gives the
    // documented microlitres.
    double volume = cilinder_volume + cone_volume;

    // result in uL
    return volume * 1000 * 1e6;
  }

  /*
  This returns the target z after removing a volume from a well filled up to a 'current' z.
  The target level is searched by successive halving of the step.
   */
  public double getTargetZ(int row, int col, double z, double volume) throws BaseException {

    // Z values must lie within the well; the search below works on heights measured from the
    // bottom and adds bottom back when evaluating volumes.
    double top = getWellTop();
    double bottom = getWellBottom(col);
    double depth = top - bottom;

    if (z > top || Double.isNaN(z) || z < bottom) {
      throw new BaseException("Initial Z is outside the well");
    }

    double liquid_level = z - bottom; // level from bottom
    double liquid_offset = depth - liquid_level;

    // calculate initial volume using the detected Z level
    double init_vol = getLiquidVolumeEstimate(row, col, z);
    // check is all volume can be pipetted
    if (volume > init_vol) {
      throw new BaseException("There is not enough liquid in the well");
    }
    // calculate target volume
    double target_vol = init_vol - volume;

    // Each step compares the volume one step above and below the current height, moves toward
    // whichever is closer to target_vol and halves the step, so after 10 steps the last move is
    // liquid_level / 2048, about 0.005 mm for a 10 mm liquid column.
    final int STEPS = 10;
    // start in middle and take shorter and shorter steps to find the target volume
    double current = liquid_level / 2;
    double step = liquid_level / 4;

    for (int i = 0; i < STEPS; ++i) {
      double v1 = getLiquidVolumeEstimate(row, col, current + step + bottom);
      double v2 = getLiquidVolumeEstimate(row, col, current - step + bottom);
      if (Math.abs(target_vol - v1) < Math.abs(target_vol - v2)) {
        current += step;
      } else {
        current -= step;
      }
      step = step / 2;
    }

    // Converts the height from the bottom back to an absolute Z.
    return current + bottom;
  }

  /**
   * Test harness: prints estimated volumes for column 8 in 1 mm steps from the top down, then the
   * target Z after removing 40 uL from each of those levels, printing any exception instead of
   * stopping.
   */
  public static void main(String[] args) {
    try {
      Device.setConfigPath("config");
      scDevPlate plate = new scDevPlate("Plate2");
      plate.initialize();
      int col = 8;

      double z = plate.getWellTop();
      while (z >= plate.getWellBottom(col)) {
        double v = plate.getLiquidVolumeEstimate(0, col, z);
        System.out.println(v);
        z = z - 1.0;
      }
      System.out.println("--------------------------");

      z = plate.getWellTop();
      while (z >= plate.getWellBottom(col)) {
        try {
          double t = plate.getTargetZ(0, col, z, 40.0);
          System.out.println(t);
        } catch (Exception ex) {
          System.out.println(ex);
        }
        z = z - 1.0;
      }


    } catch (Exception ex) {
      System.out.println(ex);
    }

  }
}
