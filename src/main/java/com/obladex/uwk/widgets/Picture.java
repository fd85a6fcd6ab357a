package com.obladex.uwk.widgets;

/**
 * Shows an image resource.
 */
public interface Picture extends Widget
{
}
