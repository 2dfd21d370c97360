/*
 * Holds one category's six string fields and carries them between components as a Parcelable.
 * Equality and hashing use categoryId only, so two instances with the same id but different names
 * match in lists and sets, and a null id equals only another null id. writeToParcel and CREATOR
 * must keep the same field order, because the parcel stores bare strings without names.
 */
package com.zenredex.util;

import android.os.Parcel;
import android.os.Parcelable;

/** A picture category. Two categories are equal when their ids are. */
public class Category implements Parcelable {

	private String categoryId, userId, categoryName, weight, imageUrl,
			enableUpload;

	/**
	 * Leaves every field null, so equals and hashCode then treat it as an id-less category with
	 * hash 0.
	 */
	public Category() {
	}

	public Category(String categoryId, String userId, String categoryName,
			String weight, String imageUrl, String enableUpload) {
		this.categoryId = categoryId;
		this.userId = userId;
		this.categoryName = categoryName;
		this.weight = weight;
		this.imageUrl = imageUrl;
		this.enableUpload = enableUpload;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Category))
			return false;
		String other = ((Category) o).categoryId;
		return categoryId == null ? other == null : categoryId.equals(other);
	}

	@Override
	public int hashCode() {
		return categoryId == null ? 0 : categoryId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(categoryId);
		dest.writeString(userId);
		dest.writeString(categoryName);
		dest.writeString(weight);
		dest.writeString(imageUrl);
		dest.writeString(enableUpload);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			// Reads the strings in the exact order writeToParcel wrote them, which is also the
			// constructor's parameter order; Java evaluates the arguments left to right.
			return new Category(in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(),
					in.readString());
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
