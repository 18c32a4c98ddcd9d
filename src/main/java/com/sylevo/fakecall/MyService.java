package com.sylevo.fakecall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.sylevo.fakecall.activity.OnCallActivity;
import com.sylevo.fakecall.view_controller.TipCallingViewController;
import com.sylevo.fakecall.view_controller.TipHangOffViewController;
import com.sylevo.fakecall.view_controller.TipViewController;

import java.util.HashMap;
import java.util.Map;

/**
 * Rings the scheduled fake call, and keeps the call tips that are on screen, one per number.
 */
public class MyService extends Service {

	/**
	 * Static, so the tips outlive any one service instance. put replaces the map entry of a number
	 * that already has a tip.
	 */
	private static final Map<String, TipViewController> sTips = new HashMap<>();

	private final Handler mHandler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ScheduleActivity wrote the delay in seconds into "fack_call" before starting this service.
		int time = getSharedPreferences("fack_call", Context.MODE_PRIVATE).getInt("time", 0);
		// That slot holds only the newest schedule, so it replaces the ring that is still pending.
		mHandler.removeCallbacksAndMessages(null);
		// The delay is time * 1000 ms in long arithmetic. 0 when no time was saved, so the call
		// rings at once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent call = new Intent(MyService.this, OnCallActivity.class);
				// Needed to start an activity from a service context.
				call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(call);
			}
		}, time * 1000L);
		// Not restarted by the system if killed, so a pending ring is lost then.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void addCallingTip(Context context, String number) {
		addTip(number, new TipCallingViewController(context, number));
	}

	public static void addHangOffTip(Context context, String number) {
		addTip(number, new TipHangOffViewController(context, number));
	}

	private static void addTip(String number, TipViewController tip) {
		sTips.put(number, tip);
		tip.show();
	}

	public static void removeTip(Context context, String number) {
		TipViewController tip = sTips.remove(number);
		if (tip != null) {
			tip.dismiss();
		}
	}
}
