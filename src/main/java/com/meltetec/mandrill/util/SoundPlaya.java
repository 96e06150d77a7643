/*
 * Keeps one shared SoundPool and a map from caller-chosen indexes to loaded sample ids. init must
 * run before addSound or playSound, because both use the static fields it creates.
 */
package com.meltetec.mandrill.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlaya  {

	private static SoundPool soundPool;
	private static HashMap<Integer, Integer> soundPoolMap;

	public static void init()
	{
		// At most one stream plays at a time, on the music stream.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
	}	

	public static void addSound(Context context, int index, int soundId)
	{
		soundPoolMap.put(index, soundPool.load(context, soundId, 1));
	}
	
	public static void playSound(int index, float volume) {
        // Playback errors are swallowed so they never crash the caller.
        try {
            soundPool.play(soundPoolMap.get(index), volume, volume, 1, 0, 1f); 

        } catch (Exception e) {
        }
    }
}
