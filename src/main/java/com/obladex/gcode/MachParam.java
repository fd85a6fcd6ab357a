/*
 * Defines integer keys for machine parameters, together with the small integer values that several
 * of those parameters take. Plain settings use ids from 15101 upward, and each is followed by its
 * allowed values where it has any. Motor, tool, jog and probe-calibration entries instead join one
 * high flag bit with a small index in the low bits. As interface fields they are implicitly public
 * static final compile-time constants, so the compiler inlines their values into the code that
 * uses them, and changing one means recompiling those users.
 */
package com.obladex.gcode;

public interface MachParam {

    /**
     * Each mask is a single distinct bit, from bit 26 up to bit 31, so the six categories never
     * share a bit and one AND tests membership, for example key & MASK_JOG != 0.
     */
    static final int MASK_PROBE_CALIB = 0x04000000;
    static final int MASK_JOYSTICK = 0x08000000;
    static final int MASK_SHORTCUT = 0x10000000;
    static final int MASK_JOG = 0x20000000;
    static final int MASK_TOOL = 0x40000000;
    /**
     * Bit 31 is the sign bit, so this mask and every motor entry built on it is a negative int;
     * 0x80000000 equals Integer.MIN_VALUE. A signed >> keeps that sign, while >>> clears it.
     */
    static final int MASK_MOTOR = 0x80000000;
    /**
     * This is the OR of the six masks: 0x04 + 0x08 + 0x10 + 0x20 + 0x40 + 0x80 gives 0xFC in the
     * top byte. Every plain id here is below 0x04000000 (67108864), so key & MASK_ALL is zero for
     * each of them and nonzero for each masked entry.
     */
    static final int MASK_ALL = 0xFC000000;

    /**
     * The plane selector holds one of the three values listed below, 0 to 2.
     */
    static final int ACTIVE_PLANE = 15101;
    static final int G17_XYPlane = 0;
    static final int G18_XZPlane = 1;
    static final int G19_YZPlane = 2;

    static final int PATH_CONTROL_MODE = 15102;
    static final int G61_ExactPathMode = 0;
    static final int G61_1_ExactStopMode = 1;
    static final int G64_BestSpeedMode = 2;

    static final int MOTION_MODE = 15122;
    static final int G0_RapidPositioning = 0;
    static final int G1_LinearInterpolation = 1;
    static final int G2_ClockwiseArcInterpolation = 2;
    static final int G3_CounterClockwiseArcInterpolation = 3;
    /**
     * The canned-cycle values run from 4 to 8. A motion mode at or above FIRST_CANNED_MODE is
     * therefore a drilling or boring cycle, while 0 to 3 are the rapid, linear and arc moves.
     */
    static final int FIRST_CANNED_MODE = 4;
    static final int G73_HighSpeedPeckDrilling = 4;
    static final int G81_Drilling = 5;
    static final int G82_SpotFacing = 6;
    static final int G83_PeckDrilling = 7;
    static final int G85_Boring = 8;

    static final int FEED_RATE_MODE = 15123;
    static final int G93_InverseTime = 0;
    static final int G94_FeedPerMinute = 1;

    static final int COOLANT_ON = 15124;
    static final int COOLANT_TYPE = 15125;
    static final int M7_MistCooling = 0;
    static final int M8_FloodCooling = 1;

    static final int SPINDLE_ON = 15126;
    static final int SPINDLE_SPEED = 15127;
    static final int SPINDLE_DIRECTION = 15128;
    /**
     * Direction values start at 1, unlike the groups that start at 0, so a value of 0 matches
     * neither M3 nor M4.
     */
    static final int M3_SpindleClockwise = 1;
    static final int M4_SpindleCounterClockwise = 2;

    static final int POLAR_MODE_ON = 15129;
    static final int ROTATION_ON = 15130;
    static final int FEED_OVERRIDE_ON = 15131;
    static final int FEED_OVERRIDE = 15132;
    static final int INCREMENTAL_XYZ_MODE = 15133;
    static final int INCREMENTAL_IJK_MODE = 15134;
    static final int AXIS_SCALING_ON = 15135;
    static final int RADIUS_COMPENSATION = 15136;
    static final int LENGTH_COMPENSATION = 15137;

