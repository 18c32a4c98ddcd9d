/*
 * Shows a larger draggable floating window after a call. It names the caller and offers three
 * buttons: open the app's directory screen, edit this number as a fake call there, or close. As in
 * the calling tip, the constructor looks up the contact and builds a FakeCall, show adds the view
 * and starts timing, and onClick ends with dismiss, which removes the view and reports the open
 * time. searchContactByNumber picks up the id that TipCallingViewController saved under
 * "id_in_tip" and deletes the key, so the record edited here points at the saved row and later
 * tips start without an id.
 */
package com.sylevo.fakecall.view_controller;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import com.sylevo.fakecall.activity.DirectoryActivity;
import com.sylevo.fakecall.model.FakeCall;
import com.sylevo.fakecall.util.Analytics;

public class TipHangOffViewController implements View.OnClickListener ,TipViewController{
	private String mPhoneNumber;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private View mViewContainer;
	private Context mContext;
	private String mVoiceFilePath;
	/**
	 * Unsaved record, but it carries the stored row id when the calling tip saved one.
	 */
	private FakeCall mFakeCall;
	private long mStartTime;

	public TipHangOffViewController(Context context, String phoneNumber) {
		mContext = context;
		mPhoneNumber = phoneNumber;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		searchContactByNumber();
	}

	public TipHangOffViewController(Context context, String phoneNumber, String voiceFilePath) {
		mContext = context;
		mPhoneNumber = phoneNumber;
		mVoiceFilePath = voiceFilePath;
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		searchContactByNumber();
	}

	@Override
	public void show() {
		int type;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			type = WindowManager.LayoutParams.TYPE_TOAST;
		} else {
			type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		mLayoutParams.gravity = Gravity.CENTER;

		// Uses the bigger tip layout, which holds the open, edit and close buttons.
		mViewContainer = View.inflate(mContext, R.layout.view_tip_big, null);
		mViewContainer.setOnTouchListener(new OnDragListener());
		mViewContainer.findViewById(R.id.open).setOnClickListener(this);
		mViewContainer.findViewById(R.id.edit).setOnClickListener(this);
		mViewContainer.findViewById(R.id.close).setOnClickListener(this);
		TextView nameTextView = (TextView) mViewContainer.findViewById(R.id.name);
		TextView numberTextView = (TextView) mViewContainer.findViewById(R.id.number);

		if (mPhoneNumber != null && mFakeCall != null) {
			nameTextView.setText(mFakeCall.name);
			numberTextView.setText(mFakeCall.number);
		}
		mWindowManager.addView(mViewContainer, mLayoutParams);

		Analytics.getInstance(mContext).sendScreenView("通话结束页");
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void dismiss() {
		if (mWindowManager != null && mViewContainer != null) {
			mWindowManager.removeViewImmediate(mViewContainer);
			mViewContainer = null;
		}
		//统计打开页面的时长
		long spentTime = System.currentTimeMillis() - mStartTime;
		Analytics.getInstance(mContext).sendTimingEvent("通话结束页", "打开时间", spentTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Edit hands the record to the directory screen as a Parcelable extra; unlike close
			// and open, it doesn't call removeTip.
			case R.id.edit:
				Intent intent = new Intent(mContext, DirectoryActivity.class);
				intent.putExtra(DirectoryActivity.FAKE_CALL, mFakeCall);
				// NEW_TASK lets startActivity work when mContext isn't an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				Analytics.getInstance(mContext).sendEvent("通话结束页", "编辑假电话");
				break;
			case R.id.close:
				//dismiss directly
				MyService.removeTip(mContext, mPhoneNumber);
				Analytics.getInstance(mContext).sendEvent("通话结束页", "关闭");
				break;
			case R.id.open:
				// Open starts the directory screen without any record attached.
				Intent resultIntent = new Intent(mContext,DirectoryActivity.class);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(resultIntent);
				MyService.removeTip(mContext, mPhoneNumber);
				Analytics.getInstance(mContext).sendEvent("通话结束页", "打开主页");
				break;
		}
		// Every button ends by removing the window and sending the timing event.
		dismiss();
		Log.d("tip", "添加");
	}

	private void searchContactByNumber() {
		String condition = Phone.NUMBER + " LIKE ? OR " + Phone.NORMALIZED_NUMBER + " LIKE ?";
		Log.d("condition", condition);
		String[] projection = new String[]{Phone.DISPLAY_NAME, Phone.PHOTO_URI};
		if (mPhoneNumber != null) {
			mFakeCall = new FakeCall();
			mFakeCall.name = mPhoneNumber;
			mFakeCall.number = mPhoneNumber;
			if (mVoiceFilePath != null) {
				mFakeCall.voice_uri = Uri.parse(mVoiceFilePath).toString();
			}

			// A value of -1 is the default, meaning the calling tip saved nothing.
			SharedPreferences preferences = mContext.getSharedPreferences("fack_call", Context.MODE_PRIVATE);
			long id = preferences.getLong("id_in_tip", -1);
			if (id != -1) {
				mFakeCall.setId(id);
				// The key is removed as soon as it is read, so a saved id is applied to one
				// hang-up tip only.
				preferences.edit().remove("id_in_tip").commit();
			}

			// Same exact-match contact lookup as the calling tip; it overwrites the name and photo
			// but keeps any id set above.
			ContentResolver cr = mContext.getContentResolver();
			try {
				Cursor cursor = cr.query(Phone.CONTENT_URI,
						projection,
						condition,
						new String[]{mPhoneNumber, mPhoneNumber},
						null);
				if (cursor.moveToFirst()) {
					mFakeCall.name = cursor.getString(0);
					mFakeCall.photo_uri = cursor.getString(1);
					mFakeCall.number = mPhoneNumber;
				}
				cursor.close();
			} catch (Exception e) {
				FakeCallApplication.handleException(e);
			}
		}
	}

	/**
	 * Vertical-only drag, sharing mLayoutParams and mViewContainer with show.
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
					// The offset grows by the movement since the last event; for example, 500
					// followed by 460 moves the window up 40 px.
					mLayoutParams.y += deltaY;
					mWindowManager.updateViewLayout(mViewContainer, mLayoutParams);
					break;
			}
			// Consuming DOWN keeps the MOVE events coming to this listener.
			return true;
		}
	}
}
