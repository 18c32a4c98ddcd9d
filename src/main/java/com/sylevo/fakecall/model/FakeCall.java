/*
 * Holds one fake-call setup as a Sugar ORM record and carries it between components as a
 * Parcelable. Uri-valued settings are stored as strings, and each getter/setter pair converts
 * them, with null passing through as null. writeToParcel and the private Parcel constructor must
 * handle the same eleven fields in the same order, and the copy constructor lists them too, so a
 * new field has to be added in all three.
 */
package com.sylevo.fakecall.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.orm.SugarRecord;

public class FakeCall extends SugarRecord implements Parcelable {
	public String photo_uri;
	public String name;
	public String number;
	public String voice_uri;
	public String ring_tone_uri;
	public int is_viberate;
	public int type;
	public int repeat_period;
	public long create_date;
	public long call_time;
	public long hang_up_time;

	/**
	 * No-argument constructor, which the ORM uses to instantiate records; the tip controllers also
	 * fill fields on it directly.
	 */
	public FakeCall() {
	}

	/**
	 * Copies the eleven fields declared here one by one; Uri values are shared as their string
	 * forms.
	 */
	public FakeCall(FakeCall fakeCall) {
		photo_uri = fakeCall.photo_uri;
		name = fakeCall.name;
		number = fakeCall.number;
		voice_uri = fakeCall.voice_uri;
		ring_tone_uri = fakeCall.ring_tone_uri;
		is_viberate = fakeCall.is_viberate;
		type = fakeCall.type;
		repeat_period = fakeCall.repeat_period;
		create_date = fakeCall.create_date;
		call_time = fakeCall.call_time;
		hang_up_time = fakeCall.hang_up_time;
	}

	/**
	 * Column-name constant for queries that refer to the creation-time column by name.
	 */
	public static final class COLUMN {
		public static final String CREATE_TIME = "CREATEDATE";
	}

	/**
	 * Parses the stored string on each call; a null string gives a null Uri.
	 */
	public @Nullable
	Uri getPhotoUri() {
		return photo_uri != null ? Uri.parse(photo_uri) : null;
	}

	public void setPhotoUri(@Nullable Uri uri) {
		// Stores the Uri's string form so the ORM can persist it as a text column.
		photo_uri = uri != null ? uri.toString() : null;
	}

	public @Nullable
	Uri getVoiceUri() {
		return voice_uri != null ? Uri.parse(voice_uri) : null;
	}

	public void setVoiceUri(@Nullable Uri voiceUri) {
		voice_uri = voiceUri != null ? voiceUri.toString() : null;
	}

	public @Nullable
	Uri getRingToneUri() {
		return ring_tone_uri != null ? Uri.parse(ring_tone_uri) : null;
	}

	public void setRingToneUri(@Nullable Uri ringToneUri) {
		ring_tone_uri = ringToneUri != null ? ringToneUri.toString() : null;
	}

	/**
	 * Rebuilds instances through the private Parcel constructor, for example when a FakeCall
	 * travels as an Intent extra.
	 */
	public static final Parcelable.Creator<FakeCall> CREATOR = new Parcelable.Creator<FakeCall>() {

		@Override
		public FakeCall[] newArray(int size) {
			return new FakeCall[size];
		}

		@Override
		public FakeCall createFromParcel(Parcel source) {
			return new FakeCall(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the contract: strings first, then the three ints, then the three longs.
		dest.writeString(photo_uri);
		dest.writeString(name);
		dest.writeString(number);
		dest.writeString(voice_uri);
		dest.writeString(ring_tone_uri);
		dest.writeInt(is_viberate);
		dest.writeInt(type);
		dest.writeInt(repeat_period);
		dest.writeLong(create_date);
		dest.writeLong(call_time);
		dest.writeLong(hang_up_time);
	}

	/**
	 * Reads in exactly the write order; a mismatch would shift every later value into the wrong
	 * field.
	 */
	private FakeCall(Parcel parcel) {
		photo_uri = parcel.readString();
		name = parcel.readString();
		number = parcel.readString();
		voice_uri = parcel.readString();
		ring_tone_uri = parcel.readString();
		is_viberate = parcel.readInt();
		type = parcel.readInt();
		repeat_period = parcel.readInt();
		create_date = parcel.readLong();
		call_time = parcel.readLong();
		hang_up_time = parcel.readLong();
	}
}
