/*
 * Launch flags are read once in onCreate and decide what a photo tap does. The album list is
 * queried on a background thread and stored on the UI thread, so the title opens it only once it
 * has arrived. In collage mode, taps fill checkedPhotos. The next button hands those photos to a
 * CollageFragment, which calls back through CollageCallback to save, share, rotate or filter. When
 * an editor's result carries a "toback" extra naming another screen, this screen passes it up and
 * closes.
 */
package com.melnetor.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterManager;
import com.melnetor.filter.FilterView;
import com.melnetor.share.ShareActivity;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.taldetix.autostamper.BaseActivity;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.collage.CollageFragment;
import com.taldetix.autostamper.editor.PreEditorActivity;
import com.taldetix.autostamper.makeup.MakeupActivity;
import com.ufotosoft.collage.CollageView;
import com.ufotosoft.gallery.BucketList;
import com.ufotosoft.gallery.PhotoList;
import com.ufotosoft.gallery.utils.GalleryUtil;
import com.ufotosoft.gallery.utils.GalleryUtil.BucketInfo;
import com.ufotosoft.gallery.utils.GalleryUtil.PhotoInfo;
import com.ufotosoft.gallery.widget.GalleryLayout;
import com.ufotosoft.template.CollageTemplate;
import com.ufotosoft.template.TemplateLoader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo picker. What a picked photo does depends on the start: a pick intent (ACTION_PICK or
 * ACTION_GET_CONTENT) returns it as the result's data; "fromMKCamera" opens the makeup editor;
 * "enter_edit" = "collage" lets the user check 1 to 9 photos and opens the collage editor;
 * otherwise the pre-editor opens. A "toback" naming another screen is passed up.
 */
