package com.obladex.motorcontroller;

import com.obladex.plugin.ConnectionState;

/**
 * Interface to the motion hardware. Motors and axes are addressed by int index, and positions and
 * targets are ints, one per axis or motor.
 */
public interface MotorController {
	/**
	 * State of a single motor, as returned by getMotorState(motor).
	 */
	public enum MotorState {
		OFFLINE,
		READY,
		BUSY,
		TIMEOUT,
		RUNNING,
		HOMING,
		JOGGING
	}
	public int getNumberOfMotors();
	public boolean isHoming(int motor);
    MotorState getMotorState(int motor);
    public String getVersion();
    public ConnectionState getConnectionState();
    public void setConnectionState(ConnectionState state);

    /** Queues move to the controller
     * @param target array of axes target coordinates (One coordinate per axis !)
     * @throws Exception
     */
    void queueMove(int target[]) throws Exception;

    /**
     * Enable main loop
     */
    void startRunning();
    void stopRunning(); //shutdown the controller

    /**
     * Starts jogging the given axis.
     * Starting the jog should return immediately, it doesn't wait for the robot to stop.
     * @param axis
     * @param dir
     * @throws Exception
     */
    boolean startJogging(int axis, boolean dir) throws Exception;
    /**
     * Counterpart of startJogging for the same axis.
     */
    void stopJogging(int axis) throws Exception;

    void startHoming(int motor, int homePosition);
    void stopHoming(int motor);

    /**
     * Stops all three activities in one call. stopJogging and stopHoming each act on only one axis
     * or motor.
     */
    void abortAll(); //abort homing, jogging and motion

    void setPosition(int motor, int position);

    /** Returns motor position
     */
    int[] getMotorPosition();

    /**
     * Arms or disarms the probe
     * @param arm arms the probe (true) or disarms (false) otherwise
     */
    void armProbe(boolean arm);

    int[] getProbePosition();
    public double getVelocityFactor();
    public void emergencyStop();
    public boolean getProbeTriggered();
    
    /**
     * Blocking call, when it finishes all motion will be stopped, all controller buffers should be empty
     */
     void flush()  throws InterruptedException;
     void setPairXA(boolean pair); // Pairing support
     
     boolean getProbeInputAsserted();
     boolean getHomeInputAsserted(int motor);

    /**
     * Returns the state of probe input
     */
    boolean getProbeInput();

    /**
     * Returns the state of the arc transfer input
     */
    boolean getArcTransferInput();

    /**
     * Returns the state of the home switch
     */
    boolean getHomeInput(int motor);
    boolean getIsControllerInManualMode();

    boolean getDigitalInput(int input);
    void setDigitalOutput(int output, boolean value);
    boolean getDigitalOutput(int output);
    int getAnalogInput(int input);

    /**
     * Sets analog output to a given value
     * @param output - id of the output
     * @param value - current value
     */
    void setAnalogOutput(int output, int value);
    int getAnalogOutput(int output);

    /**
     * Return true in case when the motor has target equal to position.
     * @param motor
     */
    boolean isPositionReset(int motor);
    /**
     * Returns the maximum velocity.
     */
    int getMaxVelo();
    /**
     * Returns the maximum travel.
     */
    int getMaxTravel();
    
    void setMpgTarget(int motor, int position, int speed);
    void setMpgTargetSpeed(int motor, int speed);
    boolean isInMpgMode(int motor);
    boolean isIdle(int motor);
    void setTestMode(boolean isOn);
}
