/*
 * Plays the game's sound effects through a single shared SoundPool held in static fields.
 * initSounds must run first to create the pool, map and AudioManager; loadSounds, directly or via
 * asyncLoadIfNeeded on a background thread, then registers each FX constant's resource. playSound
 * stays silent until loading has finished, and cleanup releases the pool and clears the loaded
 * flag.
 */
package com.game.drisk;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	
	/* Enums for the sounds to play. */
	private static int FX_INDEX=0;
	/**
	 * Not registered in loadSounds, so it has no entry in the sound map.
	 */
	public static final int FX_NONE=-1;
    /**
     * Static fields initialise in textual order, so these constants take 0 to 11 as listed;
     * inserting one shifts every later value.
     */
    public static final int FX_STAGE_REINFORCE=FX_INDEX++;
    public static final int FX_STAGE_ATTACK=FX_INDEX++;
    public static final int FX_STAGE_FORTIFY=FX_INDEX++;
    public static final int FX_EVENT_CONQUER1=FX_INDEX++;
    public static final int FX_EVENT_CONQUER2=FX_INDEX++;
    public static final int FX_EVENT_CONQUER3=FX_INDEX++;
    public static final int FX_EVENT_DEFEND=FX_INDEX++;
    public static final int FX_EVENT_DEFEAT=FX_INDEX++;
    public static final int FX_EVENT_VICTORY=FX_INDEX++;
    public static final int FX_EVENT_TAP=FX_INDEX++;
    public static final int FX_EVENT_DICE=FX_INDEX++;
    public static final int FX_EXPLODE_SMALL1=FX_INDEX++;
    
    /**
     * Sounds getRandomConquer picks from with equal chance.
     */
    private static final int[] conquest_sounds={FX_EVENT_CONQUER1, FX_EVENT_CONQUER2, FX_EVENT_CONQUER3};

    private static SoundPool mSoundPool; 
    private static AudioManager  mAudioManager;
    private static Context mContext;
    private static SoundManager _instance;
    
    /**
     * Volatile so the loader thread's final write of true is seen by threads calling playSound.
     */
    private static volatile boolean sLoaded=false;
    
    private static HashMap<Integer, Integer> mSoundPoolMap; 

    /**
     * Stores the SoundPool sound ID returned by load under the FX index; needs initSounds to have
     * run first.
     */
    public static void addSound( int Index, int SoundID) {
		mSoundPoolMap.put(Index, mSoundPool.load( mContext, SoundID, 1));
    }
    
    public static void asyncLoadIfNeeded() {
    	
    	// Skips loading when already loaded or when SettingsManager.playSound() returns 2.
    	if( sLoaded || SettingsManager.playSound()==2) {
    		return;
    	}
    	
    	new Thread( new Runnable() {
			public void run() {
		    	loadSounds();				
			}
		}).start();
    }
    
    public static void cleanup() {
    	// Cleared first so playSound returns early instead of using the released pool.
    	sLoaded = false;
    	mSoundPool.release(); 
    	mSoundPool = null;
    	mSoundPoolMap.clear();
    	mAudioManager.unloadSoundEffects();
    	_instance = null;
    }
    
    public static synchronized SoundManager getInstance() 
    { 
    	
    	if( _instance == null) {
    		_instance=new SoundManager();
    	} 

    	return _instance; 
    } 

    public static int getRandomConquer() {
    	return conquest_sounds[Game.getRandom().nextInt( conquest_sounds.length)];
    }
    
    /** 
     * Populates this class with the context, SoundPool and HashMap.
     * @param theContext 
     * @return void
     */ 
    public static void initSounds( Context theContext) { 
		mContext = theContext; 
		// At most four effects can sound at once; the third argument is the sample-rate quality.
		mSoundPool = new SoundPool( 4, AudioManager.STREAM_MUSIC, 0); 
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
		mAudioManager = (AudioManager)mContext.getSystemService( Context.AUDIO_SERVICE); 
    }

    
    public static void loadSounds() {
    	// The flag is set only after all sounds are queued, so playSound never looks up a sound
    	// that is not in the map yet.
		addSound( FX_STAGE_REINFORCE, R.raw.truck_start);
		addSound( FX_STAGE_ATTACK, R.raw.war);
		addSound( FX_STAGE_FORTIFY, R.raw.helicopter);
		addSound( FX_EVENT_CONQUER1, R.raw.attack1);
		addSound( FX_EVENT_CONQUER2, R.raw.attack2);
		addSound( FX_EVENT_CONQUER3, R.raw.attack3);
		addSound( FX_EVENT_DEFEND, R.raw.explosion);
		addSound( FX_EVENT_DEFEAT, R.raw.taps);
		addSound( FX_EVENT_VICTORY, R.raw.flag);
		addSound( FX_EVENT_TAP, R.raw.touch);
		addSound( FX_EVENT_DICE, R.raw.dice);
		addSound( FX_EXPLODE_SMALL1, R.raw.small_explode1);
		sLoaded=true;
    }
    
    public static void playSound( int index, float speed) {
    	
    	if( !sLoaded) {
    		return;
    	}
		
		// Scales playback to the music stream's current setting; for example volume 7 of a maximum
		// 15 gives 0.467 for both channels.
		float vol = (float)mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC); 
		float maxVol = (float)mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC);
		vol = vol / maxVol; 
		
		// Priority 1, no looping, and speed as the playback rate, which SoundPool limits to 0.5
		// through 2.0.
		mSoundPool.play( mSoundPoolMap.get( index), vol, vol, 1, 0, speed);
    }
    
    public static void stopSound( int index) {
    	mSoundPool.stop( mSoundPoolMap.get( index));
    }
    
}
