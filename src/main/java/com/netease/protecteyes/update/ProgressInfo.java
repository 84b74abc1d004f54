/*
 * Holds a named, timestamped progress count against a total, and can travel in a Parcel.
 */
package com.netease.protecteyes.update;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个类，清晰直接的表示一个进度，而且是Parcelable
 */
public class ProgressInfo implements Parcelable {

	private long timestamp;
	private String name;
	private int progress;
	private int total = -1;

	public ProgressInfo(long timestamp, String name, int progress, int total) {
		super();
		this.timestamp = timestamp;
		this.name = name;
		this.progress = progress;
		this.total = total;
	}

	/**
	 * Reads the fields in the exact order writeToParcel writes them (long, string, int, int);
	 * changing one side alone misreads every field after the change.
	 */
	public ProgressInfo(Parcel in) {
		super();
		timestamp = in.readLong();
		name = in.readString();
		progress = in.readInt();
		total = in.readInt();
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True only when progress equals total exactly, so overshooting the total does not count.
	 */
	public boolean isComplete() {
		return this.progress == this.total;
	}

	public int getProgress() {
		return this.progress;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * Gives a truncated integer percentage: progress 3 of total 8 gives 300 / 8 = 37, so "37%". A
	 * total of zero or less gives an empty string.
	 */
	public String getPercentText() {
		String per = "";

		if (total > 0) {

			per = (progress * 100 / total) + "%";
		}
		return per;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getName() {
		return this.name;

	}

	public static final Parcelable.Creator CREATOR = new ProgressInfoCreator();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(timestamp);
		dest.writeString(name);
		dest.writeInt(progress);
		dest.writeInt(total);

	}

}
