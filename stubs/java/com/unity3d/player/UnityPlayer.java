// Stand-in for the game engine's UnityPlayer: the engine is not rebuilt; this holds only what the
// project's code reads, the activity that hosts the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
