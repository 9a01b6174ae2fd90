package com.zendelix.sdk.utils.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base for Parcelable wrappers; a leading flag byte marks null, so subclasses only handle non-null
 * values.
 */
public abstract class BaseParcelableWrapper<T> implements Parcelable {

	private final T mValue;

	public BaseParcelableWrapper(T value) {
		mValue = value;
	}

	public BaseParcelableWrapper(Parcel in) {
		// A zero byte means a null value was written, and readParcel is not called; this must
		// match writeToParcel.
		if (in.readByte() == 0) {
			mValue = null;
		} else {
			mValue = readParcel(in);
		}
	}

	/**
	 * Read the inner value from the {@link Parcel}.
	 *
	 * @param in Parcel
	 * @return Generated instance
	 */
	public abstract T readParcel(Parcel in);

	public T value() {
		return mValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (mValue == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			writeParcel(mValue, dest, flags);
		}
	}

	/**
	 * Write the inner value to the {@link Parcel}.
	 *
	 * @param obj      Object to write to the parcel
	 * @param dest     Parcel to write to
	 * @param objFlags Flags of the object
	 */
	public abstract void writeParcel(T obj, Parcel dest, int objFlags);

}
