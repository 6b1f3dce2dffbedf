package org.renveno.ctrl;

import org.renveno.InvalidParametersException;
import org.renveno.ThreadInterruptedException;

/**
 * <p/>
 * This is an XY Table group, with an optional Z axis.
 * This class defines a {@link MotorGroup} with {@link Motor}s representing the X, Y (and optionally Z) axis of the table.
 * The axis are named by default "X", "Y", "Z" (see {@link #CONFIG_MOTOR_NAMES}), and are at indexes 0, 1 and 2 respectively.
 * <p/>
 * X and Y axis are assumed to be respectively the first two motors of the group.
 * <p/>
 * Also, added functionality like {@link #getDistance(double, double, ReadMode)},
 * {@link #isInPosition(double, double, ReadMode)}, {@link #assertInPosition(double, double)} for centering
 * the XY Table and other 2D functionality are also provided.
 * <p/>
 * The X, Y and Z positions can be pre-defined in the configuration storage.
 * <p/>
 * Additionally, another configuration entry is added:
 * the tolerance {@link #CFG_TOLERANCE} which is used as the radius for "in position" event.
 *
 */
public class Table extends MotorGroup
{
   /**
    * The configuration entry name for XY Table tolerance.
    * Tolerance is used as radius of the circle when computing the distance between the current and expected (center) position.
    */
   public static final String CFG_TOLERANCE = "Tolerance";

   // ===========================================
   // = Public methods for X and Y motor access =
   // ===========================================

   /**
    * @return X motor device (the first motor in the XY MotorGroup)
    */
   public Motor getMotorX()
   {
      // This assumes the group holds at least two motors, with X at index 0 and Y at index 1.
      return getMotors()[0];
   }

   /**
    * @return Y motor device (the second motor in the	 XY MotorGroup)
    */
   public Motor getMotorY()
   {
      return getMotors()[1];
   }

   /**
    * @return Z motor device (the optional third motor in the MotorGroup), or null for a 2D table
    */
   public Motor getMotorZ()
   {
      // For groups of more than three motors this still returns index 2. The extra motors are
      // reached only through getMotors().
      if(is2D()) return null;
      return getMotors()[2];
   }

