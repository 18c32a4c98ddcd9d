/*
 * Lists the file names found in a folder named after the app package on external storage, in a
 * single-choice list. The row that starts checked comes from the data of the hosting activity's
 * intent. onCreate fills mVoiceFiles and the adapter before onViewCreated searches that list for
 * the preselected name, so the list must exist first. Tapping a row releases any earlier player,
 * rebuilds the file's Uri from the same folder, plays it at full music-stream volume and passes
 * the Uri to the host through OnListener. The player is released on stop and before each new
 * playback, so at most one plays at a time.
 */
package com.sylevo.fakecall.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylevo.fakecall.FakeCallApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceListFragment extends ListFragment {
	/**
	 * Set in onAttach, which throws unless the host implements OnListener.
	 */
	private OnListener mListener;
	/**
	 * Bare file names, not paths; index i here is adapter row i and the position getFileUri
	 * resolves.
	 */
	private List<String> mVoiceFiles;
	/**
	 * Player for the last tapped row; null when nothing has been started or after release.
	 */
	private MediaPlayer mMediaPlayer;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//init voice file names
		mVoiceFiles = new ArrayList<>();
		initVoiceList();
		ListAdapter adapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_list_item_single_choice,
				mVoiceFiles);
		setListAdapter(adapter);
	}
	/**
	 * Appends every entry name in the voice folder, subfolders included; a missing or unreadable
	 * folder leaves the list empty.
	 */
	private void initVoiceList() {
		File folder = getVoiceDirectoryPath();
		if (folder != null){
			// File.list returns null when the path can't be read as a directory, hence the null
			// check.
			String[] list = folder.list();
			if (list != null && list.length > 0) {
				mVoiceFiles.addAll(Arrays.asList(list));
			}
		}

	}

	/**
	 * Returns null only if building the path throws, for example with no attached context;
	 * otherwise it returns the folder even when it couldn't be created.
	 */
	private File getVoiceDirectoryPath() {
		File recordPath = null;
		try {
			// folder named after the package on external storage
			recordPath = new File(Environment.getExternalStorageDirectory(),
					"/" + getContext().getPackageName());
			if (!recordPath.exists()) {
				// The mkdirs result is not checked, so a folder that failed to appear simply lists
				// as empty later.
				recordPath.mkdirs();
			}
		} catch (Exception e) {
			FakeCallApplication.handleException(e);
		}
		return recordPath;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = getListView();
		listView.setDivider(null);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


		//fill checked item
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Uri voiceUri = intent.getData();
			if (voiceUri != null) {
				//get file name(voiceUri is a file path)
				File file = new File(voiceUri.getPath());
				int position = mVoiceFiles.indexOf(file.getName());
				if (position >= 0) {
					// setSelection scrolls the row into view; setItemChecked draws its
					// single-choice mark.
					setSelection(position);
					listView.setItemChecked(position, true);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		//play selected voice
		releaseMediaPlayer();
		Uri uri = getFileUri(position);

		if (uri != null) {
			mMediaPlayer = MediaPlayer.create(getContext(), uri);
			try {
				// Before playback the device's music stream is set to its maximum volume, and the
				// player's own left and right volumes are then set to full.
				AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				am.setMode(AudioManager.MODE_NORMAL);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
				mMediaPlayer.stop();
				mMediaPlayer.prepare();
				float volume = 1f;
				mMediaPlayer.setVolume(volume, volume);
				mMediaPlayer.start();
			} catch (Exception e) {
				FakeCallApplication.handleException(e);
			}

			// The host is told of the choice after the playback attempt, whether or not playback
			// threw.
			if (mListener != null) {
				mListener.onSelectVoice(uri);
			}
		}
	}

	/**
	 * Resolves the folder again on each call and returns null if the file has gone since the list
	 * was built, in which case the tap plays nothing and notifies no one.
	 */
	private Uri getFileUri(int position) {
		String filename = mVoiceFiles.get(position);
		File file = new File(getVoiceDirectoryPath(), filename);
		return file != null && file.exists() ? Uri.fromFile(file) : null;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Fails at attach time rather than on the first tap.
		if (!(context instanceof OnListener)) {
			throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + OnListener.class.getCanonicalName());
		}
		mListener = (OnListener) context;
	}

	@Override
	public void onStop() {
		super.onStop();
		releaseMediaPlayer();
	}

	/**
	 * Called before every playback and from onStop; clearing the field afterwards makes a second
	 * call do nothing.
	 */
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			// A player that failed to prepare can't be stopped; it is released all the same.
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException ignored) {
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Implemented by the hosting activity; it receives the file Uri of the tapped voice.
	 */
	public interface OnListener {
		void onSelectVoice(Uri voiceUri);
	}
}