    static final int ROT_ANGLE = 15138;
    static final int ROT_CENTER_X = 15139;
    static final int ROT_CENTER_Y = 15140;
    static final int UNIT_SIZE = 15141;
    static final int POLAR_ORIGIN_X = 15142;
    static final int POLAR_ORIGIN_Y = 15143;
    static final int PATH_TOLERANCE = 15144;

    static final int FEED_RATE = 15145;
    static final int MOTION_RATE = 15146;
    static final int CURRENT_TOOL = 15147;
    static final int MAX_ACCELERATION = 15148;
    static final int MAX_VELOCITY = 15149;
    static final int CYCLE_TIME = 15150;
    static final int PROBE_DIAMETER = 15151;
    static final int Z_GAGE_HEIGHT = 15152;
    static final int TOOL_GAGE_HEIGHT = 15153;

    static final int DISTANCE_OBSOLETE = 15154;
    static final int ANGLE_OBSOLETE = 15155;

    static final int SPINDLE_SPEED_MIN = 15156;
    static final int SPINDLE_SPEED_MAX = 15157;
    static final int SPINDLE_SPEED_STEP = 15158;

    static final int P_WORD_IN_MSEC = 15159;
    static final int SPINDLE_OVERRIDE_SPEED = 15161; // in RPM
    static final int SPINDLE_OVERRIDE_ON = 15162;

    static final int FEED_IN_UNITS_PER_MINUTE = 15163;
    static final int Z_SPEED_SCALER = 15164;
    static final int X_PAIRED_WITH_A = 15165;
    static final int PAUSE_AT_M1 = 15166;

    static final int JOG_KEYS_MODE = 15167;
    /**
     * Jog key mode values start at 1, while the JOG_MODE values below run from 0 to 7.
     */
    static final int JogKeysModeXYZ = 1;
    static final int JogKeysModeABC = 2;

    static final int JOG_MODE = 15168;
    static final int JogModeFast = 0;
    static final int JogModeSlow = 1;
    static final int JogModeX1000 = 2;
    static final int JogModeX100 = 3;
    static final int JogModeX10 = 4;
    static final int JogModeX1 = 5;
    static final int JogModeX0 = 6;
    static final int JogModeManual = 7;

    static final int MAX_JERK = 15169;
    static final int RADIUS_COMPENSATION_MITER_JOIN = 15170;
    static final int RADIUS_COMPENSATION_MITER_JOIN_LIMIT_PERCENTAGE = 15171;
    static final int ARC_TOLERANCE = 15172;
    static final int RADIUS_COMPENSATION_SMALL_ARC_LIMIT_PERCENTAGE = 15173;

    static final int AUTO_SPINDLE_OFF = 15174;
    static final int AUTO_COOLANT_OFF = 15175;

    static final int PROBE_POLARITY = 15176;

    static final int CANNED_CYCLE_RETRACT_LEVEL = 15177;
    static final int CANNED_CYCLE_PECK_DISTANCE = 15178;
    static final int CANNED_CYCLE_HOLE_BOTTOM = 15179;
    static final int CANNED_CYCLE_INITIAL_LEVEL = 15180;
    static final int CANNED_CYCLE_DRILL_DWELL = 15181;
    static final int CANNED_CYCLE_RECTRACT_DISTANCE = 15182;
    /**
     * Its id, 15288, sits outside the ascending run around it (15182 before, 15189 after), so the
     * ids here cannot be assumed to be consecutive.
     */
    static final int USE_NEW_ARC_INTERPOLATOR = 15288;
    static final int TOUCH_MODE = 15189;
    static final int TouchModeEdgeFinder = 0;
    static final int TouchModeProbe = 1;
    static final int TouchModeTouchPlate = 2;
    static final int TouchModeCallibrate = 3;

    static final int USE_PROBE_TO_TOUCH = 15190;
    static final int USE_AUTO_TOOL_SETTER_TO_TOUCH = 15191;

    static final int SAFE_Z = 15192;
    static final int CALIB_GAZE_SIZE = 15193;
    /**
     * The negative offset is MASK_PROBE_CALIB itself (index 0) and the positive offset is index 1.
     * Because they carry the mask bit, neither can equal CALIB_GAZE_SIZE or any other plain id.
     */
    static final int PROBE_CALIB_NEG_OFFSET = 0x04000000;
    static final int PROBE_CALIB_POS_OFFSET = 0x04000001;

