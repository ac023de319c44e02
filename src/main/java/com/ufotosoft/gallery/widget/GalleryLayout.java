/*
 * Shows either a PhotoList or a BucketList, both taken from the inflated layout, hides the other
 * and records the choice in type. Loading every photo happens off the UI thread. The result comes
 * back through post, so setPhotos runs on the UI thread, and refreshing is cleared in that same
 * posted step.
 */
package com.ufotosoft.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.taldetix.autostamper.R;
import com.ufotosoft.gallery.BucketList;
import com.ufotosoft.gallery.PhotoList;
import com.ufotosoft.gallery.utils.GalleryUtil;
import com.ufotosoft.gallery.utils.GalleryUtil.BucketInfo;
import com.ufotosoft.gallery.utils.GalleryUtil.PhotoInfo;

import java.util.List;

/**
 * The gallery: either a bucket's photos (type 1) or the bucket list (type 2). Showing the photos
 * of no bucket loads every photo on a worker thread, and isRefreshing is true meanwhile.
 */
public class GalleryLayout extends FrameLayout {

	private PhotoList photoList;
	private BucketList bucketList;
	private int type = 1;
	/**
	 * Volatile so that isRefreshing called from another thread sees the latest write.
	 */
	private volatile boolean refreshing = false;

	public GalleryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.gallery_layout, this);
		photoList = (PhotoList)findViewById(R.id.gallery_photo_list);
		bucketList = (BucketList)findViewById(R.id.gallery_bucket_list);
	}

	/**
	 * One object must implement both lists' listener interfaces, and the bound on T enforces that
	 * at compile time.
	 */
	public <T extends PhotoList.Listener & BucketList.Listener> void setListener(T listener) {
		photoList.setListener(listener);
		bucketList.setListener(listener);
	}

	public int getType() {
		return type;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void showBucketPhotos(BucketInfo bucket) {
		type = 1;
		photoList.setVisibility(View.VISIBLE);
		bucketList.setVisibility(View.GONE);
		if (bucket != null) {
			photoList.setPhotos(bucket.photos);
			return;
		}
		refreshing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The MediaStore query runs here, off the UI thread; only the finished list
				// crosses back.
				final List<PhotoInfo> photos = GalleryUtil.getPhotos(getContext().getContentResolver());
				post(new Runnable() {
					@Override
					public void run() {
						photoList.setPhotos(photos);
						refreshing = false;
					}
				});
			}
		}, "galleryAllPhotos").start();
	}

	public void showBuckets(List<BucketInfo> buckets) {
		type = 2;
		bucketList.setBuckets(buckets);
		bucketList.setVisibility(View.VISIBLE);
		photoList.setVisibility(View.GONE);
	}

	/** Redraws the photos' check marks. */
	public void refresh() {
		photoList.refresh();
	}
}
