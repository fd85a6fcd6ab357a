package com.obladex.plugin;

/**
 * The requested or actual state of the link to the motor controller board.
 */
public enum ConnectionState
{
    /** No device open. */
    SHUTDOWN,
    /** The board is open and its configuration has been read. */
    CONNECTED,
    /** The program's own board simulator is open. */
    SIMULATION,
    /** The board is open but its configuration has not been read yet. */
    CONTROLLER_FOUND,
    /** The operating system refused access to the board. */
    ACCESS_DENIED,
    /** The board was found but could not be opened. */
    DEVICE_NOT_RESPONDING,
    /** No board is attached. */
    DEVICE_NOT_FOUND
}
