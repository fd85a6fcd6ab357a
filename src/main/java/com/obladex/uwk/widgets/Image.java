package com.obladex.uwk.widgets;

/**
 * A loaded image that a Canvas can draw.
 */
public interface Image
{
}
