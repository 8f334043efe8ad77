// Stand-in for Unity's UnityPlayer: Unity, the engine that loads this plug-in, is not rebuilt. It
// holds the current activity and prints each message sent to the game, keeping it in a list.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * What the game would have received, oldest first.
     */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Unlike Unity's, calls no game object; it only prints and stores.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
        messages.add(message);
    }
}
