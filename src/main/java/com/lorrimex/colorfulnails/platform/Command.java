package com.lorrimex.colorfulnails.platform;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable command passed between the service and its extensions; it carries no fields.
 */
public class Command implements Parcelable {
	public static final Parcelable.Creator<Command> CREATOR = new Parcelable.Creator<Command>() 
	{
		@Override
		public Command[] newArray(int size) {
			return new Command[size];
		}

		@Override
		public Command createFromParcel(Parcel source) {
			// Nothing is read, matching writeToParcel, so every unparcelled command is a new empty
			// one.
			return new Command();
		}
	};

	/**
	 * Writes nothing; this must stay in step with createFromParcel, which reads nothing.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
