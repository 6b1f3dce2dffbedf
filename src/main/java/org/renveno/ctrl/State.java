package org.renveno.ctrl;

import java.io.Serializable;
import java.util.Hashtable;

import org.renveno.BaseException;
import org.renveno.MessageManager;

/**
 * <p/>
 * This class represents the different states a device may reach.
 * <p/>
 * To add new states to a device, the device class can extend the {@link State} class or create custom states
 * with the public constructors.
 * <p/>
 * The standard states are pre-defined as constants; {@link #getState(int)} and {@link #getState(String)} return
 * the state for a given id or name.
 * <p/>
 * Normal states are represented by id's from {@link #ID_CREATED} to {@link #ID_LOADING}.
 * <p/>
 * Alarm states are: {@link #UNKNOWN}, {@link #ALARM} and {@link #COMMUNICATION_ERROR}.
 * Error states are: {@link #FAULT}, {@link #INVALID} and {@link #OFFLINE}.
 * <p/>
 * <p/>
 * For readability, the state can be cast to a String using {@link #toString()} method.
 * <p/>
 * These are the recommended states of a Device.
 * All Device classes, even custom implementations should try to adhere to these state names and id's
 *
 * {@link #CREATED} - just instantiated, use this state just for beginning initialization (before {@link #INIT} state)
 * {@link #INIT} - explicitly initialize the object and reset any internal variables
 * {@link #RESET} - lighter version of {@link #INIT}, which may be used after an error condition to clean up the device.
 * {@link #READY} - device is ready and not moving (applies to all devices in general)
 * {@link #MOVING} - device has started moving
 * {@link #CLOSING} - device has started closing
 * {@link #CLOSE} - device has closed
 * {@link #OPEN} - device has opened
 * {@link #RUNNING} - this is the state for a running a command
 * {@link #STANDBY} - the device is waiting for input/action - similar to {@link #READY}
 * {@link #ALARM} - the device is in an alarm state
 * {@link #FAULT} - the device is in a fault state - anything too critical to even continue running
 * {@link #OFFLINE} - the state used when the device is not present
 *
 * Besides the standard states, custom states may be defined to best represent the complete state of a device.
 * When defining the id, take care of the id ranges:
 * 100 - 999: the standard states
 * 1000 or higher: see {@link #ID_BASE_USER}
 * <p/>
 * If needed {@link State#getLevel()} and the three methods: {@link State#isNormal()}, {@link State#isAlarm()}, {@link State#isError()}
 * can check the state error level.
 * <p/>
 *
 * @see Device
 *
 */
public class State implements Serializable
{
   /**
    * The level is passed in explicitly and is not derived from the id, so a custom state may use
    * any level whatever its id. The standard states pair NORMAL with 1xx, ALARM with 2xx and ERROR
    * with 3xx ids.
    */
   public enum StateLevel
   {
      NORMAL, ALARM, ERROR
   }

   /**
    * The exception thrown in case of an invalid state by the assert methods.
    *
    * @see BaseException
    *
    */
   public static class StateException extends BaseException
   {
      public final State state;
	  public final String desc;

      /**
       * The message appends the state's description, so state must not be null.
       */
      public StateException(State state)
      {
         super(MessageManager.getInvalidStateExceptionMsg() + ": " + state.getDescription());

		 this.desc = null;
         this.state = state;
      }
      /**
       * This form carries no state, and the state field is left null.
       */
      public StateException(String desc)
      {
         super(desc);

		 this.desc = desc;
         this.state = null;
      }
   }

   // =======================
   // = Internal attributes =
   // =======================
   private static Hashtable htID = new Hashtable();                                  //Table of ID's, where the key is the ID, and the value is the corresponding state.
   private static final int ID_BASE_NORMAL = 100;                                    //Base id for normal states
   private static final int ID_BASE_ALARM = 200;                                     //Base id for alarm states
   private static final int ID_BASE_ERROR = 300;                                     //Base id for error states
   private static final int ID_BASE_USER = 1000;                                     //Base id for user/custom defined states
   /**
    * This counter is shared by all auto-assigned ids: the first State(description) gets 1000, the
    * next 1001, and so on. Explicit ids do not advance it. A custom state created with an explicit
    * id of 1000 or higher can therefore take the same id as an auto-assigned one and displace it
    * in the lookup table.
    */
   private static int mUserIndex = ID_BASE_USER;                                     //The index used to auto-assign ID's for brand new states

   // THE NORMAL STATES

