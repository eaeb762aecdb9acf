/*
 * Loads the music entries of the external media store into an in-memory list of Items holding id,
 * artist, title and duration, from which a playable content Uri can be rebuilt.
 */
package com.allaria.doss2014.emoi20.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机媒体库中的音乐
 */
public class MusicRetriever {

	private final ContentResolver mContentResolver;
	private final List<Item> mItems = new ArrayList<Item>();

	public MusicRetriever(ContentResolver cr) {
		mContentResolver = cr;
	}

	/**
	 * 查询媒体库（只取音乐），结果放入列表；没有媒体库时列表为空
	 */
	public List<Item> prepare() {
		// The same list object is cleared and refilled on each call, so a list returned earlier
		// changes as well.
		mItems.clear();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The order of the projection fixes the indexes read below: 0 id, 1 title, 2 artist, 3
		// duration. Only rows flagged IS_MUSIC are returned, in the provider's default order.
		Cursor cur = mContentResolver.query(uri, new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION },
				MediaStore.Audio.Media.IS_MUSIC + " = 1", null, null);
		if (cur == null)
			return mItems;
		while (cur.moveToNext()) {
			// Column 2 (artist) comes before column 1 (title) to match the constructor's parameter
			// order.
			mItems.add(new Item(cur.getLong(0), cur.getString(2), cur.getString(1), cur.getLong(3)));
		}
		cur.close();
		return mItems;
	}

	public static class Item {
		long id;
		String artist;
		String title;
		long duration;

		public Item(long id, String artist, String title, long duration) {
			this.id = id;
			this.artist = artist;
			this.title = title;
			this.duration = duration;
		}

		public long getId() {
			return id;
		}

		public String getArtist() {
			return artist;
		}

		public String getTitle() {
			return title;
		}

		public long getDuration() {
			return duration;
		}

		/**
		 * Rebuilds the content Uri by appending the id to the external audio collection.
		 */
		public Uri getURI() {
			return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		}
	}
}
