// Stand-in for the cocos2d-x engine's helper: reports the sound effect it is asked to play.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /**
     * Plays nothing; prints only the path and ignores the other arguments.
     */
    public static void playEffectWithPitch(String path, float pitch, float pan, float gain, int loop) {
        System.out.println("engine: playEffect(" + path + ")");
    }
}