   /**
    * The creation state of the state object (right after instantiation).
    */
   public static final int ID_CREATED = ID_BASE_NORMAL;

   /**
    * State in which the device is initializing
    */
   public static final int ID_INIT = ID_BASE_NORMAL + 1;

   /**
    * State in which the device is on/powered up.
    */
   public static final int ID_ON = ID_BASE_NORMAL + 2;

   /**
    * State in which the device is off/powered down.
    */
   public static final int ID_OFF = ID_BASE_NORMAL + 3;

   /**
    * State in which the device is closed - off, not exposing
    */
   public static final int ID_CLOSE = ID_BASE_NORMAL + 4;

   /**
    * State in which the device is open - on, exposing
    *
    */
   public static final int ID_OPEN = ID_BASE_NORMAL + 5;

   /**
    * State in which the device is ready for action and not moving.
    */
   public static final int ID_READY = ID_BASE_NORMAL + 6;

   /**
    * State in which the device is busy (doing something).
    */
   public static final int ID_BUSY = ID_BASE_NORMAL + 7;

   /**
    * State in which the device is moving (for motor devices)
    */
   public static final int ID_MOVING = ID_BASE_NORMAL + 8;

   /**
    * State in which the device are in "standby" mode, waiting for any actions or to interrupt.
    */
   public static final int ID_STANDBY = ID_BASE_NORMAL + 9;

   /**
    * State in which the device is running a command.
    */
   public static final int ID_RUNNING = ID_BASE_NORMAL + 10;

   /**
    * State which the operator (user) has initiated, but perhaps has not yet started
    */
   public static final int ID_STARTED = ID_BASE_NORMAL + 11;

   /**
    * State when routine/operation has stopped
    */
   public static final int ID_STOPPED = ID_BASE_NORMAL + 12;

   /**
    * State when routine/operation has paused
    */
   public static final int ID_PAUSED = ID_BASE_NORMAL + 13;

   /**
    * When the hardware is controlled remotely (external controller or software)
    */
   public static final int ID_REMOTE = ID_BASE_NORMAL + 14;

   /**
    * When the hardware is reset
    */
   public static final int ID_RESET = ID_BASE_NORMAL + 15;

   /**
    * When the hardware is closing
    *
    */
   public static final int ID_CLOSING = ID_BASE_NORMAL + 16;

   /**
    * Id 117, also used by ID_DISABLE below.
    */
   public static final int ID_WAITING = ID_BASE_NORMAL + 17;

   // shares its id with ID_WAITING
   public static final int ID_DISABLE  = ID_WAITING;

   public static final int ID_POSITIONED = ID_BASE_NORMAL + 18;

   public static final int ID_STARTING = ID_BASE_NORMAL + 19;

   /**
    * This is the last standard normal id, 120. The class documentation treats ID_CREATED to
    * ID_LOADING as the normal range.
    */
   public static final int ID_LOADING = ID_BASE_NORMAL + 20;

   // THE ALARM STATES

   /**
    * State which means that the state of the device is unknown
    */
   public static final int ID_UNKNOWN = ID_BASE_ALARM;

   /**
    * State which means that the state of the device is in an alarm state
    */
   public static final int ID_ALARM = ID_BASE_ALARM + 1;

   /**
    * State which means that the hardware is in communication error
    */
   public static final int ID_COMMUNICATION_ERROR = ID_BASE_ALARM + 2;

   // THE ERROR STATES

   /**
    * State which means that the state of the device is fault and cannot continue with operation.
    * This means it is a critical state and the hardware is not able to continue with any operation at all.
    */
   public static final int ID_FAULT = ID_BASE_ERROR;

   /**
    * State which means that the state of the state is invalid - similar to {@link #ID_FAULT} and means the same
    */
   public static final int ID_INVALID = ID_BASE_ERROR + 1;

   /**
    * State used when the device is not present; shares its id with {@link #ID_INVALID}
    */
   public static final int ID_OFFLINE = ID_INVALID;

   // =================================================
   // = The list of pre-defined states for all devices =
   // =================================================
   /**
    * The creation state of the state object (right after instantiation).
    */
   public static final State CREATED = new State("Created", ID_CREATED, StateLevel.NORMAL, true);

   /**
    * State in which the device is initializing
    */
   public static final State INIT = new State("Initializing", ID_INIT, StateLevel.NORMAL, true);

   /**
    * State in which the device is on/powered up.
    */
   public static final State ON = new State("On", ID_ON, StateLevel.NORMAL, true);

