package com.welbefen.callplug.service;

import android.content.Context;
import android.media.AudioManager;

/**
 * 通话时的音频模式
 */
public class Compatibility {

	public static void useWitchMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
}
