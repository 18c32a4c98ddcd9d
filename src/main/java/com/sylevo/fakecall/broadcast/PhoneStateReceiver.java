/*
 * Follows the phone's call state from system broadcasts and tells MyService when to add or remove
 * tips for a number. An outgoing-call broadcast stores the dialed number and adds a calling tip at
 * once. Every other broadcast reads the current state from TelephonyManager. Two static fields
 * carry state from one broadcast to the next: whether the call rang in, and the last number seen.
 */
package com.sylevo.fakecall.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sylevo.fakecall.MyService;

public class PhoneStateReceiver extends BroadcastReceiver {

  private final static String INCOMING_NUMBER = "incoming_number";

  /**
   * Static, so the value is shared by every receiver instance and kept between broadcasts; set
   * only in the RINGING branch and reset only by an outgoing-call broadcast.
   */
  private static boolean mIsIncoming = false;
  private static String mPhoneNumber = null;

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.i("call action", intent.getAction());
    if (intent != null && Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
      mIsIncoming = false;
      mPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
      if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
        MyService.addCallingTip(context, mPhoneNumber);
        Log.i("call out", mPhoneNumber);
      }
    } else {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      Log.d("call state", String.valueOf(telephonyManager.getCallState()));
      // A broadcast with the extra overwrites the stored number; one without it, as for an
      // outgoing call, keeps the number until the IDLE branch has used it.
      String phoneNumber = intent.getStringExtra(INCOMING_NUMBER);
      if (phoneNumber != null && !phoneNumber.isEmpty()) {
        mPhoneNumber = phoneNumber;
        Log.d("call number", mPhoneNumber);
      }

      // Branches on the state TelephonyManager reports at this moment, not on a state extra of the
      // intent.
      switch (telephonyManager.getCallState()) {
        case TelephonyManager.CALL_STATE_IDLE:
          if (mIsIncoming) {
            Log.d("call in", "挂断");
          } else {
            Log.d("call out", "挂断");
          }
          if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
            MyService.removeTip(context, mPhoneNumber);
            MyService.addHangOffTip(context, mPhoneNumber);
          }
          // Cleared so that a later IDLE broadcast without the number extra adds no second
          // hang-off tip.
          mPhoneNumber = null;
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          if (mIsIncoming) {
            if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
              // The calling tip gets the number that this or an earlier broadcast carried.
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
