/*
 * Holds one plan's settings in memory, mirroring a tbPlan row, and moves between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the fields in the same
 * order, and both pack the four flags into one boolean array.
 */
package com.example.light.domain;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class Plan implements Parcelable, Cloneable{

	public int id;
	public String name;
	public int glow;
	public int pulse;
	public String img;
	public boolean enable;
	public String clockTime;
	public int clockType; // 0表示不重复，1-7周一到周日
	public boolean clockEnable;
	public String closeTime;
	public boolean closeEnable;
	public int sound;
	public boolean soundEnable;
	
	/**
	 * Not stored in the database and not written to the parcel, so a plan read back from either
	 * has this as null.
	 */
	public Drawable bgImg;
	
	
	public Plan() {
	}
	
	@Override
	public String toString() {
		return "id:"+id +",name:"+name+",clock:"+clockEnable+",close:"+closeEnable+",sound:"+soundEnable;
	}

	@Override
	public Plan clone() {
		Plan p = null;
		try {
			p = (Plan)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(glow);
		dest.writeInt(pulse);
		dest.writeString(img);
		boolean[] bvalues = new boolean[]{enable,clockEnable,closeEnable,soundEnable};
		dest.writeBooleanArray(bvalues);
		dest.writeString(clockTime);
		dest.writeInt(clockType);
		dest.writeString(closeTime);
		dest.writeInt(sound);
	}
	
	public static final Creator<Plan> CREATOR = new Creator<Plan>() {

		@Override
		public Plan createFromParcel(Parcel in) {
			return new Plan(in);
		}

		@Override
		public Plan[] newArray(int size) {
			return new Plan[size];
		}
	};
	
	private Plan(Parcel in) {
		id = in.readInt();
		name = in.readString();
		glow = in.readInt();
		pulse = in.readInt();
		img = in.readString();
		// The array length must match the four flags that writeToParcel writes.
		boolean[] bvalues = new boolean[4];
		in.readBooleanArray(bvalues);
		enable = bvalues[0];
		clockEnable = bvalues[1];
		closeEnable = bvalues[2];
		soundEnable = bvalues[3];
		clockTime = in.readString();
		clockType = in.readInt();
		closeTime = in.readString();
		sound = in.readInt();
	
	}

}