   // Positions
   /**
    * @return the X position
    */
   public double getPositionX(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
   {
      return getMotorX().getPosition(mode);
   }

   /**
    * @return the Y position
    */
   public double getPositionY(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
   {
      return getMotorY().getPosition(mode);
   }

   /**
    * @return the Z position (or {@link Double#NaN} if no motor Z is defined)
    */
   public double getPositionZ(ReadMode mode) throws Device.DeviceException, ThreadInterruptedException
   {
      // A 2D table has no Z motor, so NaN is returned without a read.
      if(is2D()) return Double.NaN;
      return getMotorZ().getPosition(mode);
   }

	 
   /**
    * The default names are in axis order X, Y, Z. The constructors that take a motor array apply
    * their own names instead.
    */
   public static final String[] CONFIG_MOTOR_NAMES = new String[] {"X","Y","Z"};

   /**
    * This is true only for exactly two motors. Any other count, including more than three, is
    * treated as 3D, and Z is then the motor at index 2.
    */
   public boolean is2D()
   {
      return getMotors().length==2;
   }

   public boolean is3D()
   {
      return !is2D();
   }

   /**
    * Constructs an XY Table using 2 motors, X, and Y.
    * X and Y axis names are auto-generated and X in index 0 and Y is 1.
    * Names can be over-riden by setConfigMotorNames(String[] names).
    *
    * @param group_name the name of this MotorGroup
    * @param x          the X motor object in the group
    * @param y          the Y motor object in the group
    *
    * @see MotorGroup#setConfigMotorNames(String[] motor_names)
    */
   public Table(String group_name, Motor x, Motor y)
   {
      super(group_name, new Motor[] {x, y});
      // The axis names are applied after the base constructor, in axis order.
      setConfigMotorNames(CONFIG_MOTOR_NAMES);
   }

   /**
    * Constructs a 3D Table using X, Y and Z motors.
    * X, Y and Z axis names are auto-generated and X in index 0, Y in 1 and Z in 2.
    * Names can be over-riden by setConfigMotorNames(String[] names).
    *
    * @param group_name the name of this MotorGroup
    * @param x          the X motor object in the group
    * @param y          the Y motor object in the group
    * @param z          the Z motor object in the group
    *
    * @see MotorGroup#setConfigMotorNames(String[] motor_names)
    */
   public Table(String group_name, Motor x, Motor y, Motor z)
   {
      super(group_name, new Motor[] {x, y, z});
      setConfigMotorNames(CONFIG_MOTOR_NAMES);
   }

   /**
    * The order of the motors array defines the axes: index 0 is X, 1 is Y and, if present, 2 is Z.
    */
   public Table(String group_name, Motor[] motors, String[] motor_names)
   {
      super(group_name, motors);
      setConfigMotorNames(motor_names);
   }

   /**
    * Constructs an XY Table with the two input motors.
    * The specified Enum class is used for the predefined positions
    *
    * @param group_name                      the name of this MotorGroup
    * @param x                               the X motor object in the group
    * @param y                               the Y motor object in the group
    * @param predefined_positions_enum_class the enum class of the predefined positions
    *
    * @see MotorGroup#setConfigMotorNames(String[] motor_names)
    */
   public Table(String group_name, Motor x, Motor y, Class predefined_positions_enum_class)
   {
      super(group_name, new Motor[] {x, y}, predefined_positions_enum_class);
      setConfigMotorNames(CONFIG_MOTOR_NAMES);

   }

   /**
    * Constructs a 3D XY(Z) Table with the three input motors.
    * The specified Enum class is used for the predefined positions
    *
    * @param group_name                      the name of this MotorGroup
    * @param x                               the X motor object in the group
    * @param y                               the Y motor object in the group
    * @param z                               the Z motor object in the group
    * @param predefined_positions_enum_class the enum class of the predefined positions
    *
    * @see MotorGroup#setConfigMotorNames(String[] motor_names)
    */
   public Table(String group_name, Motor x, Motor y, Motor z, Class predefined_positions_enum_class)
   {
      super(group_name, new Motor[] {x, y, z}, predefined_positions_enum_class);
      setConfigMotorNames(CONFIG_MOTOR_NAMES);

   }

   public Table(String group_name, Motor[] motors, String[] motor_names, Class predefined_positions_enum_class)
   {
      super(group_name, motors, predefined_positions_enum_class);
      setConfigMotorNames(motor_names);
   }


   /**
    * Constructs an XY Table with the two input motors and pre-defined positions.
    *
    * @param group_name           the name of this MotorGroup
    * @param x                    the X motor object in the group
    * @param y                    the Y motor object in the group
    * @param predefined_positions the names of the predefined positions
    *
    * @see MotorGroup#setConfigMotorNames(String[] motor_names)
    */
   public Table(String group_name, Motor x, Motor y, String[] predefined_positions)
   {
      super(group_name, new Motor[] {x, y}, predefined_positions);
      setConfigMotorNames(CONFIG_MOTOR_NAMES);

   }

   /**
    * Constructs a 3D Table with the three input motors and pre-defined positions.
    *
    * @param group_name           the name of this MotorGroup
    * @param x                    the X motor object in the group
    * @param y                    the Y motor object in the group
    * @param z                    the Z motor object in the group
    * @param predefined_positions the names of the predefined positions
    *
    * @see MotorGroup#setConfigMotorNames(String[] motor_names)
    */
   public Table(String group_name, Motor x, Motor y, Motor z, String[] predefined_positions)
   {
      super(group_name, new Motor[] {x, y, z}, predefined_positions);
      setConfigMotorNames(CONFIG_MOTOR_NAMES);

   }

   public Table(String group_name, Motor[] motors, String[] motor_names, String[] predefined_positions)
   {
      super(group_name, motors, predefined_positions);
      setConfigMotorNames(motor_names);
   }



   // ===============
   // = Config init
   // ===============
   /**
    * Adds the default configuration entries {@link #CFG_TOLERANCE}, default value = <b>0.5</b>.
    */
   @Override
   public void resetConfig()
   {
      super.resetConfig();

      // The default tolerance of 0.5 is in position units, since it is compared directly with
      // distances computed from motor positions. It is set after the base class entries.
      setConfigEntry(CFG_TOLERANCE, (double)0.5d);
   }

   // =========
   // = Utils =
   // =========
   /**
    * @return the distance between the current position and the input position
    */
   public double getDistance(double x, double y, ReadMode mode)
         throws Device.DeviceException, ThreadInterruptedException
   {
      // if all are NaN there is no distance; otherwise a NaN coordinate takes the current value (so that its delta is 0)
      if(Double.isNaN(x) && Double.isNaN(y)) return Double.NaN;

      // A NaN coordinate is replaced by the current reading, so it adds nothing to the distance.
      // Example: current (1, 2) and target (NaN, 5) give distance 3. Both axes are read with the
      // given mode even when a coordinate is NaN.
      double cur_x = getPositionX(mode);
      if(Double.isNaN(x))
      {
         x = cur_x;
      }
      double cur_y = getPositionY(mode);
      if(Double.isNaN(y))
      {
         y = cur_y;
      }

      //Pythagorean Theorem
      return Math.hypot(Math.abs(cur_x - x), Math.abs(cur_y - y));
   }
   /**
    * @return the distance between the current position and the input position
    */
   public double getDistance(double x, double y, double z, ReadMode mode)
         throws Device.DeviceException, ThreadInterruptedException
   {
      // On a 2D table z is ignored and the planar distance is returned.
      if(is2D()) return getDistance(x, y, mode);

      // if all are NaN there is no distance; otherwise a NaN coordinate takes the current value (so that its delta is 0)
      if(Double.isNaN(x) && Double.isNaN(y) && Double.isNaN(z)) return Double.NaN;

      // Example: current (0, 0, 0) and target (2, 3, 6) give hypot(hypot(2, 3), 6) = sqrt(4 + 9 +
      // 36) = 7.
      double cur_x = getPositionX(mode);
      if(Double.isNaN(x))
      {
         x = cur_x;
      }
      double cur_y = getPositionY(mode);
      if(Double.isNaN(y))
      {
         y = cur_y;
      }
      double cur_z = getPositionZ(mode);
      if(Double.isNaN(z))
      {
         z = cur_z;
      }

      //Pythagorean Theorem
      return Math.hypot(Math.hypot(Math.abs(cur_x - x), Math.abs(cur_y - y)), Math.abs(cur_z - z));
   }
   /**
    * @param positions the X and Y as first two elements (and Z as optional 3rd). Further elements are checked
    *                  against the remaining motors of the group
    *
    * @return false if distance(x,y(,z)) &gt;= tolerance or any further motor is not in position.
    * @throws InvalidParametersException if fewer than two positions are given
    */
   @Override
   public boolean isInPosition(double[] positions, ReadMode mode)
         throws InvalidParametersException, Device.DeviceException, ThreadInterruptedException
   {
      // The result depends on the array length. Null gives false. Two entries compare X and Y
      // only. Three or more also use Z unless the table is 2D, in which case the extra entries are
      // ignored. Zero or one entry throws InvalidParametersException.
      if(positions == null) return false;
      if(positions.length == 2)
      {
         return getDistance(positions[0], positions[1], mode)<getTolerance();
      }
      if(positions.length >= 3)
      {
         if(is2D()) return getDistance(positions[0], positions[1], mode)<getTolerance();

         // other motors that are not included
         if(getNumberMotors()>3)
         {
            final Motor[] motors = getMotors();
            // Motors beyond Z are checked one by one, stopping at the shorter of the array and the
            // motor list, and a NaN entry skips its motor. If X, Y and Z are then all NaN the
            // result is true. This shortcut exists only for groups of more than three motors. With
            // exactly three motors an all-NaN array yields a NaN distance, and so false.
            for(int i = 3; i<positions.length && i!=getNumberMotors(); i++)
                if(!Double.isNaN(positions[i]) && !motors[i].isInPosition(positions[i], mode)) return false;
            // don't continue if everything is at NaN
            if(Double.isNaN(positions[0]) && Double.isNaN(positions[1]) && Double.isNaN(positions[2])) return true;
         }

         // A NaN distance compares false, so the result is then false.
         return getDistance(positions[0], positions[1], positions[2], mode)<getTolerance();
      }

      throw new InvalidParametersException();
   }
   /**
    * @return false if distance(x,y) &gt;= tolerance
    */
   public boolean isInPosition(double x, double y, ReadMode mode)
         throws Device.DeviceException, ThreadInterruptedException
   {
      // The distance must be strictly below the tolerance. A distance exactly equal to it, or NaN
      // when both targets are NaN, gives false.
      return getDistance(x, y, mode)<getTolerance();
   }

   /**
    * @return false if distance(x,y,z) &gt;= tolerance
    */
   public boolean isInPosition(double x, double y, double z, ReadMode mode)
         throws Device.DeviceException, ThreadInterruptedException
   {
      // On a 2D table z is ignored.
      if(is2D()) return isInPosition(x, y, mode);

      return getDistance(x, y, z, mode)<getTolerance();
   }
   /**
    * @param x New X position to be asserted
    * @param y New Y position to be asserted
    */
   public void assertInPosition(double x, double y)
         throws Device.DeviceException, ThreadInterruptedException
   {
      // This polls up to getRetries() times, reading from the device each time, with no pause
      // between reads. A retry count of zero or less throws without reading at all.
      for(int i = 0; i<getRetries(); i++) if(isInPosition(x, y, ReadMode.DEVICE)) return;
      throw new NotInPositionException(new double[] {x, y});
   }
   /**
    * @param x New X position to be asserted
    * @param y New Y position to be asserted
    * @param z New Z position to be asserted
    */
   public void assertInPosition(double x, double y, double z)
         throws Device.DeviceException, ThreadInterruptedException
   {
      // On a 2D table Z is not checked, because isInPosition forwards to the two-axis form.
      for(int i = 0; i<getRetries(); i++) if(isInPosition(x, y, z, ReadMode.DEVICE)) return;
      throw new NotInPositionException(new double[] {x, y, z});
   }
   /**
    * Moves both motors to the given (x,y) positions at the same time
    *
    * @param x     the new X motor position
    * @param y     the new Y motor position
    * @param sync if true, this method will block until moving action completes
    */
   public void move(double x, double y, boolean sync)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      // NaN is passed as the time when no duration is given.
      move(x, y, sync, Double.NaN);
   }
   /**
    * Moves both motors to the given (x,y) positions at the same time
    *
    * @param x     the new X motor position
    * @param y     the new Y motor position
    * @param sync  if true, this method will block until moving action completes
    * @param time  sets the amount of time stage to get into position
    */
   public void move(double x, double y, boolean sync, double time)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      // The 2D and 3D overloads forward to each other based on is2D and is3D. Since one is the
      // negation of the other, forwarding happens at most once. On a 3D table Z is passed as NaN.
      if(is3D())
      {
         move(x, y, Double.NaN, sync, time);
         return;
      }
      try
      {
         // The group call takes time before sync, the reverse of this method's parameter order.
         move(new double[] {x, y}, time, sync);
      }
      catch(InvalidParametersException ex)
      {
      }
   }

