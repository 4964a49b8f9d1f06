/*
 * Interface that supplies an OpenGL ES GL10 handle through getGL.
 */
package com.privotec.mobile.acs.services;

import javax.microedition.khronos.opengles.GL10;

public interface TakeScreenShotInterface {
    GL10 getGL();
}
