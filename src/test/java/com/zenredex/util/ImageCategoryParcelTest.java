/*
 * Checks that Image and Category objects survive a round trip through an Android Parcel, and that
 * lists match and merge them by id. Each Parcelable goes through throughParcel, which writes the
 * value, rewinds and reads it back. The merge test passes ShowImageBaseActivity.addAll a page that
 * repeats an id and includes a null id.
 */
package com.zenredex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenredex.activities.ShowImageBaseActivity;

/** Images and categories cross screens in parcels, and lists merge them by id. */
@RunWith(RobolectricTestRunner.class)
public class ImageCategoryParcelTest {

	@SuppressWarnings("unchecked")
	private static <T extends Parcelable> T throughParcel(T value) {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(value, 0);
		// Rewinding to position 0 is required; without it the read would start after the written
		// data.
		parcel.setDataPosition(0);
		// The loader of the value's own class is passed so that readParcelable can load that
		// class.
		return (T) parcel.readParcelable(value.getClass().getClassLoader());
	}

	@Test
	public void everyFieldSurvivesTheParcel() {
		// Each constructor argument gets a distinct value, v0 to v21, so a field read from the
		// wrong slot shows up as a mismatch; the expected list skips indices 5, 10, 11, 12 and 18.
		String[] v = new String[22];
		for (int i = 0; i < v.length; i++)
			v[i] = "v" + i;
		Image image = new Image(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
				v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19], v[20], v[21]);
		image.setComment("nice");
		Image back = throughParcel(image);
		assertEquals(Arrays.asList(v[0], v[1], v[2], v[3], v[4], v[6], v[7], v[8], v[9], v[13], v[14], v[15],
				v[16], v[17], v[19], v[20], v[21], "nice"),
				Arrays.asList(back.getId(), back.getDescription(), back.getCategoryid(), back.getUserid(),
						back.getImageurl(), back.getNumberofrate(), back.getNumberofdownload(),
						back.getNumberofcomment(), back.getCreateddate(), back.getAppearmainapp(),
						back.getUsername(), back.getTimeago(), back.getCategoryName(), back.getUser_image(),
						back.getVoted(), back.getTotal_votes(), back.getContent_type(), back.getComment()));

		Category category = throughParcel(new Category("7", "", "Cats", "", "", ""));
		assertEquals("7", category.getCategoryId());
		assertEquals("Cats", category.getCategoryName());
	}

	@Test
	public void listsMergeByIdNotByObject() {
		ArrayList<Image> list = new ArrayList<Image>();
		list.add(image("1"));
		ArrayList<Image> page = new ArrayList<Image>(Arrays.asList(image("1"), image("2"), image(null)));
		ShowImageBaseActivity.addAll(list, page);
		// Three, not four: the repeated "1" is not added again, while "2" and the null-id image
		// are.
		assertEquals(3, list.size());
		// A fresh null-id image matches the added one, but not an image with id "1".
		assertTrue(list.contains(image(null)));
		assertFalse(image("1").equals(image(null)));

		ArrayList<Category> categories = new ArrayList<Category>(Arrays.asList(new Category("30", "", "Posters", "", "", "")));
		Category probe = new Category();
		probe.setCategoryId("30");
		// The probe has only its id set and is still found at index 0, so indexOf matches
		// categories by id.
		assertEquals(0, categories.indexOf(probe));
	}

	/**
	 * Builds an image whose only set value is the id; the other 21 arguments are null.
	 */
	private static Image image(String id) {
		return new Image(id, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, null, null);
	}
}
