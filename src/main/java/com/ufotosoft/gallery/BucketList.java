/*
 * Lists photo folders in a ListView whose adapter reads the buckets field on every call, so
 * setBuckets only swaps the list and asks for a redraw. Each row shows the first photo as a
 * centre-cropped cover, plus the folder name and photo count. A row's background depends on
 * whether the Listener reports that bucket as selected. Row clicks go to the Listener, and with
 * none set, clicks do nothing and no row is highlighted.
 */
package com.ufotosoft.gallery;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.taldetix.autostamper.R;
import com.ufotosoft.gallery.utils.GalleryUtil.BucketInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The list of photo folders: cover, name and count; the current one is highlighted. */
public class BucketList extends ListView {

	public interface Listener {
		void onBucketClick(BucketInfo bucket);

		boolean isBucketSelected(BucketInfo bucket);
	}

	/**
	 * Never null, because setBuckets turns null into an empty list.
	 */
	private List<BucketInfo> buckets = new ArrayList<BucketInfo>();
	private Listener listener = null;

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; a new row is inflated only when none is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_bucket_item, parent, false);
			}
			BucketInfo bucket = buckets.get(position);
			ImageView cover = (ImageView)convertView.findViewById(R.id.bucket_item_cover);
			// An empty folder starts no cover load.
			if (!bucket.photos.isEmpty()) {
				Glide.with(getContext()).load(new File(bucket.photos.get(0).path)).centerCrop().into(cover);
			}
			((TextView)convertView.findViewById(R.id.bucket_item_name)).setText(bucket.name);
			((TextView)convertView.findViewById(R.id.bucket_item_count)).setText(String.valueOf(bucket.photos.size()));
			// Asked at each bind, so a change of selection shows once the rows are redrawn, for
			// example after setBuckets.
			boolean selected = listener != null && listener.isBucketSelected(bucket);
			convertView.setBackgroundColor(selected ? getResources().getColor(R.color.gallery_bucket_selected) : Color.TRANSPARENT);
			return convertView;
		}
	};

	public BucketList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// Sends the bucket at the clicked row, read from the current list.
					listener.onBucketClick(buckets.get(position));
				}
			}
		});
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setBuckets(List<BucketInfo> buckets) {
		// The given list is kept, not copied; changes made to it later show only after another
		// setBuckets call.
		this.buckets = buckets == null ? new ArrayList<BucketInfo>() : buckets;
		adapter.notifyDataSetChanged();
	}
}
