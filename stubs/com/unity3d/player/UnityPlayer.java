package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, which no registry serves; the game's Unity build brings the
 * real one. It prints each message that the plug-in sends to the game and keeps it in messages,
 * each as {gameObjectName, methodName, message}, where a test can read it.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObjectName, String methodName, String message) {
		System.out.println(gameObjectName + "." + methodName + "(" + message + ")");
		messages.add(new String[]{gameObjectName, methodName, message});
	}
}
