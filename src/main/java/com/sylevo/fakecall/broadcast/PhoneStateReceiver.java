package com.sylevo.fakecall.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sylevo.fakecall.MyService;

/**
 * Tracks one call at a time across broadcasts; the static fields carry the direction and number
 * from one phone-state broadcast to the next.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

  private final static String INCOMING_NUMBER = "incoming_number";

  /**
   * Set only when a RINGING state is seen and cleared only by an outgoing-call broadcast, so after
   * an incoming call it stays true until the next outgoing call.
   */
  private static boolean mIsIncoming = false;
  private static String mPhoneNumber = null;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Logs before the null check below, so a null intent fails here first.
    Log.i("call action", intent.getAction());
    if (intent != null && Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
      mIsIncoming = false;
      mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
      if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
        MyService.addCallingTip(context, mPhoneNumber);
        Log.i("call out", mPhoneNumber);
      }
    } else {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
      Log.d("call state", String.valueOf(telephonyManager.getCallState()));
      // Each phone-state broadcast overwrites the stored number; a broadcast without the extra
      // leaves it null, and the IDLE branch then skips the tips.
      mPhoneNumber = intent.getStringExtra(INCOMING_NUMBER);
      if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
        Log.d("call number", mPhoneNumber);
      }

      // The state comes from the TelephonyManager, not from the intent, so it reflects the current
      // call state when this broadcast is handled.
      switch (telephonyManager.getCallState()) {
        case TelephonyManager.CALL_STATE_IDLE:
          if (mIsIncoming) {
            Log.d("call in", "挂断");
          } else {
            Log.d("call out", "挂断");
          }
          // On hang-up the calling tip for this number is removed before the hang-off tip is
          // added.
          if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
            MyService.removeTip(context, mPhoneNumber);
            MyService.addHangOffTip(context, mPhoneNumber);
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          if (mIsIncoming) {
            if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
              // Only reached when a number was already present; it re-reads the same extra, so the
              // calling tip gets the number this broadcast carries.
              mPhoneNumber = intent.getStringExtra(INCOMING_NUMBER);
              MyService.addCallingTip(context, mPhoneNumber);
            }
            Log.d("call in", "接通");
          }
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          // 呼入状态
          mIsIncoming = true;
          // 获取呼入电话号码
          mPhoneNumber = intent.getStringExtra(INCOMING_NUMBER);
          if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
            Log.d("call in", mPhoneNumber);
          }
          break;
      }
    }
  }
}
