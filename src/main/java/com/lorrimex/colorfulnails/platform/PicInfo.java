/*
 * Holds one picture's record: id, favourite count field, admin and favored flags, and small and
 * big image URLs. It is carried across process boundaries as a Parcelable and mapped to and from
 * rows by DatabaseHandler. The parcel carries only id, favno, admin and favored, so a PicInfo read
 * from a parcel has both URL fields null.
 */
package com.lorrimex.colorfulnails.platform;

import android.os.Parcel;
import android.os.Parcelable;

public class PicInfo implements Parcelable {
	/**
	 * createFromParcel must read the strings in the same order writeToParcel writes them: id,
	 * favno, admin, favored.
	 */
	public static final Parcelable.Creator<PicInfo> CREATOR = new Parcelable.Creator<PicInfo>() 
	{
		@Override
		public PicInfo[] newArray(int size) {
			return new PicInfo[size];
		}

		@Override
		public PicInfo createFromParcel(Parcel source) {
			PicInfo pics = new PicInfo();
			pics.setId(source.readString());
			pics.setFavno(source.readString());
			pics.setAdmin(source.readString());
			pics.setFavored(source.readString());
			return pics;
		}
	};

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId());
		dest.writeString(getFavno());
		dest.writeString(getAdmin());
		dest.writeString(getFavored());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * getAvatarUrl and getAvatarOriginalUrl read and write pic_small and pic_big.
	 */
	private String id;
	private String pic_small;
	private String pic_big;
	private String favno;
	private String admin;
	private String favored;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAvatarUrl() {
		return pic_small;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.pic_small = avatarUrl;
	}

	public String getAvatarOriginalUrl() {
		return pic_big;
	}

	public void setAvatarOriginalUrl(String avatarOriginalUrl) {
		this.pic_big = avatarOriginalUrl;
	}

	public String getFavno() {
		return favno;
	}

	public String getAdmin() {
		return admin;
	}

	public void setFavno(String favno) {
		this.favno = favno;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getFavored() {
		return favored;
	}


	public void setFavored(String favored) {
		this.favored = favored;
	}

}
