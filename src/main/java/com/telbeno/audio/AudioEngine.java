/*
 * Loads every clip listed in GameSounds into a SoundPool at construction and plays them by
 * resource id, scaled to the current music stream volume, unless muted; shutDown releases the
 * pool.
 */
package com.telbeno.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class AudioEngine {

	private static final int MAX_CLIPS = 4;
	private final Context context;
	private final SoundPool soundPool;
	private final AudioManager audioManager;
	private boolean mute = false;

	private final SparseIntArray audioClips = new SparseIntArray();

	public AudioEngine(Context context) {
		this.context = context;
		// At most MAX_CLIPS (4) clips play at the same time, on the music stream.
		soundPool = new SoundPool(MAX_CLIPS, AudioManager.STREAM_MUSIC, 0);
		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		loadAllSounds();
	}

	private void loadAllSounds() {
		for (int sound : GameSounds.getAllSounds()) {
			int soundId = soundPool.load(context, sound, 1);
			// Clips are keyed by resource id and map to the sound id the pool returns, which play
			// looks up.
			audioClips.put(sound, soundId);
		}
	}

	public void play(final int name) {
		if (!mute) {
			// Volume is the music stream's current level divided by its maximum, so 7 of 15 gives
			// about 0.47 on both channels; a name that was never loaded maps to sound id 0.
			float volume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			volume /= audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			soundPool.play(audioClips.get(name), volume, volume, 1, 0, 1f);
		}
	}

	public void shutDown() {
		soundPool.release();
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}

}
