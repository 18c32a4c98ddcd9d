/*
 * Lists the device's ringtones as a single-choice list, plays the one tapped and reports its URI
 * to the host activity. onCreate reads titles and URIs from RingtoneManager into two parallel
 * lists whose indexes match list positions. When the view is ready, the URI in the activity's
 * intent data is checked and scrolled to, if it is in the list. One MediaPlayer is kept at a time:
 * each tap releases the previous player before creating the next, and onStop releases it too.
 */
package com.sylevo.fakecall.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sylevo.fakecall.FakeCallApplication;

import java.util.ArrayList;
import java.util.List;

public class RingtoneListFragment extends ListFragment {

  /**
   * Same index as mRingtongTitles and as the list position; kept as strings so indexOf can match a
   * URI's string form.
   */
  private List<String> mRingtoneUris;
  private List<String> mRingtongTitles;

  private MediaPlayer mMediaPlayer;

  private OnListener mListener;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mRingtoneUris = new ArrayList<>();
    mRingtongTitles = new ArrayList<>();
    initRingtoneList();
    ArrayAdapter<String> ringtongAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, mRingtongTitles);
    setListAdapter(ringtongAdapter);
  }

  private void initRingtoneList() {
    RingtoneManager manager = new RingtoneManager(getContext());
    manager.setType(RingtoneManager.TYPE_RINGTONE);
    Cursor ringtongCursor = manager.getCursor();
    // An empty cursor shows a toast and leaves both lists empty.
    if (ringtongCursor.moveToFirst()) {
      do {
        mRingtongTitles.add(ringtongCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        // getRingtoneUri takes the cursor position, so it is read while the cursor still sits on
        // this row.
        mRingtoneUris.add(manager.getRingtoneUri(ringtongCursor.getPosition()).toString());
        Log.d("ringtone", ringtongCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
      }while (ringtongCursor.moveToNext());
    }else {
      Toast.makeText(getContext(), "no ring detected", Toast.LENGTH_LONG).show();
    }
    ringtongCursor.close();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ListView list = getListView();
    list.setDivider(null);
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    Intent intent = getActivity().getIntent();
    if (intent != null) {
      Uri ringUri = intent.getData();
      if (ringUri != null) {
        // indexOf returns -1 when the URI is not one of the listed ringtones, and then no row is
        // checked.
        int positon = mRingtoneUris.indexOf(ringUri.toString());
        if (positon >= 0) {
          setSelection(positon);
          list.setItemChecked(positon, true);
        }
      }
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    releaseMediaPlayer();

    Uri ringUri = Uri.parse(mRingtoneUris.get(position));
    mMediaPlayer = MediaPlayer.create(getContext(), ringUri);
    try {
      mMediaPlayer.stop();
      mMediaPlayer.prepare();
      mMediaPlayer.start();
    } catch (Exception e) {
      FakeCallApplication.handleException(e);
    }

    // The listener is told about the choice even when playback threw.
    if (mListener != null) {
      mListener.onSelectRingtong(ringUri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnListener) {
      mListener = (OnListener) context;
    }else {
      throw new ClassCastException(context.getClass().getSimpleName() + " must implement " +
      OnListener.class.getCanonicalName());
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stops and frees playback once the fragment is no longer visible.
    releaseMediaPlayer();
  }

  public interface OnListener {
    void onSelectRingtong(Uri uri);
  }

  /**
   * Does nothing when no player exists.
   */
  private void releaseMediaPlayer() {
    if (mMediaPlayer != null) {
      try {
        if (mMediaPlayer.isPlaying()) {
          mMediaPlayer.stop();
        }
        mMediaPlayer.reset();
      }catch (Exception e) {
        FakeCallApplication.handleException(e);
      }
      // release runs even when stop or reset threw; the released player is let go.
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

}
