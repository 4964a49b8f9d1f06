// Stand-in for the cocos2d-x engine's renderer: keeps the GL once the surface exists and wakes its waiters.
package org.cocos2dx.lib;

import com.privotec.mobile.acs.services.TakeScreenShotInterface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxRenderer implements TakeScreenShotInterface {
    private GL10 mGL;

    /**
     * Unlike cocos2d-x, this runs no native engine init.
     */
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mGL = gl;
        notifyAll();
    }

    @Override
    public synchronized GL10 getGL() {
        return mGL;
    }
}
