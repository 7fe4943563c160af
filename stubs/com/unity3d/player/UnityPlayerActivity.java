// Stand-in for the Unity engine's player activity. Unity is a host program and is not rebuilt here:
// this plain Activity only lets the app's code compile and start it.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty, so unlike Unity's class, it creates no player.
 */
public class UnityPlayerActivity extends Activity {
}
