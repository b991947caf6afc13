/*
 * Runs Unity's native player activity unchanged under this package name.
 */
package com.evritro.detectstory;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