   /**
    * Moves the motors to the given (x,y,z) positions at the same time
    *
    * @param x     the new X motor position
    * @param y     the new Y motor position
    * @param z     the new Z motor position
    * @param sync  if true, this method will block until moving action completes
    */
   public void move(double x, double y, double z, boolean sync)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      move(x,y,z, sync, Double.NaN);
   }
   /**
    * Moves the motors to the given (x,y,z) positions at the same time
    *
    * @param x     the new X motor position
    * @param y     the new Y motor position
    * @param z     the new Z motor position
    * @param sync  if true, this method will block until moving action completes
    * @param time  sets the amount of time stage to get into position
    */
   public void move(double x, double y, double z, boolean sync, double time)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      if(is2D())
      {
         move(x,y, sync, time);
         return;
      }

      try
      {
         move(new double[] {x, y, z}, time, sync);
      }
      catch(InvalidParametersException ex)
      {
      }
   }

   /**
    * Moves both motors for the given offset (x,y) at the same time
    *
    * @param offset_x  the offset to be added to the X axis
    * @param offset_y  the offset to be added to the Y axis
    * @param sync     if true, this method will block until moving action completes
    */
   public void moveRel(double offset_x, double offset_y, boolean sync)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      // NaN is passed as the time when no duration is given.
      moveRel(offset_x, offset_y, sync, Double.NaN);
   }

   /**
    * Moves both motors for the given offset (x,y) at the same time
    *
    * @param offset_x  the offset to be added to the X axis
    * @param offset_y  the offset to be added to the Y axis
    * @param sync     if true, this method will block until moving action completes
    * @param time time in which to get in position
    */
   public void moveRel(double offset_x, double offset_y, boolean sync, double time)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      // On a 3D table the Z offset is passed as NaN. Because is2D and is3D are complements, the
      // forwarding stops after one call.
      if(is3D())
      {
         moveRel(offset_x,offset_y,Double.NaN, sync, time);
         return;
      }

      try
      {
         // The group call takes time before sync, the reverse of this method's parameter order.
         moveRel(new double[] {offset_x, offset_y}, time, sync);
      }
      catch(InvalidParametersException ex)
      {
      }
   }
   /**
    * Moves the motors for the given offset (x,y,z) at the same time
    *
    * @param offset_x  the offset to be added to the X axis
    * @param offset_y  the offset to be added to the Y axis
    * @param offset_z  the offset to be added to the Z axis
    * @param sync     if true, this method will block until moving action completes
    */
   public void moveRel(double offset_x, double offset_y, double offset_z, boolean sync)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      moveRel(offset_x, offset_y, offset_z, sync, Double.NaN);
   }

   /**
    * Moves the motors for the given offset (x,y,z) at the same time
    *
    * @param offset_x  the offset to be added to the X axis
    * @param offset_y  the offset to be added to the Y axis
    * @param offset_z  the offset to be added to the Z axis
    * @param sync     if true, this method will block until moving action completes
    * @param time time in which to get in position
    */
   public void moveRel(double offset_x, double offset_y, double offset_z, boolean sync, double time)
         throws Device.ValueChangeException, Device.DeviceException, ThreadInterruptedException
   {
      if(is2D())
      {
         moveRel(offset_x, offset_y, sync, time);
         return;
      }

      try
      {
         moveRel(new double[] {offset_x, offset_y, offset_z}, time, sync);
      }
      catch(InvalidParametersException ex)
      {
      }
   }

   /**
    * @return distance tolerance of {@link #isInPosition(double, double, org.renveno.ctrl.ReadMode)}.
    */
   public double getTolerance()
   {
      // This is used as the radius of the in-position circle, or of the sphere on a 3D table.
      return (double)getConfigEntry(CFG_TOLERANCE);
   }

   /**
    * @param position the {@linkplain String} name of the predefined configuration position
    *
    * @return the x position as obtained from the configuration storage (by name)<br>
    *         <b>NOTE:</b> this may not be necessary the current position.
    *         To get the current position of the table, use {@link #getPositionX(ReadMode)}
    */
   public double getConfigPositionX(String position)
   {
      // Index 0 selects the X value of the configured position, 1 selects Y and 2 selects Z.
      return getConfigPosition(position, 0);
   }
   /**
    * @param position the predefined configuration position
    *
    * @return the x position as obtained from the configuration storage (by name)<br>
    *         <b>NOTE:</b> this may not be necessary the current position.
    *         To get the current position of the table, use {@link #getPositionX(ReadMode)}
    */
   public double getConfigPositionX(Enum position)
   {
      // The enum's toString(), not name(), is the lookup key. An enum that overrides toString must
      // therefore match the stored position names.
      return getConfigPositionX(position.toString());
   }
   /**
    * @param position the {@linkplain String} name of the predefined configuration position
    *
    * @return the y position as obtained from the configuration storage (by name)<br>
    *         <b>NOTE:</b> this may not be necessary the current position.
    *         To get the current position of the table, use {@link #getPositionY(ReadMode)}
    */
   public double getConfigPositionY(String position)
   {
      return getConfigPosition(position, 1);
   }
   /**
    * @param position the predefined configuration position
    *
    * @return the y position as obtained from the configuration storage (by name)<br>
    *         <b>NOTE:</b> this may not be necessary the current position.
    *         To get the current position of the table, use {@link #getPositionY(ReadMode)}
    */
   public double getConfigPositionY(Enum position)
   {
      return getConfigPositionY(position.toString());
   }
   /**
    * @param position the {@linkplain String} name of the predefined configuration position
    *
    * @return the z position as obtained from the configuration storage (by name), or {@link Double#NaN} for a 2D table<br>
    *         <b>NOTE:</b> this may not be necessary the current position.
    *         To get the current position of the table, use {@link #getPositionZ(ReadMode)}
    */
   public double getConfigPositionZ(String position)
   {
      // A 2D table has no Z axis, so NaN is returned without looking in the configuration.
      if(is2D()) return Double.NaN;
      return getConfigPosition(position, 2);
   }
   /**
    * @param position the predefined configuration position
    *
    * @return the z position as obtained from the configuration storage (by name), or {@link Double#NaN} for a 2D table<br>
    *         <b>NOTE:</b> this may not be necessary the current position.
    *         To get the current position of the table, use {@link #getPositionZ(ReadMode)}
    */
   public double getConfigPositionZ(Enum position)
   {
      return getConfigPositionZ(position.toString());
   }

}
