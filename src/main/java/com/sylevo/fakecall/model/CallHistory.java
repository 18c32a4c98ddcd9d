/*
 * Parcelable record of one call-log entry so it can travel in intents; CREATOR hands each Parcel
 * to the private constructor.
 */
package com.sylevo.fakecall.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call-log entry, as the call-log list shows it and hands it to the directory.
 */
public class CallHistory implements Parcelable {
	public String number;
	public String name;
	public String photoUri;
	public long date;
	public int duration;
	public int type;

	/**
	 * Public no-argument constructor for code that fills the fields directly.
	 */
	public CallHistory() {
	}

	public static final Parcelable.Creator<CallHistory> CREATOR = new Parcelable.Creator<CallHistory>() {

		@Override
		public CallHistory[] newArray(int size) {
			return new CallHistory[size];
		}

		@Override
		public CallHistory createFromParcel(Parcel source) {
			return new CallHistory(source);
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because none of the fields is a file descriptor.
		return 0;
	}

	/**
	 * Writing order must match the Parcel constructor exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(name);
		dest.writeString(photoUri);
		dest.writeLong(date);
		dest.writeInt(duration);
		dest.writeInt(type);
	}

	/**
	 * Strings read back as null when null was written, so a null number, name or photoUri survives
	 * the round trip.
	 */
	private CallHistory(Parcel parcel) {
		number = parcel.readString();
		name = parcel.readString();
		photoUri = parcel.readString();
		date = parcel.readLong();
		duration = parcel.readInt();
		type = parcel.readInt();
	}
}