public class GalleryActivity extends BaseActivity implements PhotoList.Listener, BucketList.Listener,
		CollageFragment.CollageCallback, View.OnClickListener {

	/**
	 * Upper bound of checkedPhotos: onPhotoClick refuses a tenth photo, and the count label shows
	 * this number as the total.
	 */
	public static final int MAX_COLLAGE_PHOTOS = 9;
	/**
	 * onActivityResult ignores the request codes and treats every result that carries "toback" the
	 * same way.
	 */
	private static final int REQUEST_EDIT = 1;
	private static final int REQUEST_SHARE = 3;
	/**
	 * The file where saveCollage records the last template, which request reads back for codes 2
	 * and 3.
	 */
	private static final String PREFS = "collage_pref";

	private GalleryLayout galleryLayout;
	private TextView titleText;
	private TextView countText;
	private View cellTools;
	/**
	 * Null until the background query finishes; the title click checks for null, but showCollage
	 * passes the field on even while it is still null.
	 */
	private ArrayList<BucketInfo> buckets = null;
	/**
	 * 0 stands for all photos: onCreate starts with it, showAllPhotos resets to it, and
	 * isBucketSelected compares each album's id against it.
	 */
	private int bucketId = 0;
	/**
	 * onPhotoClick tests collage first, then pick, then makeup, so collage mode wins when more
	 * than one flag holds.
	 */
	private boolean collageMode, pickMode, makeupMode;
	/**
	 * Photos are matched by id through findChecked, so the same photo arriving as a different
	 * PhotoInfo object is still found.
	 */
	private List<PhotoInfo> checkedPhotos = new ArrayList<PhotoInfo>();
	private CollageFragment collageFragment = null;
	/**
	 * Set to null by showCollage, so the first save request for a new collage always writes a
	 * file; it also stays null when a save fails.
	 */
	private Uri savedUri = null;
	private String savedPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		Intent intent = getIntent();
		// Either pick action turns on pick mode, which returns the photo's uri as the result.
		pickMode = Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction());
		makeupMode = intent.getBooleanExtra("fromMKCamera", false);
		collageMode = "collage".equals(intent.getStringExtra("enter_edit"));

		galleryLayout = (GalleryLayout)findViewById(R.id.gallery_layout);
		galleryLayout.setListener(this);
		titleText = (TextView)findViewById(R.id.gallery_title);
		titleText.setOnClickListener(this);
		findViewById(R.id.gallery_back).setOnClickListener(this);
		countText = (TextView)findViewById(R.id.gallery_collage_count);
		findViewById(R.id.gallery_collage_next).setOnClickListener(this);
		// The checked count and the next button appear only in collage mode.
		findViewById(R.id.gallery_collage_bar).setVisibility(collageMode ? View.VISIBLE : View.GONE);
		cellTools = findViewById(R.id.collage_cell_tools);
		findViewById(R.id.collage_tool_replace).setOnClickListener(this);
		findViewById(R.id.collage_tool_rotate).setOnClickListener(this);
		findViewById(R.id.collage_tool_filter).setOnClickListener(this);
		updateCount();

		// Passing null shows all photos at once, without waiting for the album list.
		galleryLayout.showBucketPhotos(null);
		// The content-resolver query runs off the main thread, and the result is assigned on the
		// UI thread, so buckets is only read and written there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BucketInfo> list = GalleryUtil.getBuckets(getContentResolver());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						buckets = list;
					}
				});
			}
		}, "galleryBuckets").start();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.gallery_back) {
			onBackPressed();
		} else if (id == R.id.gallery_title) {
			// Type 2 is the layout state in which the title returns to all photos; in any other
			// state it opens the album list, unless that list is still loading.
			if (galleryLayout.getType() == 2) {
				showAllPhotos();
			} else if (buckets != null) {
				galleryLayout.showBuckets(buckets);
			}
		} else if (id == R.id.gallery_collage_next) {
			// The collage needs at least one checked photo; with none, only a hint is shown.
			if (checkedPhotos.isEmpty()) {
				ToastUtil.show(this, R.string.gallery_collage_choose);
			} else {
				showCollage();
			}
		} else if (id == R.id.collage_tool_replace) {
			collageFragment.showGallery();
		} else if (id == R.id.collage_tool_rotate) {
			collageFragment.rotateCollage();
		} else if (id == R.id.collage_tool_filter) {
			applyNextFilter();
		}
	}

	private void updateCount() {
		countText.setText(getString(R.string.gallery_collage_count, checkedPhotos.size(), MAX_COLLAGE_PHOTOS));
	}

	private void showCollage() {
		collageFragment = new CollageFragment().setActivity(this).setPhotos(checkedPhotos).setBuckets(buckets)
				.setBucketId(bucketId);
		findViewById(R.id.gallery_fragment_container).setVisibility(View.VISIBLE);
		getSupportFragmentManager().beginTransaction().replace(R.id.gallery_fragment_container, collageFragment).commit();
		savedUri = null;
	}

	private void closeCollage() {
		getSupportFragmentManager().beginTransaction().remove(collageFragment).commit();
		collageFragment = null;
		findViewById(R.id.gallery_fragment_container).setVisibility(View.GONE);
		cellTools.setVisibility(View.GONE);
	}

	/** The cell's photo through the next filter of the list, the original's next being the first. */
	private void applyNextFilter() {
		Bitmap source = collageFragment.getCurrentBitmap();
		// init runs before getFilters so the list is loaded even if no other screen has started
		// the manager.
		FilterManager.init(getApplicationContext());
		List<Filter> filters = FilterManager.getFilters();
		if (source == null || filters == null || filters.isEmpty()) {
			return;
		}
		// indexOf gives -1 for an unfiltered photo, so (-1+1)%size picks index 0. With 5 filters,
		// the filter at index 4 is followed by (4+1)%5 = 0, so the sequence wraps.
		Filter next = filters.get((filters.indexOf(collageFragment.getEffect()) + 1) % filters.size());
		// The filter goes in alongside the rendered bitmap so that getEffect returns it and the
		// next click moves one step further.
		collageFragment.applyEffect(FilterView.render(source, next, 1f, 0.5f), next);
	}

	@Override
	public void onBackPressed() {
		// While a collage is open, back first leaves its own photo picker, then asks about unsaved
		// changes, and only then closes the collage; the activity itself finishes only when no
		// collage is open and the layout is not in state 2.
		if (collageFragment != null) {
			if (collageFragment.isGalleryShown()) {
				collageFragment.backFromGallery();
			} else if (collageFragment.modified) {
				collageFragment.showBackDialog();
			} else {
				closeCollage();
			}
			return;
		}
		if (galleryLayout.getType() == 2) {
			showAllPhotos();
			return;
		}
		super.onBackPressed();
	}

	private void showAllPhotos() {
		galleryLayout.showBucketPhotos(null);
		titleText.setText(R.string.gallery_all_photos);
		bucketId = 0;
	}

	@Override
	public void onPhotoClick(PhotoInfo photo) {
		Intent intent;
		// In collage mode a tap toggles the photo's check and never opens an editor; refresh
		// redraws the grid so isPhotoChecked marks change.
		if (collageMode) {
			PhotoInfo checked = findChecked(photo);
			if (checked != null) {
				checkedPhotos.remove(checked);
			} else if (checkedPhotos.size() < MAX_COLLAGE_PHOTOS) {
				checkedPhotos.add(photo);
			} else {
				ToastUtil.show(this, R.string.gallery_collage_max);
			}
			updateCount();
			galleryLayout.refresh();
			return;
		} else if (pickMode) {
			// Pick mode returns the uri straight to the caller and skips every editor.
			setResult(RESULT_OK, new Intent().setData(photo.getUri()));
			finish();
			return;
		} else if (makeupMode) {
			intent = new Intent(this, MakeupActivity.class);
			intent.putExtra("share_from_activity", 2);
			// The makeup resource folder is forwarded only when the caller supplied one.
			if (getIntent().hasExtra("makeup_resfolder_name")) {
				intent.putExtra("makeup_resfolder_name", getIntent().getStringExtra("makeup_resfolder_name"));
			}
		} else {
			intent = new Intent(this, PreEditorActivity.class);
			intent.putExtra("launchSource", 2);
		}
		// Both editor routes receive the uri and the file path, and their result comes back
		// through onActivityResult.
		intent.setData(photo.getUri());
		intent.putExtra("path", photo.path);
		startActivityForResult(intent, REQUEST_EDIT);
	}

	/**
	 * Returns the stored entry rather than the argument, so remove in onPhotoClick deletes the
	 * object that was added.
	 */
	private PhotoInfo findChecked(PhotoInfo photo) {
		for (PhotoInfo p : checkedPhotos) {
			if (p.id == photo.id) {
				return p;
			}
		}
		return null;
	}

	@Override
	public boolean isPhotoChecked(PhotoInfo photo) {
		return findChecked(photo) != null;
	}

	@Override
	public void onPhotoLongClick(PhotoInfo photo) {
	}

	@Override
	public void onBucketClick(BucketInfo bucket) {
		bucketId = bucket.id;
		titleText.setText(bucket.name);
		galleryLayout.showBucketPhotos(bucket);
	}

	@Override
	public boolean isBucketSelected(BucketInfo bucket) {
		return bucket.id == bucketId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A "toback" that names this class ends the chain here; one that names another screen is
		// forwarded with RESULT_OK and this screen finishes, so each screen in turn closes until
		// the named one is reached.
		if (data != null && data.hasExtra("toback") && !getClass().getCanonicalName().equals(data.getStringExtra("toback"))) {
			Intent intent = new Intent();
			intent.putExtra("toback", data.getStringExtra("toback"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	// CollageFragment.CollageCallback

	@Override
	public void onSaveRequested(boolean share, boolean isModify) {
		// A changed collage, or one with no successful save yet, is written again; sharing an
		// unchanged collage reuses the earlier uri.
		if (isModify || savedUri == null) {
			saveCollage();
		}
		// The toast reports success only when savedUri is non-null, and sharing also needs a saved
		// uri.
		if (collageFragment != null) {
			collageFragment.showSaveToast(savedUri != null);
		}
		if (share && savedUri != null) {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.setData(savedUri);
			intent.putExtra("shareImagePath", savedPath);
			intent.putExtra("shareActivityCallFromCollage", 3);
			startActivityForResult(intent, REQUEST_SHARE);
		}
	}

	private void saveCollage() {
		// Cleared first so that a missing image or a failed write leaves it null.
		savedUri = null;
		Bitmap bitmap = collageFragment.getCollageImage();
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The JPEG is encoded in memory at quality 90, and the size is read before recycle frees
		// the bitmap.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		bitmap.recycle();
		long dateTaken = System.currentTimeMillis();
		// The file name and the date taken share one timestamp, e.g. collage_1000.jpg for
		// dateTaken 1000.
		savedPath = StorageUtil.DIRECTORY + "/collage_" + dateTaken + ".jpg";
		// Any exception from prepare or addImage leaves savedUri null, which onSaveRequested
		// reports as a failed save.
		try {
			StorageUtil.prepare();
			savedUri = StorageUtil.addImage(getContentResolver(), savedPath, dateTaken, null, out.toByteArray(), width, height);
		} catch (Exception e) {
			savedUri = null;
		}
		// The template is recorded whenever the view has one, whether or not the file write
		// succeeded.
		CollageView collageView = (CollageView)findViewById(R.id.collage_view);
		CollageTemplate template = collageView == null ? null : collageView.getTemplate();
		if (template != null) {
			getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("last_funny", template.isFunny())
					.putString("last_template", template.getName()).apply();
		}
	}

	@Override
	public void onBounderChanged(int visibility, RectF bounds) {
		// The fragment shows or hides the cell tools (replace, rotate, filter) to match its own
		// selection.
		cellTools.setVisibility(visibility);
	}

	@Override
	public void postBackground(Runnable runnable) {
		// Each call starts a new thread, so separate posts run in parallel and in no set order.
		new Thread(runnable, "collageBackground").start();
	}

	/** 1: the server's templates; 2: whether the last saved style was funny (yes before any save); 3: its name. */
	@Override
	public Object request(Object... params) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// params[0] must be an Integer; any other code returns null.
		switch ((Integer)params[0]) {
		case 1:
			return TemplateLoader.loadOnlineTemplates(this);
		case 2:
			return prefs.getBoolean("last_funny", true);
		case 3:
			return prefs.getString("last_template", null);
		default:
			return null;
		}
	}
}
