package com.meltetec.mandrill.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlaya  {

	private static SoundPool SoundPool;
	private static HashMap<Integer, Integer> SoundPoolMap;

	public static void init()
	{
		// With one stream at most, only one sound plays at a time.
		SoundPool  = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		SoundPoolMap  = new HashMap<Integer, Integer>();
	}	

	public static void addSound(Context mContext, int index, int SoundID)
	{
		// init must run first. The map turns the caller's index into the pool's sound ID.
		SoundPoolMap.put(index, SoundPool.load(mContext, SoundID, 1));
	}
	
	public static void playSound(int index, float volume) {
        // Playback errors are swallowed so they never crash the caller.
        try {
            SoundPool.play(SoundPoolMap.get(index), volume, volume, 1, 0, 1f); 

        } catch (Exception e) {
        }
    }
}
