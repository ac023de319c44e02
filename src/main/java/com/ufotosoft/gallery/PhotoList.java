/*
 * Shows photos in a three-column GridView whose adapter reads the photos field. Each file is
 * loaded centre-cropped through Glide, with a check mark shown when the Listener reports the photo
 * as checked. Taps and long presses go to the Listener. The check state lives only in the
 * Listener, so refresh must be called after it changes for the marks to update. setPhotos swaps
 * the list and redraws.
 */
package com.ufotosoft.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.taldetix.autostamper.R;
import com.ufotosoft.gallery.utils.GalleryUtil.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A grid of photo thumbnails; a checked photo shows a mark. */
public class PhotoList extends GridView {

	public interface Listener {
		void onPhotoClick(PhotoInfo photo);

		boolean isPhotoChecked(PhotoInfo photo);

		void onPhotoLongClick(PhotoInfo photo);
	}

	/**
	 * Never null, because setPhotos turns null into an empty list.
	 */
	private List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
	private Listener listener = null;

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return photos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_photo_item, parent, false);
			}
			PhotoInfo photo = photos.get(position);
			ImageView image = (ImageView)convertView.findViewById(R.id.photo_item_image);
			// Loaded on every bind; Glide's into() replaces any earlier request on a recycled
			// image view.
			Glide.with(getContext()).load(new File(photo.path)).centerCrop().into(image);
			// Asked per bind; with no listener set, every mark stays hidden.
			convertView.findViewById(R.id.photo_item_check).setVisibility(
					listener != null && listener.isPhotoChecked(photo) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	};

	public PhotoList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(3);
		setAdapter(adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// Passes the photo at the tapped cell, read from the current list.
					listener.onPhotoClick(photos.get(position));
				}
			}
		});
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onPhotoLongClick(photos.get(position));
				}
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setPhotos(List<PhotoInfo> photos) {
		// The given list is kept, not copied.
		this.photos = photos == null ? new ArrayList<PhotoInfo>() : photos;
		adapter.notifyDataSetChanged();
	}

	/** Redraws the check marks. */
	public void refresh() {
		// Rebinds every visible cell, so each one asks isPhotoChecked again.
		adapter.notifyDataSetChanged();
	}
}