    static final int TOUCH_PLATE_USE_CURRENT_TOOL = 15206;
    static final int TOUCH_PLATE_VERTICAL_EDGE = 15207;
    static final int TOUCH_PLATE_HORIZONTAL_EDGE = 15208;
    static final int TOUCH_PLATE_PROBE_Z = 15209;
    static final int TOUCH_PLATE_PROBE_ROTATION = 15210;
    static final int TOUCH_PLATE_TOOL_DIAMETER = 15211;
    static final int TOUCH_PLATE_PROBE_Z_DISTANCE = 15212;
    static final int TOUCH_PLATE_PROBE_XY_DISTANCE = 15213;
    static final int TOUCH_PLATE_PROBE_ROTATION_DISTANCE = 15214;

    static final int WINDOW_SPLIT = 15215;
    static final int WINDOW_POS_X = 15216;
    static final int WINDOW_POS_Y = 15217;
    static final int WINDOW_WIDTH = 15218;
    static final int WINDOW_HEIGHT = 15219;
    static final int FULLSCREEN_MODE = 15220;
    static final int FullScreenMode_None = 0;
    static final int FullScreenMode_Undecorated = 1;
    static final int FullScreenMode_Full = 2;
    static final int SHUTDOWN_ON_QUIT = 15221; // shutdown computer when quit from program
    static final int ONSCREEN_KEYBOARD = 15222;

    // Motor stuff
    static final int MOTOR_CURRENT_MODE_OFFSET = 0x80000000;
    /**
     * Motor entries are MASK_MOTOR plus an index from 0 to 0x11. Keep each index in the low bits
     * so it never reaches a mask bit.
     */
    static final int MOTOR_STEP_MODE_OFFSET = 0x80000011;
    /**
     * The index comes back out with key & ~MASK_ALL. For this entry, 0x80000001 & 0x03FFFFFF gives
     * 1.
     */
    static final int MOTOR_HOME_POSITION_OFFSET = 0x80000001;
    static final int MOTOR_STEP_RATIO_OFFSET = 0x80000002;
    static final int MOTOR_MACH_ENABLED_OFFSET = 0x80000003;
    static final int MOTOR_HOME_POLARITY_OFFSET = 0x80000004;
    static final int MOTOR_DIR_POLARITY_OFFSET = 0x80000005;
    static final int MOTOR_LIMIT_MIN_OFFSET = 0x80000006;
    static final int MOTOR_LIMIT_MAX_OFFSET = 0x80000007;
    static final int MOTOR_LIMIT_ENABLED_OFFSET = 0x80000008;
    static final int MOTOR_AUTO_ZERO_OFFSET = 0x80000009;
    static final int MOTOR_MASTER_MOTOR_OFFSET = 0x8000000A;
    static final int MOTOR_SLAVE_MOTOR_OFFSET = 0x8000000B;
    static final int MOTOR_HOMING_CRAWL_SPEED_OFFSET = 0x8000000C;
    static final int MOTOR_HOMING_MAX_SPEED_OFFSET = 0x8000000D;
    static final int MOTOR_HOMING_ACCELERATION_OFFSET = 0x8000000E;
    /**
     * The name lacks the _OFFSET suffix but the layout is the same: index 0xF here, and 0x10 for
     * the entry that follows.
     */
    static final int MOTOR_VELOCITY_SCALER = 0x8000000F;
    static final int MOTOR_INVERT_ENABLE = 0x80000010; // invert digital output to enable the motor

    // Tool config stuff
    static final int TOOL_CONFIG_DIAMETER_OFFSET = 0x40000000;
    /**
     * Tool entries sit under MASK_TOOL, with diameter at index 0 and length at index 1.
     */
    static final int TOOL_CONFIG_LENGTH_OFFSET = 0x40000001;

    // Jog stuff
    static final int JOG_LO_VELOCITY_OFFSET = 0x20000000;
    /**
     * Jog entries sit under MASK_JOG at indices 0 to 4; this one is 0x20000000 | 1.
     */
    static final int JOG_HI_VELOCITY_OFFSET = 0x20000001;
    static final int JOG_ACCELERATION_OFFSET = 0x20000002;
    static final int JOG_CRAWL_OFFSET = 0x20000003;
    static final int JOG_MIN_CRAWL_OFFSET = 0x20000004;
}
