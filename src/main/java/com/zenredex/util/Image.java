/*
 * Holds one picture record as 27 string fields and passes it between screens as a Parcelable. The
 * 22-argument constructor fills the fields a list entry starts with; comment, commentId, likeId,
 * favoriteId and publishonprofile start null and are filled by setters or by the Parcel
 * constructor. Equality and hashing use id alone, so the same picture loaded twice counts as one.
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.zenredex.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of a list (feed, search, profile, favorites), as the server describes it. Two images
 * are equal when their ids are.
 */
public class Image implements Parcelable {

	private String id, description, categoryid, userid, imageurl, rate,
			numberofrate, numberofdownload, numberofcomment, createddate,
			attribution, status, publishtime, appearmainapp, username, timeago,
			categoryName, user_image, followStatus, voted, total_votes,
			content_type, comment, commentId, likeId, favoriteId,
			publishonprofile;

	/**
	 * Sets only the first 22 fields; the five later ones stay null until a setter or a parcel
	 * fills them.
	 */
	public Image(String id, String description, String categoryid,
			String userid, String imageurl, String rate, String numberofrate,
			String numberofdownload, String numberofcomment,
			String createddate, String attribution, String status,
			String publishtime, String appearmainapp, String username,
			String timeago, String categoryName, String user_image,
			String followStatus, String voted, String total_votes,
			String content_type) {
		this.id = id;
		this.description = description;
		this.categoryid = categoryid;
		this.userid = userid;
		this.imageurl = imageurl;
		this.rate = rate;
		this.numberofrate = numberofrate;
		this.numberofdownload = numberofdownload;
		this.numberofcomment = numberofcomment;
		this.createddate = createddate;
		this.attribution = attribution;
		this.status = status;
		this.publishtime = publishtime;
		this.appearmainapp = appearmainapp;
		this.username = username;
		this.timeago = timeago;
		this.categoryName = categoryName;
		this.user_image = user_image;
		this.followStatus = followStatus;
		this.voted = voted;
		this.total_votes = total_votes;
		this.content_type = content_type;
	}

	/**
	 * Passes the first 22 parcel strings straight into the main constructor in argument order,
	 * which works because Java evaluates arguments left to right and this(...) must come first.
	 */
	public Image(Parcel _in) {
		this(_in.readString(), _in.readString(), _in.readString(), _in
				.readString(), _in.readString(), _in.readString(), _in
				.readString(), _in.readString(), _in.readString(), _in
				.readString(), _in.readString(), _in.readString(), _in
				.readString(), _in.readString(), _in.readString(), _in
				.readString(), _in.readString(), _in.readString(), _in
				.readString(), _in.readString(), _in.readString(), _in
				.readString());
		// The five extra fields follow the first 22 in the parcel and are read in writeToParcel's
		// order; reordering either side shifts every later value into the wrong field.
		comment = _in.readString();
		commentId = _in.readString();
		likeId = _in.readString();
		favoriteId = _in.readString();
		publishonprofile = _in.readString();
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryid() {
		return categoryid;
	}

	public String getUserid() {
		return userid;
	}

	public String getImageurl() {
		return imageurl;
	}

	public String getNumberofrate() {
		return numberofrate;
	}

	public String getNumberofdownload() {
		return numberofdownload;
	}

	public String getNumberofcomment() {
		return numberofcomment;
	}

	public String getCreateddate() {
		return createddate;
	}

	public String getAppearmainapp() {
		return appearmainapp;
	}

	public String getUsername() {
		return username;
	}

	public String getTimeago() {
		return timeago;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getUser_image() {
		return user_image;
	}

	public String getVoted() {
		return voted;
	}

	/**
	 * Changes the stored vote in place; since equality uses id only, a list still finds the item
	 * after the change.
	 */
	public void setVoted(String voted) {
		this.voted = voted;
	}

	public String getTotal_votes() {
		return total_votes;
	}

	public void setTotal_votes(String total_votes) {
		this.total_votes = total_votes;
	}

	public String getContent_type() {
		return content_type;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public void setLikeId(String likeId) {
		this.likeId = likeId;
	}

	public void setFavoriteId(String favoriteId) {
		this.favoriteId = favoriteId;
	}

	public String getPublishonprofile() {
		return publishonprofile;
	}

	/**
	 * A null id equals only another null id; fields such as voted or comment play no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Image))
			return false;
		String other = ((Image) o).id;
		return id == null ? other == null : id.equals(other);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes all 27 fields from one array, ordered as the Parcel constructor reads them; a
		// field added here must be read there at the same position.
		for (String s : new String[] { id, description, categoryid, userid,
				imageurl, rate, numberofrate, numberofdownload,
				numberofcomment, createddate, attribution, status,
				publishtime, appearmainapp, username, timeago, categoryName,
				user_image, followStatus, voted, total_votes, content_type,
				comment, commentId, likeId, favoriteId, publishonprofile })
			dest.writeString(s);
	}

	public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
		public Image createFromParcel(Parcel in) {
			// Delegates to the Parcel constructor, which holds the read order.
			return new Image(in);
		}

		public Image[] newArray(int size) {
			return new Image[size];
		}
	};
}
