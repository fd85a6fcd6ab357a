package com.obladex.opengl;

/**
 * The GLU helpers an OpenGL view offers its renderer; they act on the GL context current during
 * a render callback.
 */
public interface GLU
{
   /**
    * Multiplies the current matrix by a perspective projection; fovy in degrees.
    */
   void gluPerspective(float fovy, float aspect, float zNear, float zFar);

   /**
    * Multiplies the current matrix by a viewing transform from eye towards center, up pointing up.
    */
   void gluLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ);
}
