package com.welbefen.alarm.model;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneState extends PhoneStateListener {
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			break;
		default:
			break;
		}
		super.onCallStateChanged(state, incomingNumber);
	}
}
