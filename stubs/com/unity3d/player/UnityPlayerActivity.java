// Stand-in for Unity's UnityPlayerActivity, the game's launcher activity (Unity is not rebuilt
// here): an empty Activity. Test and example class path only.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
