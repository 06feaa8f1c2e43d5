package com.welbefen.alarm.model;

import android.media.MediaRecorder;

import com.welbefen.alarm.utils.TimeUtil;

public class VoiceRecord {

	public static MediaRecorder mr;

	public static boolean mrstart() {
		String filepath = "/sdcard/" + TimeUtil.getTime() + ".amr";

		mr = new MediaRecorder();
		mr.setAudioSource(MediaRecorder.AudioSource.MIC);
		mr.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mr.setOutputFile(filepath);
		boolean isok = true;
		try {
			mr.prepare();
			mr.start();
		} catch (Exception e) {
			e.printStackTrace();
			isok = false;
		}
		return isok;
	}

	public static void mrstop() {
		if (mr != null) {
			mr.stop();
			mr.release();
		}
	}

}
