package com.obladex.plugin;

/**
 * What a plugin may ask of the machine controller; the plugin gets it in Plugin.init.
 */
public interface MachController
{
    /**
     * Starts homing the given axis (0 = X).
     */
    void startHoming(int axis);

    /**
     * Sets the work offset of the X, Y and Z axes.
     */
    void setWorkOffset(int x, int y, int z);
}
