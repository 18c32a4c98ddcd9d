/*
 * Plays a fake incoming call from settings stored in the "fack_call" shared preferences: contact
 * name, number, photo, vibration, ringtone and recorded voice. Creation wakes and unlocks the
 * screen, starts vibration and the ringtone if set, and places the contact photo in the drop area.
 * Answering swaps the ringing layout for the in-call layout, stops ringing, starts a
 * once-per-second timer through the handler and plays the voice file. mediaPlayer is shared by the
 * ringtone and voice stages. Declining, hangUpPhone and finish() stop sound and vibration, and
 * onDestroy drops pending timer messages and releases the player.
 */
package com.sylevo.fakecall.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class OnCallActivity extends AppCompatActivity {
	private Vibrator vibrator;
	private ImageButton answerButton;
	private ImageButton declineButton;
	private TextView textView;
	private SharedPreferences sp;
	private boolean isBig = false;
	private TextView time;
	/**
	 * Seconds since the call was answered; increased by one on each timer message.
	 */
	private int count;
	/**
	 * Holds the ringtone player before answer and the voice player after; null when no URI is set
	 * or creation returned null.
	 */
	MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oncall);
		sp = getSharedPreferences("fack_call", MODE_PRIVATE);
		// These flags let the call screen show over the lock screen, switch the display on and
		// keep it on while shown.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

		);

		// 设置名称
		((TextView) findViewById(R.id.tv_contact)).setText(sp.getString("contact_name", ""));
		textView = (TextView) findViewById(R.id.tv_number);
		time = (TextView) findViewById(R.id.jishi);
		textView.setText(sp.getString("contact_number",""));
		// 是否开启震动
		boolean kaiguan = sp.getBoolean("is_vibrate", false);
		// Pattern {1000, 1000} with repeat index 0 waits 1 s, vibrates 1 s and repeats from the
		// start until cancel() on answer or finish.
		if (kaiguan) {
			// 开启震动
			vibrator = (Vibrator) this
					.getSystemService(Context.VIBRATOR_SERVICE);
			// 开启震动 长震动 停 震动 停
			vibrator.vibrate(new long[] { 1000, 1000 }, 0);

		}
		answerButton = (ImageButton) findViewById(R.id.bt_answer);
		declineButton = (ImageButton) findViewById(R.id.bt_decline);
		final LinearLayout dropArea = (LinearLayout) findViewById(R.id.ll_drop_area);
		final LinearLayout notice = (LinearLayout) findViewById(R.id.notice);
		final RelativeLayout prepareAnswerArea = (RelativeLayout) findViewById(R.id.ll_prepare_call_area);
		final RelativeLayout answerarea = (RelativeLayout) findViewById(R.id.ll_answer_area);
		dealPic(dropArea);
		answerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareAnswerArea.setVisibility(View.INVISIBLE);
				answerarea.setVisibility(View.VISIBLE);
				notice.setVisibility(View.GONE);
				// Message 0 starts the call timer; each handled message schedules the next one 1 s
				// later.
				handler.sendEmptyMessage(0);
				// The ringtone player is released and cleared before playVoice reuses the field.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (vibrator != null) {
					vibrator.cancel();
				}
				playVoice();
			}
		});
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//给那电话本的默认的来电铃声
		String ring_uri = sp.getString("ring_tone_uri", "");
		// An empty preference means no ringtone player is created, so only vibration, if enabled,
		// signals the call.
		if(!"".equals(ring_uri)){
			Uri uri = Uri.parse(ring_uri);
			mediaPlayer = MediaPlayer.create(this,uri);
			try {
				if(mediaPlayer!=null){
					mediaPlayer.stop();
				}	
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}


	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				count ++;
				// Formats count seconds as minutes and seconds by treating count*1000 as a UTC
				// time; for example count 75 gives 75000 ms, shown as 01:15. Past 59:59 the
				// minutes roll back to 00.
				SimpleDateFormat formatter=new SimpleDateFormat("mm:ss");
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				String format = formatter.format(count*1000);
				time.setText(format);
			}
			// Rescheduled outside the what check, so the loop keeps running until onDestroy
			// removes all messages.
			handler.sendEmptyMessageDelayed(0, 1000);
		};
	};

	@Override
	protected void onDestroy() {
		// Stops the timer loop, which would otherwise keep posting updates to this activity's
		// views.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * 显示联系人照片
	 */
	private void dealPic(LinearLayout dropArea) {
		String imgUri = sp.getString("photo_uri", "");
		// An empty preference parses to an empty Uri, not null, so getBitmap is still tried and
		// any failure is caught below.
		Uri uri = Uri.parse(imgUri);
		try {
			if (uri != null) {
				ContentResolver cr = this.getContentResolver();
				/* 将Bitmap设定到ImageView */
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
				DisplayMetrics dm = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Ratio of photo width to screen width; for example 2160 px on a 1080 px screen
				// gives 2, and the photo is scaled to half. Photos no wider than the screen are
				// used unscaled.
				float scale = (float) bitmap.getWidth() / dm.widthPixels;

				Bitmap newBitmap = null;
				if (scale > 1) {
					newBitmap = zoomBitmap(bitmap,
							bitmap.getWidth() / scale,
							bitmap.getHeight() / scale);
					// The original is recycled once the scaled copy exists, so only newBitmap is
					// shown.
					bitmap.recycle();
					isBig = true;

				}
				ImageView img = new ImageView(this);

				img.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				// CENTER_CROP fills the drop area and crops whatever does not fit its aspect
				// ratio.
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (scale > 1) {
					img.setImageBitmap(newBitmap);
					isBig = false;
				} else {
					img.setImageBitmap(bitmap);
				}
				dropArea.addView(img);
			}
		} catch (Exception e) {
		    FakeCallApplication.handleException(e);
		}
	}

	/**
	 * Returns a new bitmap of the given width and height, made by applying a scale matrix to the
	 * whole source with filtering on.
	 */
	public Bitmap zoomBitmap(Bitmap bitmap, float width, float height) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = width / w;
		float scaleHeight = height / h;
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}

	@Override
	public void finish() {
	    // Stops whichever player is current, plus vibration; the player is released later in
	    // onDestroy.
	    if(mediaPlayer!=null){
	        mediaPlayer.stop();
	    }
		if(vibrator!=null){
		    vibrator.cancel();
		}
		super.finish();
	}
	
	/**
	 * Click handler with a View parameter, for use from a layout; ends the call the same way as
	 * decline.
	 */
	public void hangUpPhone(View view){
		finish();
	}
	/**
	 * 播放录音
	 */
    private void playVoice() {
        String voice_uri = sp.getString("voice_uri", "");
        if (!"".equals(voice_uri)) {
            AudioManager audioService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Sets normal audio mode and raises the music stream to its maximum, with flags 0 so
            // no volume UI is shown.
            audioService.setMode(AudioManager.MODE_NORMAL);
            audioService.setStreamVolume(AudioManager.STREAM_MUSIC, audioService.getStreamMaxVolume(
                    AudioManager.STREAM_MUSIC), 0);
            Uri uri = Uri.parse(voice_uri);
            // This replaces mediaPlayer, so finish() stops only the voice player. The ringtone
            // player was already released on answer.
            mediaPlayer = MediaPlayer.create(this, uri);
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                mediaPlayer.prepare();
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
