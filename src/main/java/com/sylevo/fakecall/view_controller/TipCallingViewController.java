/*
 * Shows a draggable floating window, layered over other apps, that names the caller of a phone
 * number and offers to save it as a fake-call record or close. The constructor looks the number up
 * in contacts and builds an unsaved FakeCall. show adds the inflated view to the window manager
 * and starts a timer. onClick handles a button and then calls dismiss, which removes the view and
 * reports how long it was open. Saving stores the new record id in the "fack_call" preferences
 * under "id_in_tip"; TipHangOffViewController reads and removes that key, so its record carries
 * the same id. show must run before the drag listener is used, because the listener moves the view
 * and layout params that show creates.
 */
package com.sylevo.fakecall.view_controller;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.MyService;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.model.FakeCall;
import com.sylevo.fakecall.util.Analytics;

import java.util.Date;

public class TipCallingViewController implements View.OnClickListener, TipViewController {
	/**
	 * May be null; then no record is built, and the name and number views keep their layout
	 * defaults.
	 */
	private String mPhoneNumber;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private View mViewContainer;
	private Context mContext;
	/**
	 * Optional; copied into the record's voice_uri when present.
	 */
	private String mVoiceFilePath;
	/**
	 * Built by searchContactByNumber; null only when mPhoneNumber is null.
	 */
	private FakeCall mFakeCall;
	/**
	 * Set when show adds the view; dismiss subtracts it to get the open time.
	 */
	private long mStartTime;

	public TipCallingViewController(Context context, String phoneNumber) {
		mContext = context;
		mPhoneNumber = phoneNumber;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		searchContactByNumber();
	}

	public TipCallingViewController(Context context, String phoneNumber, String voiceFilePath){
		mContext = context;
		mPhoneNumber = phoneNumber;
		mVoiceFilePath = voiceFilePath;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		searchContactByNumber();
	}

	@Override
	public void show() {
		int type;
		// Chooses the overlay window type by API level: toast-type windows from KitKat on,
		// phone-type windows before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			type = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		// Not focusable and not touch-modal, so keys and touches outside the tip still reach the
		// app underneath.
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;

		mViewContainer = View.inflate(mContext, R.layout.view_tip, null);
		// The whole container acts as a drag handle; the buttons keep their own clicks.
		mViewContainer.setOnTouchListener(new OnDragListener());
		mViewContainer.findViewById(R.id.save).setOnClickListener(this);
		mViewContainer.findViewById(R.id.close).setOnClickListener(this);
		TextView nameTextView = (TextView) mViewContainer.findViewById(R.id.name);
		TextView numberTextView = (TextView) mViewContainer.findViewById(R.id.number);

		if (mPhoneNumber != null && mFakeCall != null) {
			nameTextView.setText(mFakeCall.name);
			numberTextView.setText(mFakeCall.number);
		}
		mWindowManager.addView(mViewContainer, mLayoutParams);
		Analytics.getInstance(mContext).sendScreenView("通话提示页");
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void dismiss() {
		// The null check makes a second dismiss skip the removal, though each call still sends a
		// timing event.
		if (mWindowManager != null && mViewContainer != null) {
			mWindowManager.removeViewImmediate(mViewContainer);
			mViewContainer = null;
		}
		//统计打开页面的时长
		long spentTime = System.currentTimeMillis() - mStartTime;
		Analytics.getInstance(mContext).sendTimingEvent("通话提示页", "打开时间", spentTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.save:
				//save fake call to db
				if (mPhoneNumber != null && mFakeCall != null) {
					// Stamps the creation time before saving; after save, getId returns the new
					// row's id.
					mFakeCall.create_date = new Date().getTime();
					mFakeCall.save();
					SharedPreferences preferences = mContext.getSharedPreferences("fack_call", Context.MODE_PRIVATE);
					// commit writes synchronously, so the id is in place before a later hang-up
					// tip reads it.
					preferences.edit().putLong("id_in_tip", mFakeCall.getId()).commit();
				}
				// Save and close both ask the service to drop this number's tip, and dismiss
				// follows every branch.
				MyService.removeTip(mContext, mPhoneNumber);
				Analytics.getInstance(mContext).sendEvent("通话提示页", "保存");
				break;
			case R.id.close:
				//dismiss directly
				MyService.removeTip(mContext, mPhoneNumber);
				Analytics.getInstance(mContext).sendEvent("通话提示页", "关闭");
				break;
		}
		dismiss();
		Log.d("tip", "添加");
	}

	/**
	 * The number is passed as the LIKE pattern with no % wildcards, so a row matches only when its
	 * stored or normalized number equals it. For example, "+15551234" can match through the
	 * normalized column, but "5551234" will not match it.
	 */
	private void searchContactByNumber() {
		String condition = Phone.NUMBER + " LIKE ? OR " + Phone.NORMALIZED_NUMBER + " LIKE ?";
		Log.d("condition", condition);
		String[] projection = new String[]{Phone.DISPLAY_NAME, Phone.PHOTO_URI};
		if (mPhoneNumber != null) {
			// The name and number both start as the raw number, so a number with no contact still
			// shows something.
			mFakeCall = new FakeCall();
			mFakeCall.name = mPhoneNumber;
			mFakeCall.number = mPhoneNumber;
			if (mVoiceFilePath != null){
				mFakeCall.voice_uri = Uri.parse(mVoiceFilePath).toString();
			}
			ContentResolver cr = mContext.getContentResolver();
			try{
				Cursor cursor = cr.query(Phone.CONTENT_URI,
						projection,
						condition,
						new String[]{mPhoneNumber, mPhoneNumber},
						null);
				// Only the first matching row is used, for its display name and photo Uri.
				if (cursor.moveToFirst()) {
					mFakeCall.name = cursor.getString(0);
					mFakeCall.photo_uri = cursor.getString(1);
					mFakeCall.number = mPhoneNumber;
				}
				cursor.close();
			} catch (Exception e){
				FakeCallApplication.handleException(e);
			}
		}
	}

	/**
	 * Moves the window vertically only; mLayoutParams.y is an offset from the centered position.
	 */
	class OnDragListener implements View.OnTouchListener {
		private int mLastY;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int y = (int) event.getRawY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mLastY = y;
					break;
				case MotionEvent.ACTION_MOVE:
					int deltaY = y - mLastY;
					mLastY = y;
					// Each move adds the finger's travel since the previous event; for example,
					// DOWN at 400 and then MOVE to 430 shifts the window 30 px down.
					mLayoutParams.y += deltaY;
					mWindowManager.updateViewLayout(mViewContainer, mLayoutParams);
					break;
			}
			// Returning true consumes DOWN, so the view keeps receiving the MOVE events that
			// follow.
			return true;
		}
	}
}
