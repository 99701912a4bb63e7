/*
 * Loads raw sound resources into a SoundPool once and plays them according to the current ringer
 * mode. Normal mode plays the sound, vibrate mode vibrates for 300 ms, and silent mode does
 * nothing. The map translates resource ids into SoundPool sound ids. Once release() is called, the
 * pool is gone, so playShortResource must not be called afterwards.
 */
package com.app.rcn.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.app.rcn.R;

import java.util.HashMap;

/**
 * This class is implemented to play a sound file in raw folder. Pass id of the sound file to the playShortResource() method
 */
public class SoundPoolPlayer {
  private SoundPool mShortPlayer = null;
  /**
   * Maps a resource id to its SoundPool sound id, both boxed as Integer.
   */
  private HashMap mSounds = new HashMap();

  Context mContext;

  public SoundPoolPlayer(Context pContext) {
    this.mContext = pContext;
    // setup Soundpool
    this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
      // This constructor preloads only send_message, so only that id can be played.
      mSounds.put(R.raw.send_message, this.mShortPlayer.load(pContext, R.raw.send_message, 1));
  }

  public SoundPoolPlayer(android.content.Context pContext, int[] soundRes) {
    this.mContext = pContext;
    // setup Soundpool
    this.mShortPlayer = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    for (int i = 0; i < soundRes.length; i++) {
      mSounds.put(soundRes[i], this.mShortPlayer.load(pContext, soundRes[i], 1));
    }
  }

  public void playShortResource(int piResource) {

    // These defaults play sound if the ringer mode matches none of the cases.
    int shouldPlay = 1;
    int shouldVibrate = 0;
    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    switch( am.getRingerMode() ){
      case AudioManager.RINGER_MODE_SILENT:
        shouldPlay = 0;
        shouldVibrate = 0;
        break;
      case AudioManager.RINGER_MODE_VIBRATE:
        shouldPlay = 0;
        shouldVibrate = 1;
        break;
      case AudioManager.RINGER_MODE_NORMAL:
        shouldPlay = 1;
        shouldVibrate = 0;
        break;
    }

    // If piResource was never loaded, get returns null and unboxing throws NullPointerException.
    int iSoundId = (Integer) mSounds.get(piResource);
    // Plays at 0.6 volume on both channels with priority 1, no loop and normal rate.
    if(shouldPlay == 1) {
      // Play short sound's
      mShortPlayer.play(iSoundId, 0.6f, 0.6f, 1, 0, 1.0f);
    }
    else if(shouldVibrate == 1) {
      Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(300);
    }
  }

  public void release() {
    // Cleanup
    this.mShortPlayer.release();
    // Nulling the pool makes any later playShortResource fail fast instead of using a released
    // pool.
    this.mShortPlayer = null;
  }
}
