/*
 * Wraps native results in a {key, code, arg} envelope and delivers it to the Unity object
 * "[NativeMessageListener]" through its "Message" method.
 */
package com.solmenex.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Useful java module for Unity3d
 * */

public class Utility {
    public static Activity getLauncherActivity() {
        return UnityPlayer.currentActivity;
    }


    public static void UnitySendJson(String key, String code, JSONObject json) {
        UnitySendJson(key, code, json.toString());
    }
    public static void UnitySendJson(String key, String code, String arg) {
        // arg is inserted unquoted, so it must already be valid JSON; key and code are not
        // escaped.
        String jsonMsg = "{\"key\": \"" + key + "\", \"code\": \"" + code + "\", \"arg\": " + arg + "}";
        UnityPlayer.UnitySendMessage("[NativeMessageListener]", "Message", jsonMsg);
    }
    public static void UnitySendMessage(String key, String code, String arg) {
        // arg is wrapped in quotes as a JSON string without escaping, so a quote inside it breaks
        // the envelope.
        String jsonMsg = "{\"key\": \"" + key + "\", \"code\": \"" + code + "\", \"arg\": \"" + arg + "\"}";
        UnityPlayer.UnitySendMessage("[NativeMessageListener]", "Message", jsonMsg);
    }
}
