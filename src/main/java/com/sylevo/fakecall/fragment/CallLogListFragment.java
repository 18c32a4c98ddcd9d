/*
 * Lists the device call log with one row per number, showing that number's most recent call, and
 * passes the chosen entry to the host activity. onCreate queries CallLog.Calls newest first and
 * fills mCallHistries, while mTrueNumbers keeps the raw NUMBER string under the same list index.
 * The adapter shows the cached name, or else the number, with the call date. When an entry without
 * a photo URI is clicked, its raw number is matched to a contact id through PhoneLookup. If that
 * contact has a photo row, the entry gets the contact's photo URI before the listener receives it.
 */
package com.sylevo.fakecall.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylevo.fakecall.FakeCallApplication;
import com.sylevo.fakecall.R;
import com.sylevo.fakecall.model.CallHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class CallLogListFragment extends ListFragment {

  /**
   * Deduplicated call entries in cursor order; their list positions are the keys used in
   * mTrueNumbers.
   */
  private ArrayList<CallHistory> mCallHistries;
  /**
   * Raw NUMBER values keyed by the list position of their entry; a position has no key when that
   * column was not a string, and the photo lookup then does nothing for it.
   */
  private SparseArray<String> mTrueNumbers;

  private OnListener mListener;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mCallHistries = new ArrayList<>();
    mTrueNumbers = new SparseArray<>();
    // Runs once per fragment creation, so the list shows the log as it was at that moment; the
    // adapter set in onCreateView reads these lists.
    queryCallHistory();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The adapter holds no data of its own and reads the fragment's lists on every call.
    setListAdapter(new CallHistoryListAdapter());
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getListView().setDivider(null);
  }

  protected void queryCallHistory() {
    Uri callLogUri = CallLog.Calls.CONTENT_URI;
    String sortOder = CallLog.Calls.DATE + " DESC";
    Cursor cursor = getContext().getContentResolver().query(callLogUri,
        null, null, null, sortOder);

    if (cursor != null) {
      // Holds the normalized numbers already listed; because the cursor is sorted by date
      // descending, the first row kept for each number is its latest call. A row without a
      // normalized number is keyed by its number, so different numbers stay apart.
      HashSet<String> normalizedSet = new HashSet<>();
      if (cursor.moveToFirst()) {
        do {
          String normalizedNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NORMALIZED_NUMBER));
          int index = cursor.getColumnIndex(CallLog.Calls.NUMBER);
          // add returns false for a key already present, so older calls of a number are skipped;
          // rows where both columns are null share the null key and give one entry between them.
          if (normalizedSet.add(normalizedNumber != null ? normalizedNumber : cursor.getString(index))) {
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
              String number = cursor.getString(index);
              // size() is read before the add below, so it is the index the new entry is about to
              // take.
              mTrueNumbers.put(mCallHistries.size(), number);
            }

            CallHistory history = new CallHistory();
            mCallHistries.add(history);
            // The displayed number falls back from the formatted form to the normalized one.
            index = cursor.getColumnIndex(CallLog.Calls.CACHED_FORMATTED_NUMBER);
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
              history.number = cursor.getString(index);
            }else {
              index = cursor.getColumnIndex(CallLog.Calls.CACHED_NORMALIZED_NUMBER);
              if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                history.number = cursor.getString(index);
              }else {
                history.number = normalizedNumber;
              }
            }
            index = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
              history.name = cursor.getString(index);
            }
            index = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI);
            if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
              history.photoUri = cursor.getString(index);
            }
            // In the call log contract DATE is epoch milliseconds and DURATION is seconds; TYPE
            // holds the incoming, outgoing or missed code.
            index = cursor.getColumnIndex(CallLog.Calls.DATE);
            history.date = cursor.getLong(index);
            index = cursor.getColumnIndex(CallLog.Calls.DURATION);
            history.duration = cursor.getInt(index);
            index = cursor.getColumnIndex(CallLog.Calls.TYPE);
            history.type = cursor.getInt(index);
          }
        }while (cursor.moveToNext());
      }
      // The entries hold values already read out of the cursor, so it can be closed once the loop
      // ends.
      cursor.close();
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    synchronized (mListener) {
      if (mListener != null) {
        // The photo lookup runs during the click on the UI thread and may set photoUri on the
        // entry before the listener gets it.
        CallHistory callHistory = mCallHistries.get(position);
        queryPhotoUri(position, callHistory);
        mListener.onSelectCallHistory(callHistory);
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Hosts must implement OnListener; attaching to any other context fails at once with
    // ClassCastException.
    if (context instanceof OnListener) {
      mListener = (OnListener) context;
    } else {
      throw new ClassCastException(context.getClass().getSimpleName() + " need to implement " + OnListener.class.getCanonicalName());
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the reference to the host activity when the fragment detaches.
    mListener = null;
  }

  class CallHistoryListAdapter extends BaseAdapter {

    private SimpleDateFormat mDateFormat;

    @Override
    public int getCount() {
      return mCallHistries.size();
    }

    @Override
    public Object getItem(int position) {
      return mCallHistries.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; click handling uses the position instead.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      CallHistoryViewHolder holder;
      // Rows are recycled: a new view stores its holder as its tag, and a reused view hands it
      // back.
      if (convertView == null) {
        view = View.inflate(getContext(), R.layout.item_call_history, null);
        holder = new CallHistoryViewHolder();
        view.setTag(holder);
        holder.nameNumberTextView = (TextView) view.findViewById(R.id.name_number);
        holder.createDateTextView = (TextView) view.findViewById(R.id.create_date);
      }else {
        view = convertView;
        holder = (CallHistoryViewHolder) view.getTag();
      }

      CallHistory callHistory = (CallHistory) getItem(position);
      // The cached contact name wins over the number; number may be null when no string number was
      // found.
      String title = callHistory.name != null ? callHistory.name : callHistory.number;
      holder.nameNumberTextView.setText(title);

      // The no-argument SimpleDateFormat uses the default locale's short date and time pattern.
      mDateFormat = new SimpleDateFormat();
      String createDate = mDateFormat.format(new Date(callHistory.date));
      holder.createDateTextView.setText(createDate);

      return view;
    }

    class CallHistoryViewHolder {
      TextView nameNumberTextView;
      TextView createDateTextView;
    }
  }

  public interface OnListener {
    void onSelectCallHistory(CallHistory history);
  }

  /**
   * Queries PhoneLookup for contacts matching number and returns the _ID of the last row, or an
   * empty string when nothing matches, which queryPhotoUri treats as no contact.
   */
  private String fetchContactIdFromPhoneNumber(String number) {
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    Cursor contactLookup = getContext().getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID },
            null, null, null);
    String result = "";
    if (contactLookup.moveToFirst()) {
      do {
        result = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup._ID));
      } while (contactLookup.moveToNext());
    }
    contactLookup.close();
    return result;
  }

  /**
   * Returns the contact's photo directory URI only when a Data row of the photo MIME type exists
   * for contactId, and null when none exists or the query throws. For contact id 42 the result is
   * Contacts.CONTENT_URI with 42 and then the photo directory segment appended.
   */
  private Uri getPhotoUri(long contactId) {
    ContentResolver resolver = getContext().getContentResolver();
    try {
      Cursor cursor = resolver.query(
          ContactsContract.Data.CONTENT_URI,
          null,
          ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND "
              + ContactsContract.Data.MIMETYPE + "='"
              + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'",
          null,
          null);
      if (cursor == null) {
        return null;
      }
      // Only whether a matching row exists matters, so the cursor is closed before the URI is
      // built.
      boolean found = cursor.moveToFirst();
      cursor.close();
      if (!found) {
        return null;
      }
      Uri userUri = ContentUris.withAppendedId(
          ContactsContract.Contacts.CONTENT_URI,
          contactId);
      return Uri.withAppendedPath(userUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  /**
   * Fills callHistory.photoUri in place when the call log gave no cached photo, using the raw
   * number stored for this position.
   */
  private void queryPhotoUri(int position, CallHistory callHistory) {
    if (callHistory.photoUri != null && !callHistory.photoUri.isEmpty()) {
      return;
    }

    String number = mTrueNumbers.get(position);
    if (number==null || number.isEmpty()) {
      return;
    }

    long contactId;
    String cId = fetchContactIdFromPhoneNumber(number);
    try{
      // A number that matches no contact gives an empty id and ends here.
      if (cId.isEmpty()) {
        return;
      }
      // Long.valueOf throws NumberFormatException for a non-numeric id; the catch below passes it
      // to the application's handler.
      contactId = Long.valueOf(cId);
      Uri uri = getPhotoUri(contactId);
      if (uri != null) {
        callHistory.photoUri = uri.toString();
      }
    }catch (Exception e) {
      FakeCallApplication.handleException(e);
    }
  }
}
