// Stand-in for Unity's UnityPlayer: the engine is not served by any registry. It holds the activity
// that Unity runs in and prints and keeps each message that the plugin sends to Unity.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject.methodName: message", in the order sent. */
    public static final List<String> messages = new ArrayList<>();

    /**
     * No GameObject receives the call, unlike Unity, where the named method runs.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        System.out.println(line);
        messages.add(line);
    }
}