   /**
    * State in which the device is off/powered down.
    */
   public static final State OFF = new State("Off", ID_OFF, StateLevel.NORMAL, true);

   /**
    * State in which the device is closed - off, not exposing
    */
   public static final State CLOSE = new State("Close", ID_CLOSE, StateLevel.NORMAL, true);

   /**
    * State in which the device is open - on, exposing
    *
    */
   public static final State OPEN = new State("Open", ID_OPEN, StateLevel.NORMAL, true);

   /**
    * State in which the device is ready for action and not moving.
    */
   public static final State READY = new State("Ready", ID_READY, StateLevel.NORMAL, true);

   /**
    * State in which the device is busy (doing something).
    */
   public static final State BUSY = new State("Busy", ID_BUSY, StateLevel.NORMAL, true);

   /**
    * State in which the device is moving (for motor devices)
    */
   public static final State MOVING = new State("Moving", ID_MOVING, StateLevel.NORMAL, true);

   /**
    * State in which the device are in "standby" mode, waiting for any actions or to interrupt.
    */
   public static final State STANDBY = new State("Standby", ID_STANDBY, StateLevel.NORMAL, true);

   /**
    * State in which the device is running a command.
    */
   public static final State RUNNING = new State("Running", ID_RUNNING, StateLevel.NORMAL, true);

   /**
    * State which the operator (user) has initiated, but perhaps has not yet started
    */
   public static final State STARTED = new State("Started", ID_STARTED, StateLevel.NORMAL, true);

   /**
    * State when routine/operation has stopped
    */
   public static final State STOPPED = new State("Stopped", ID_STOPPED, StateLevel.NORMAL, true);

   /**
    * State when routine/operation has paused
    */
   public static final State PAUSED = new State("Paused", ID_PAUSED, StateLevel.NORMAL, true);


   /**
    * When the hardware is controlled remotely (external controller or software)
    */
   public static final State REMOTE = new State("Remote", ID_REMOTE, StateLevel.NORMAL, true);

   /**
    * When the hardware is reset
    */
   public static final State RESET = new State("Reset", ID_RESET, StateLevel.NORMAL, true);

   /**
    * When the hardware is closing
    *
    */
   public static final State CLOSING = new State("Closing", ID_CLOSING, StateLevel.NORMAL, true);

   /**
    * When the hardware is disabled
    */
   public static final State DISABLE = new State("Disable", ID_DISABLE, StateLevel.NORMAL, true);

   /**
    * When the hardware is waiting for something
    */
   public static final State WAITING = new State("Waiting", ID_WAITING, StateLevel.NORMAL, true);

   public static final State POSITIONED = new State("Positioned", ID_POSITIONED, StateLevel.NORMAL, true);

   /**
    * When the hardware is starting
    */
   public static final State STARTING = new State("Starting", ID_STARTING, StateLevel.NORMAL, true);

   public static final State LOADING = new State("Loading", ID_LOADING, StateLevel.NORMAL, true);

   /**
    * State which means that the state of the device is unknown
    */
   public static final State UNKNOWN = new State("Unknown", ID_UNKNOWN, StateLevel.ALARM, true);

   /**
    * State which means that the device is in an alarm state
    */
   public static final State ALARM = new State("Alarm", ID_ALARM, StateLevel.ALARM, true);

   /**
    * State which means that the hardware is in communication error
    */
   public static final State COMMUNICATION_ERROR = new State("Communication Error", ID_COMMUNICATION_ERROR, StateLevel.ALARM, true);

   /**
    * State which means that the state of the device is fault and cannot continue with operation.
    * This means it is a critical state and the hardware is not able to continue with any operation at all.
    */
   public static final State FAULT = new State("Fault", ID_FAULT, StateLevel.ERROR, true);

   /**
    * State which means that the state of the state is invalid - similar to {@link #FAULT} and means more or less the same thing
    */
   public static final State INVALID = new State("Invalid", ID_INVALID, StateLevel.ERROR, true);

   /**
    * State used when the device is not present
    */
   public static final State OFFLINE = new State("Offline", ID_OFFLINE, StateLevel.ERROR, true);


   // =======================
   // = Instance attributes =
   // =======================
   private String desc = null;
   /**
    * -1 marks an id not yet set. A State from the no-arg constructor keeps -1, is never
    * registered, and its null description makes getName throw.
    */
   private int id = -1;
   private StateLevel level = null;
   /**
    * This defaults to true, so a state from the no-arg constructor reports isCustom() false. The
    * public constructors that take a description pass false.
    */
   private boolean standard = true;

