/*
 * Reads the external images table of the MediaStore, newest added first, into PhotoInfo records.
 * getPhotos returns the flat list, while getBuckets groups the same rows into BucketInfo entries
 * and drops the flat list. Both go through one private query that fills the photo list and, only
 * when given one, the bucket list.
 */
package com.ufotosoft.gallery.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's photos from the MediaStore, newest first, and their buckets (folders). */
public class GalleryUtil {

	public static class PhotoInfo {
		public long id;
		public String path;
		public int bucketId;

		public Uri getUri() {
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		}
	}

	public static class BucketInfo {
		public int id;
		public String name;
		public List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
	}

	/**
	 * The column order fixes the indexes query reads: 0 the row id, 1 the file path, 2 the bucket
	 * id, 3 the bucket's display name.
	 */
	private static final String[] PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

	/** Every photo, newest first. */
	public static List<PhotoInfo> getPhotos(ContentResolver resolver) {
		List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
		query(resolver, photos, null);
		return photos;
	}

	/** The buckets in the order of their newest photo, each with its photos. */
	public static ArrayList<BucketInfo> getBuckets(ContentResolver resolver) {
		ArrayList<BucketInfo> buckets = new ArrayList<BucketInfo>();
		// query always fills a photo list, so a throwaway one is passed here.
		query(resolver, new ArrayList<PhotoInfo>(), buckets);
		return buckets;
	}

	private static void query(ContentResolver resolver, List<PhotoInfo> photos, List<BucketInfo> buckets) {
		Cursor cursor = null;
		// Any exception ends the scan and is dropped, so callers get the rows read up to that
		// point, possibly none; a null cursor also gives empty lists.
		try {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				PhotoInfo photo = new PhotoInfo();
				photo.id = cursor.getLong(0);
				photo.path = cursor.getString(1);
				photo.bucketId = cursor.getInt(2);
				photos.add(photo);
				if (buckets != null) {
					BucketInfo bucket = null;
					// Linear search over the buckets found so far. Rows arrive newest first, so
					// each bucket is created by its newest photo, which fixes its place in the
					// list and supplies its name.
					for (BucketInfo b : buckets) {
						if (b.id == photo.bucketId) {
							bucket = b;
						}
					}
					if (bucket == null) {
						bucket = new BucketInfo();
						bucket.id = photo.bucketId;
						bucket.name = cursor.getString(3);
						buckets.add(bucket);
					}
					bucket.photos.add(photo);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
