package com.obladex.uwk;

import java.awt.image.BufferedImage;

/**
 * Loads the images widgets show, by resource path.
 */
public interface ResourceLoader
{
   BufferedImage loadImage(String path);
}
