/*
 * Stand-in for the Airpush ad SDK, which can't be had here: it only logs that the
 * push notifications were started, and shows no ads.
 */
package com.tmclqmhsep.fafetjtimj156429;

import android.content.Context;
import android.util.Log;

public class Airpush {
	public Airpush(Context context, Object adListener) {
	}

	public void startPushNotification(boolean testMode) {
		Log.i("Airpush", "push notifications started");
	}
}