   /**
    * Creates a new empty state with no description and an undefined id.
    */
   public State()
   {
   }

   /**
    * Creates a new instance of a user/custom state with the given description.
    * The higher index for any state is automatically assigned (incremented by 1 for every instantiated state)
    *
    * @param description the description of the state
    */
   public State(String description)
   {
      // The current counter value is used as the id and the counter then advances by one. The
      // level defaults to NORMAL.
      this(description, mUserIndex++);
   }

   /**
    * Creates a new instance of a user/custom state with the given description and the indicated state level.
    * The higher index for any state is automatically assigned (incremented by 1 for every instantiated state)
    *
    * @param description the description of the state
    * @param level       the level of this state
    */
   public State(String description, StateLevel level)
   {
      // The id is auto-assigned from the shared counter in the same way, with the given level.
      this(description, mUserIndex++, level);
   }

   /**
    * Creates a new instance of a custom/user state with the given description and ID.
    * The state description should not be empty and the ID should not be lower than {@linkplain #ID_BASE_USER}.
    *
    * @param description the description of the state object.
    * @param id          the unique ID mapped to the state object
    */
   public State(String description, int id)
   {
      this(description, id, StateLevel.NORMAL);
   }

   /**
    * Creates a new instance of a custom/user state with the given description, id and level.
    * The state description should not be empty and the ID should not be lower than {@linkplain #ID_BASE_USER}.
    *
    * @param description the description of the state object
    * @param id          the unique ID mapped to the state object
    * @param level       the level of this state
    */
   public State(String description, int id, StateLevel level)
   {
      this(description, id, level, false);
   }

   /**
    * Every state built here is registered in the lookup table under its id, and a later state with
    * the same id replaces the earlier entry. WAITING is created after DISABLE and OFFLINE after
    * INVALID, so getState(117) returns WAITING, getState(301) returns OFFLINE, and a name lookup
    * for "Disable" or "Invalid" falls through to UNKNOWN. The table is declared above the state
    * constants so that it exists when they are built.
    */
   private State(String description, int id, StateLevel level, boolean standard)
   {
      setDescription(description);
      setID(id);
      setLevel(level);

      this.standard = standard;

      // add the state in the hashtable
      htID.put(id, this);
   }

   public StateLevel getLevel()
   {
      return level;
   }

   public void setLevel(StateLevel _level)
   {
      // A null _level leaves the level open for a later call. While the level is null, isNormal,
      // isAlarm and isError all return false.
      if(level==null) level = _level; // do not allow changes, especially since state objects should be constant!!
   }

   public boolean isError()
   {
      return level==StateLevel.ERROR;
   }

   public boolean isAlarm()
   {
      return level==StateLevel.ALARM;
   }

   public boolean isNormal()
   {
      return level==StateLevel.NORMAL;
   }

   /**
    * @return the state description
    */
   public String getDescription()
   {
      return desc;
   }

   public void setDescription(String description)
   {
      // Passing null leaves the description unset, so a later call can still set it.
      if(desc==null) desc = description; // do not allow changes, especially since state objects should be constant!!
   }

   public String getName()
   {
      // Example: "Communication Error" gives "COMMUNICATION_ERROR". This throws
      // NullPointerException while the description is unset.
      return desc.trim().toUpperCase().replace(" ", "_");
   }

   /**
    * See {@link #isNormal()} and {@link #isInitialized()}
    *
    * @return true if the state is both normal and initialized
    */
   public boolean isNormalInitialized()
   {
      return isNormal() && isInitialized();
   }

   /**
    * Returns true if the state represents operable state - normal, initialized and not STOPPED or STARTING
    *
    * @return true if the state is ready
    */
   public boolean isReady()
   {
      // Running states such as MOVING or BUSY also count as ready. Among the normal, initialized
      // states only STOPPED and STARTING are excluded.
      return this != STOPPED && this != STARTING && isNormalInitialized();
   }

   /**
    * Returns true if the state is initialized - the state is not any of INIT, RESET, CLOSING, DISABLE or UNKNOWN.
    * The state does not need to be "Normal"; see {@link #isNormalInitialized()}
    *
    * @return true if the state is initialized
    */
   public boolean isInitialized()
   {
      // This compares references, so only these constants fail the test. Another State with the
      // same id or description counts as initialized. Alarm and error states other than UNKNOWN
      // also count as initialized.
      return this!=INIT && this!=RESET && this!=CLOSING && this!=DISABLE && this!=UNKNOWN;
   }

