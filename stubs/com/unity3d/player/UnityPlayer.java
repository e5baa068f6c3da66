// Stand-in for Unity's player, the host that loads this plug-in; it is not rebuilt here.
// A Unity build brings the real class, so this one is left out of the jar.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	// The activity that the game runs in, set by the host
	public static Activity currentActivity;

	// What the game object would get, written to the log under the tag Unity
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
