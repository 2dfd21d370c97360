package com.zenredex.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class User implements Parcelable {

	private String userId, userName, group, email, joinTime, activeKey,
			imageUrl, followersCount, followingCount, superFan, followerId,
			superfanDate, gender, likeId, fbUserId;

	public String getFbUserId() {
		return fbUserId;
	}

	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}

	public User() {
		this("", "", "", "", "", "", "", "", "", "", "", "", "");
	}

	public User(String userId, String userName, String email, String imageUrl,
			String activeKey, String fbUserId) {
		this(userId, userName, "", email, "", "", imageUrl, "", "", "", "", "",
				fbUserId);
	}

	public User(Parcel _in) {
		this(_in.readString(), _in.readString(), _in.readString(),
				_in.readString(), _in.readString(), _in.readString(), _in
						.readString(), _in.readString(), _in.readString(), _in
						.readString(), _in.readString(), _in.readString(), _in
						.readString(), _in.readString());

	}

	/**
	 * Create a new instance of the User class. The gender defaults to "M".
	 * 
	 * 
	 * @param userId
	 *            User ID
	 * @param userName
	 *            User's Name
	 * @param group
	 *            User's Group Id
	 * @param email
	 *            User's mail id
	 * @param joinTime
	 *            User's joining time
	 * @param activeKey
	 *            User's status (active or not)
	 * @param imageUrl
	 *            User's profile image url
	 * @param followersCount
	 * @param followingCount
	 * @param superFan
	 * @param followerId
	 * @param superfanDate
	 *            User's superfan Date, if he is a superfan
	 * @param fbUserId
	 */
	public User(String userId, String userName, String group, String email,
			String joinTime, String activeKey, String imageUrl,
			String followersCount, String followingCount, String superFan,
			String followerId, String superfanDate, String fbUserId) {
		this.userId = userId;
		this.userName = userName;
		this.group = group;
		this.email = email;
		this.joinTime = joinTime;
		this.activeKey = activeKey;
		this.imageUrl = imageUrl;
		this.followersCount = (TextUtils.isEmpty(followersCount) ? "0"
				: followersCount);
		this.followingCount = (TextUtils.isEmpty(followingCount) ? "0"
				: followingCount);
		this.superFan = superFan;
		this.followerId = followerId;
		this.superfanDate = superfanDate;
		this.gender = (TextUtils.isEmpty(gender) ? "M" : gender);
		this.fbUserId = fbUserId;
	}

	/**
	 * Create a new instance of the User class
	 * 
	 * @param userId
	 *            User ID
	 * @param userName
	 *            User's Name
	 * @param group
	 *            User's Group Id
	 * @param email
	 *            User's mail id
	 * @param joinTime
	 *            User's joining time
	 * @param activeKey
	 *            User's status (active or not)
	 * @param imageUrl
	 *            User's profile image url
	 * @param followersCount
	 * @param followingCount
	 * @param superFan
	 * @param followerId
	 * @param superfanDate
	 *            User's superfan Date, if he is a superfan
	 * @param gender
	 *            User's gender
	 * @param fbUserId
	 */
	public User(String userId, String userName, String group, String email,
			String joinTime, String activeKey, String imageUrl,
			String followersCount, String followingCount, String superFan,
			String followerId, String superfanDate, String gender,
			String fbUserId) {
		this.userId = userId;
		this.userName = userName;
		this.group = group;
		this.email = email;
		this.joinTime = joinTime;
		this.activeKey = activeKey;
		this.imageUrl = imageUrl;
		this.followersCount = (TextUtils.isEmpty(followersCount) ? "0"
				: followersCount);
		this.followingCount = (TextUtils.isEmpty(followingCount) ? "0"
				: followingCount);
		this.superFan = superFan;
		this.followerId = followerId;
		this.superfanDate = superfanDate;
		this.gender = (TextUtils.isEmpty(gender) ? "M" : gender);
		this.fbUserId = fbUserId;
	}

	public User(String userId, String userName, String imageUrl) {
		this(userId, userName, "", "", "", "", imageUrl, "", "", "", "", "",
				"");
	}

	public String isActive() {
		return activeKey;
	}

	public String getEmail() {
		return email;
	}

	public String getGroup() {
		return group;
	}

	public String getUserId() {
		return userId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getJoinTime() {
		return joinTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setActive(String active) {
		this.activeKey = active;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setJoinTime(String joinTime) {
		this.joinTime = joinTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFollowersCount() {
		return followersCount;
	}

	public void setFollowersCount(String followersCount) {
		this.followersCount = followersCount;
	}

	public String getFollowingCount() {
		return followingCount;
	}

	public void setFollowingCount(String followingCount) {
		this.followingCount = followingCount;
	}

	public String getSuperFan() {
		return superFan;
	}

	public void setSuperFan(String superFan) {
		this.superFan = superFan;
	}

	public String getFollowerId() {
		return followerId;
	}

	public void setFollowerId(String followerId) {
		this.followerId = followerId;
	}

	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}
	};

	public static Parcelable.Creator<User> getCreator() {
		return CREATOR;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(group);
		dest.writeString(email);
		dest.writeString(joinTime);
		dest.writeString(activeKey);
		dest.writeString(imageUrl);
		dest.writeString(followersCount);
		dest.writeString(followingCount);
		dest.writeString(superFan);
		dest.writeString(followerId);
		dest.writeString(superfanDate);
		dest.writeString(gender);
		dest.writeString(fbUserId);
	}

	/**
	 * Create a new instance of user and return it
	 * 
	 * @return User object
	 */
	@Override
	public User clone() {
		return new User(userId, userName, group, email, joinTime, activeKey,
				imageUrl, followersCount, followingCount, superFan, followerId,
				superfanDate, gender, fbUserId);
	}

	@Override
	public String toString() {
		return "User [userId=" + userId + ", userName=" + userName + ", group="
				+ group + ", email=" + email + ", joinTime=" + joinTime
				+ ", activeKey=" + activeKey + ", imageUrl=" + imageUrl
				+ ", followersCount=" + followersCount + ", followingCount="
				+ followingCount + ", superFan=" + superFan + ", followerId="
				+ followerId + ", superfanDate=" + superfanDate + ", gender="
				+ gender + ", likeId=" + likeId + "]";
	}

	/**
	 * @return superfan date
	 */
	public String getSuperfanDate() {
		return superfanDate;
	}

	/**
	 * Set superfan date
	 * 
	 * @param time
	 */
	public void setSuperfanDate(String time) {
		this.superfanDate = time;
	}

	public String getLikeId() {
		return likeId;
	}

	public void setLikeId(String likeId) {
		this.likeId = likeId;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = (TextUtils.isEmpty(gender) ? "M" : gender);
	}
}
