/*
 * Shows the saved FakeCall records, newest first, and forwards taps to the host activity. A row
 * click schedules that call, a long press asks to delete it, and a row's edit icon asks to edit
 * it. loadDirectory reads the records into mFackCalls when the view is created and again whenever
 * the host calls reloadDirectory. Each edit icon carries its row position as a tag, so one shared
 * click handler can find the record.
 */
package com.sylevo.fakecall.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smartads.plugin.GameApplication;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.model.FakeCall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DirectoryListFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {

  private List<FakeCall> mFackCalls;

  /**
   * Seeding runs whenever the fragment is instantiated; the first-use flag read in
   * initFackCallExample decides whether anything is written.
   */
  public DirectoryListFragment() {
    initFackCallExample();
  }

  /**
   * Seeds two sample entries when records with ids 1 and 2 do not exist, before the first use only,
   * so that a sample the user deleted stays deleted.
   */
  private void initFackCallExample() {
    // The default of true means a missing preference counts as first use.
    if (!GameApplication.getInstance().getSharedPreferences("fack_call", Context.MODE_PRIVATE)
        .getBoolean("is_first_use", true)) {
      return;
    }
    FakeCall friend = FakeCall.findById(FakeCall.class, 1);
    if (friend == null) {
      friend = new FakeCall();
      friend.name = "Girl Friend";
      friend.create_date = new Date().getTime();
      friend.save();
    }

    FakeCall boss = FakeCall.findById(FakeCall.class, 2);
    if (boss == null) {
      boss = new FakeCall();
      boss.name = "Boss";
      boss.create_date = new Date().getTime();
      boss.save();
    }
  }

  private void loadDirectory() {
    // Sorts on the CREATEDATE column in descending order, so the newest records come first.
    mFackCalls = FakeCall.listAll(FakeCall.class, "CREATEDATE DESC");
  }

  /**
   * Must be called only after the view exists, since getListView() throws before that; it swaps in
   * a new list, which the adapter reads on every call.
   */
  public void reloadDirectory() {
    loadDirectory();
    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Loaded before the adapter is set, so the first getCount already sees the records.
    loadDirectory();
    DirectoryAdapter adapter = new DirectoryAdapter();
    setListAdapter(adapter);
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ListView listView = getListView();
    listView.setDivider(null);
    listView.setOnItemLongClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.edit) {
      // The tag is the boxed position stored in getView; the cast unboxes it.
      int position = (int) v.getTag();
      FakeCall fakeCall = mFackCalls.get(position);
      if (mListener != null) {
        mListener.onEitFakeCall(fakeCall);
      }
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    FakeCall fakeCall = mFackCalls.get(position);
    if (mListener != null) {
      mListener.onScheduleFakeCall(fakeCall);
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    FakeCall fakeCall = mFackCalls.get(position);
    if (mListener != null) {
      mListener.onDeleteFakeCall(fakeCall);
    }
    // Returning true marks the long press as handled.
    return true;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnListener) {
      mListener = (OnListener) context;
    } else {
      throw new ClassCastException(context.getClass().getSimpleName() + " need to implement " + OnListener.class.getCanonicalName());
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  public interface OnListener {
    void onEitFakeCall(FakeCall fakeCall);
    void onScheduleFakeCall(FakeCall fakeCall);
    void onDeleteFakeCall(FakeCall fakeCall);
  }
  private OnListener mListener;

  class DirectoryAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // Zero until loadDirectory has run.
      return mFackCalls != null ? mFackCalls.size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return mFackCalls.get(position);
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
        view = View.inflate(getContext(), R.layout.item_directory, null);
        holder = new ViewHolder();
        holder.nameNumberTextView = (TextView) view.findViewById(R.id.name_number);
        holder.createDateTextView = (TextView) view.findViewById(R.id.create_date);
        holder.editImageButton = (ImageView) view.findViewById(R.id.edit);
        // The fragment is the one click handler for every row's edit icon and tells rows apart by
        // the tag set below.
        holder.editImageButton.setOnClickListener(DirectoryListFragment.this);
        view.setTag(holder);
      }else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }

      FakeCall fakeCall = (FakeCall) getItem(position);
      String name;
      // A null or empty name falls back to the number.
      if (fakeCall.name != null && !fakeCall.name.isEmpty()) {
        name = fakeCall.name;
      } else {
        name = fakeCall.number;
      }
      holder.nameNumberTextView.setText(name);

      SimpleDateFormat dateFormat = new SimpleDateFormat();
      String createDate = dateFormat.format(new Date(fakeCall.create_date));
      holder.createDateTextView.setText(createDate);
      // Set on every bind, since a recycled row may have shown another position.
      holder.editImageButton.setTag(position);
      return view;
    }

    class ViewHolder {
      TextView nameNumberTextView;
      TextView createDateTextView;
      ImageView editImageButton;
    }
  }
}
