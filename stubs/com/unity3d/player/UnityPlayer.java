// Stand-in for Unity's UnityPlayer (Unity is not rebuilt here): it prints each message it is
// sent, one line each, where Unity would hand it to a game object. Test and example class path only.
package com.unity3d.player;

public final class UnityPlayer {
    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
