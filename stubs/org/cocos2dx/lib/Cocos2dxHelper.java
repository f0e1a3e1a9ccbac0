package org.cocos2dx.lib;

/**
 * Stand-in for the Cocos2d-x engine's helper, which the game links in: there is no GL thread here,
 * so what the engine would run on it runs at once.
 */
public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
