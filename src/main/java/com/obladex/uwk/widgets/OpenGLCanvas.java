package com.obladex.uwk.widgets;

import com.obladex.opengl.GLU;

import swing.GestureHandler;
import swing.RenderCallback;

/**
 * A widget drawn with OpenGL by a RenderCallback.
 */
public interface OpenGLCanvas extends Widget
{
   /**
    * Returns GLU helpers that act on the GL context current during a RenderCallback call.
    */
   GLU getGLU();

   /**
    * Adds the callback that sets up and draws the GL surface.
    */
   void setRendererCallback(RenderCallback callback);

   /**
    * Sets the handler told of mouse drags (swipes) and wheel turns (pinches).
    */
   void setGestureHandler(GestureHandler handler);

   /**
    * Asks for a new frame to be drawn soon.
    */
   void repaint();
}
