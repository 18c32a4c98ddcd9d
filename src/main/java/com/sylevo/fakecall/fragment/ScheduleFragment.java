/*
 * Offers a list of schedule choices and reports the chosen index and its value to the host
 * activity. Titles come from one string array and values from an integer array of seconds. All
 * values but the last are copied as they are; the last slot holds a time in milliseconds, set to
 * the current time at creation and later to whatever customSchedule sets. Only the last row shows
 * a second line, that time formatted as a date.
 */
package com.sylevo.fakecall.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.R;
import com.sylevo.fakecall.view.CheckedLinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleFragment extends ListFragment {

  private String[] mScheduleTitles;
  /**
   * Parallel to mScheduleTitles; the entries before the last hold resource values, and the last
   * holds epoch milliseconds.
   */
  private long[] mSchedules;

  private OnListener mListener;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mScheduleTitles = getResources().getStringArray(R.array.schedule_title);
    int[] schedules = getResources().getIntArray(R.array.schedule_seconds);
    mSchedules = new long[schedules.length];
    int last = schedules.length - 1;
    // Stops before the last index, so the resource's own last value is never used. For a resource
    // array of {5, 30, 0} the result is {5, 30, the current time}.
    for (int i = 0; i< last; ++i) {
      mSchedules[i] = schedules[i];
    }
    mSchedules[last] = new Date().getTime();
    setListAdapter(new ScheduleAdapter());
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setDivider(null);
    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    // Only rows that are CheckedLinearLayout are handled; the row is checked before the listener
    // runs.
    if (v instanceof CheckedLinearLayout) {
      ((CheckedLinearLayout)v).setChecked(true);
      if (mListener != null) {
        mListener.onSelectSchedule(position, mSchedules[position]);
      }
    }
  }

  /**
   * Replaces the last entry and redraws the list, so that row shows the new time and a later click
   * on it reports millis.
   */
  public void customSchedule(long millis) {
    mSchedules[mSchedules.length - 1] = millis;
    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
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

  public interface OnListener {
    void onSelectSchedule(int position, long time);
  }

  class ScheduleAdapter extends BaseAdapter {
    /**
     * One formatter for the adapter, reused by every getView call.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat();
    @Override
    public int getCount() {
      return mScheduleTitles != null? mScheduleTitles.length : 0;
    }

    @Override
    public Object getItem(int position) {
      return mScheduleTitles[position];
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      ViewHolder holder;
      if (convertView == null) {
        view = View.inflate(getContext(), R.layout.item_schedule, null);
        holder = new ViewHolder();
        holder.textView = (TextView) view.findViewById(R.id.text);
        holder.textView2 = (TextView) view.findViewById(R.id.text2);
        view.setTag(holder);
      }else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }

      holder.textView.setText(mScheduleTitles[position]);

      // The last row is the custom one and the only row with a second line; other rows hide it on
      // every bind, since recycled views may have shown it.
      if (position != mScheduleTitles.length -1) {
        holder.textView2.setVisibility(View.GONE);
      } else {
        holder.textView2.setVisibility(View.VISIBLE);
        holder.textView2.setText(mSimpleDateFormat.format(new Date(mSchedules[position])));
      }

      return view;
    }

    class ViewHolder {
      TextView textView;
      TextView textView2;
    }
  }
}
