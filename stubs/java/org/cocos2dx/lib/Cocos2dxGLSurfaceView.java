// Stand-in for the cocos2d-x engine's GL view: keeps its renderer, starts no GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private Cocos2dxRenderer mRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Only stores the renderer; cocos2d-x also calls setRenderer.
     */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mRenderer = renderer;
    }

    public Cocos2dxRenderer getRenderer() {
        return mRenderer;
    }
}
