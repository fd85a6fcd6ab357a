package com.obladex.plugin;

import obladex.Main;

/**
 * Static access to the running program for plugins.
 */
public class OblaDex
{
    /**
     * The running program, set when Main is constructed.
     */
    public static Main m_Main;
}