   /**
    * Returns true of the state represents ready or alarm state
    *
    * @return true if the state is ready or an alarm state
    */
   public boolean isStarted()
   {
      // UNKNOWN is not initialized, yet it counts as started here because its level is ALARM.
      return isReady() || isAlarm();
   }

   /**
    * All states that do not have anything running
    *
    * @return true if the state is CREATED, READY or STANDBY
    */
   public boolean isIdle()
   {
      // CREATED counts as idle, so a state that was only just created passes assertIdle.
      return this==CREATED || this==READY || this==STANDBY;
   }

   /**
    * Returns true if the state represents a state when something is running
    * (BUSY, MOVING, RUNNING, STARTED, PAUSED or WAITING)
    *
    * @return true if the state is a running state
    */
   public boolean isRunning()
   {
      // WAITING counts as running while DISABLE does not, even though the two share an id, because
      // the test is by reference.
      return this==BUSY || this==MOVING || this==RUNNING || this==STARTED || this==PAUSED || this==WAITING;
   }

   /**
    * Returns true of the state represents a running state, or remote state
    *
    * @return true if the state is running or REMOTE
    */
   public boolean isActive()
   {
      return isRunning() || this==REMOTE;
   }

   /**
    * The state description
	*
    * @return the state description
    */
   @Override
   public String toString()
   {
      return getDescription();
   }

   /**
    * @return the state ID
    */
   public int getID()
   {
      return id;
   }

   public void setID(int _id)
   {
      // The guard tests only for a negative id. A negative _id leaves the id open, so setID(-5)
      // followed by setID(1200) ends with 1200. An id set after construction is never added to the
      // lookup table.
      if(id<0) id = _id; // do not allow changes, especially since state objects should be constant!!
   }

   public boolean isCustom()
   {
      return !standard;
   }

   /**
    * The function returns the device {@link State} given it's ID.
    * If the state is not known, the function returns {@link #UNKNOWN} state.
    *
    * @param stateId the id of the required state object
    *
    * @return the corresponding {@linkplain State} object of the specified ID.
    */
   public static State getState(int stateId)
   {
      // Any unregistered id, including -1, yields UNKNOWN rather than null. Callers cannot tell an
      // unknown id from the UNKNOWN state itself.
      Object obj = htID.get(stateId);
      if(obj==null)
         return UNKNOWN;
      else
         return (State) obj;
   }

   /**
    * Only states in the lookup table can be found. The query is upper-cased and its spaces become
    * underscores before trimming. So "communication error" and "COMMUNICATION_ERROR" both match,
    * while " Ready" becomes "_READY" and does not. Hashtable iteration order is unspecified, so
    * when two registered states share a name, either may be returned. An unmatched name gives
    * UNKNOWN, the same as a real "Unknown" match, and a null name throws NullPointerException.
    */
   public static State getState(String name)
   {
      name = name.toUpperCase().replace(" ","_");
      // The values are copied first, so the loop works on a snapshot of the table.
      Object[] states = htID.values().toArray();
      for(Object st : states)
         if(((State)st).getName().trim().equalsIgnoreCase(name.trim()))
            return (State)st;
      return UNKNOWN;
   }

   public static State fromString(String description)
   {
      return getState(description);
   }


   // ==========
   // = Assert =
   // ==========
   public void assertNormal()
         throws StateException
   {
      if(!isNormal())
         throw new StateException(this);
   }

   public void assertNotInError()
         throws StateException
   {
      if(isError())
         throw new StateException(this);
   }

   public void assertNormalInitialized()
         throws StateException
   {
      if(!isNormalInitialized())
         throw new StateException(this);
   }

   public void assertInitialized()
         throws StateException
   {
      if(!isInitialized())
         throw new StateException(this);
   }

   public void assertStarted()
         throws StateException
   {
      if(!isStarted())
         throw new StateException(this);
   }

   public void assertReady()
         throws StateException
   {
      if(!isReady())
         throw new StateException(this);
   }

   public void assertIdle()
         throws StateException
   {
      if(!isIdle())
         throw new StateException(this);
   }

   public void assertNotRunning()
         throws StateException
   {
      // The level check runs first, so any alarm or error state throws even when it is not one of
      // the running states.
      assertNormal();
      if(isRunning())
         throw new StateException(this);
   }
}
