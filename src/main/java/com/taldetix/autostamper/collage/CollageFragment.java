/*
 * Runs the collage editor screen. The host context is expected to implement CollageCallback, and
 * onAttach must run before onCreateView because loadCollageData only proceeds when that callback
 * is set. In the background it decodes the selected photos, loads bundled templates split into
 * normal and funny lists, and later merges online templates into the strip. The CollageView
 * reports the selected cell through onCellSelected, and effects, gallery replacements and swaps
 * then update three structures keyed by cell index: imageBitmaps, cachedBitmaps and effectsByCell.
 * Analytics values build up in reportParams and templateParams and are sent on save, share and
 * template use, while onDetach recycles every bitmap this class owns.
 */
package com.taldetix.autostamper.collage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.filter.Filter;
import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.Downloader;
import com.melnetor.util.PerfTrace;
import com.melnetor.util.ToastUtil;
import com.taldetix.autostamper.AppConfig;
import com.taldetix.autostamper.BaseFragment;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.giftbox.GiftBoxAd;
import com.ufotosoft.collage.CollageListItemView;
import com.ufotosoft.collage.CollageView;
import com.ufotosoft.gallery.BucketList;
import com.ufotosoft.gallery.PhotoList;
import com.ufotosoft.gallery.collage.BounderTextView;
import com.ufotosoft.gallery.collage.CollageListView;
import com.ufotosoft.gallery.utils.GalleryUtil;
import com.ufotosoft.gallery.utils.GalleryUtil.BucketInfo;
import com.ufotosoft.gallery.utils.GalleryUtil.PhotoInfo;
import com.ufotosoft.gallery.widget.GalleryLayout;
import com.ufotosoft.template.CollageTemplate;
import com.ufotosoft.template.OnlineTemplate;
import com.ufotosoft.template.TemplateAssets;
import com.ufotosoft.template.TemplateLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for its own buttons, the template strip, the collage cells, the gallery
 * photo and bucket lists, and the border picker, so every user action arrives through the
 * overrides below.
 */
public class CollageFragment extends BaseFragment implements OnClickListener, CollageListItemView.OnTemplateClickListener, CollageView.OnCellListener, PhotoList.Listener, BucketList.Listener, BounderTextView.OnBounderListener {

	private static final String TAG = CollageFragment.class.getName();
	private Activity hostActivity = null;
	private List<CollageTemplate> normalCollages = null;
	private List<CollageTemplate> funnyCollages = null;
	private Context context = null;
	private View topBarLayout = null;
	private List<PhotoInfo> photos = null;
	private CollageListView collageListView = null;
	private CollageView collageView = null;
	/**
	 * Holds one decoded source photo per entry of photos, in the same order; cell indexes are
	 * taken modulo the length, so one photo can fill several cells.
	 */
	private Bitmap imageBitmaps[] = null;
	/**
	 * The value -1 means no cell is selected; otherwise it holds the CollageView cell index last
	 * reported by onCellSelected.
	 */
	private int selectedCell = -1;
	private View galleryContainer = null;
	private GalleryLayout galleryLayout = null;
	private List<BucketInfo> buckets = null;
	/**
	 * Records which gallery page is showing, 1 for the photos of a bucket and 2 for the bucket
	 * list; the back buttons read it to decide where to go.
	 */
	private int currentPage = 1;
	private String bucketName = "Camera";
	private CollageCallback callback = null;
	private BounderTextView bounderText = null;
	private TextView gridTabButton = null, funnyTabButton = null;
	private ImageView cuteNewIcon = null;
	/**
	 * Maps a cell index to a bitmap that replaces that cell's source photo, for example one with
	 * an effect applied; entries are owned here and recycled when replaced or removed.
	 */
	private Map<Integer, Bitmap> cachedBitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * Set on any edit and cleared by getCollageImage or the discard dialog; the back button reads
	 * it to decide whether to ask before leaving.
	 */
	public boolean modified = false;
	/**
	 * Photo count captured when loading; a value of 1 means every cell shows the same photo, which
	 * onTemplateClick handles separately.
	 */
	private int imageCount = 0;
	private Map<Integer, Filter> effectsByCell = new HashMap<Integer, Filter>();
	private Downloader downloader = null;
	private int bucketId = 0;
	private ImageView saveButton = null, shareButton = null;
	/**
	 * Position of the last applied template, used to keep the selection when the online templates
	 * are merged into the strip.
	 */
	private int templateIndex = 0;
	private Thread loadThread = null;
	/**
	 * Becomes true once the online templates have been merged, and from then on it blocks
	 * loadTemplates.
	 */
	private boolean templatesLoaded = false;
	private SharedPreferences prefs = null;
	public GiftBoxAd giftBox;
	private Handler handler = new Handler();
	private TextView saveToastText; //图片保存成功码字界面
	protected Animation pushInAnimation = null;
	protected Animation pushOutAnimation = null;
	private Runnable hideToastRunnable;//保存成功消失码字
	/**
	 * reportParams is sent with the save and share click events, and templateParams supplies the
	 * template class for the template-use event.
	 */
	private Map<String, String> reportParams = new HashMap<String, String>();
	private Map<String, String> templateParams = new HashMap<String, String>();
	/**
	 * URLs of templates that are downloading right now; this blocks a second download of the same
	 * template and delays the strip refresh until all downloads have finished.
	 */
	private List<String> downloadingIds = new ArrayList<String>();
	private Runnable scrollRunnable = null;

	/**
	 * request is called with a numeric key: 1 plus a photo count returns a template list, 2
	 * returns a Boolean for whether the funny tab was last used, and 3 returns the last template
	 * name as a String.
	 */
	public interface CollageCallback {
		void onSaveRequested(boolean share, boolean isModify);

		void onBounderChanged(int visibility, RectF bounds);

		void postBackground(final Runnable runnable);

		Object request(Object... params);
	}

	/**
	 * These chained setters are meant to run before the fragment is attached and its view is
	 * created.
	 */
	public CollageFragment setActivity(Activity activity) {
		hostActivity = activity;
		return this;
	}

	/**
	 * Copies the given list and drops null entries, so index i in photos can line up with
	 * imageBitmaps[i].
	 */
	public CollageFragment setPhotos(List<PhotoInfo> photos) {
		this.photos = new ArrayList<GalleryUtil.PhotoInfo>();
		for (PhotoInfo photoInfo:photos) {
			if (photoInfo != null){
				this.photos.add(photoInfo);
			}
		}
		return this;
	}

	public CollageFragment setBuckets(ArrayList<BucketInfo> buckets) {
		this.buckets = buckets;
		return this;
	}

	public CollageFragment setBucketId(int bucketId) {
		this.bucketId = bucketId;
		return this;
	}

	/**
	 * Stores the effected bitmap as the selected cell's override and recycles the one it replaces,
	 * so this class now owns the new bitmap; with no cell selected the call does nothing.
	 */
	public void applyEffect(Bitmap bmEffected, Filter effect) {
		if (selectedCell != -1) {
			Bitmap bmp = cachedBitmaps.remove(Integer.valueOf(selectedCell));
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}

			cachedBitmaps.put(selectedCell, bmEffected);
			setCellImage(bmEffected, false);

			if (effect != null && selectedCell != -1) {
				effectsByCell.put(Integer.valueOf(selectedCell), effect);
			}

			//Report 支持特效值为1
			reportParams.put("Specialeffect", "1");
		}
	}

	/**
	 * Returns null when no cell is selected, because the key -1 is never stored, and also when the
	 * cell has no effect.
	 */
	public Filter getEffect() {
		return effectsByCell.get(Integer.valueOf(selectedCell));
	}

	public Bitmap getCurrentBitmap() {
		// Returns the source photo of the cell rather than its effected copy; for example, with 3
		// photos, cell 4 maps to photo 4 % 3 = 1.
		return selectedCell == -1 ? null : imageBitmaps[selectedCell % imageBitmaps.length];
	}

	@Override
	public void onBounderSelected(int bounder) {

		if (collageView != null) {
			collageView.setBounder(bounder);
			modified = true;
			// Values outside 0 to 3 are reported as "1"; for example, 5 is reported as "1".
			String bounderName = bounder >= 0 && bounder <= 3 ? Integer.toString(bounder) : "1";
			reportParams.put("Border", bounderName);
			templateParams.put("Border", bounderName);

            Map<String, String> params = new HashMap<>();
            params.put("Border", bounderName);
            AnalyticsLogger.logEvent(this.context.getApplicationContext(), "collage_editpage_Border_use", params);
		}
	}

	public void clearCollage() {
		if (collageView != null) {
			collageView.deselectCell();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Each created view gets its own Downloader, which onTemplateClick uses for online
		// templates.
		downloader = new Downloader();

		rootView = inflater.inflate(R.layout.fragment_collage, container, false);

		// 顶部布局
		topBarLayout = rootView.findViewById(R.id.rl_topbar_layout);
		gridTabButton = (TextView)rootView.findViewById(R.id.btn_dorge);
		gridTabButton.setOnClickListener(this);
		funnyTabButton = (TextView)rootView.findViewById(R.id.btn_cute);
		funnyTabButton.setOnClickListener(this);
		cuteNewIcon = (ImageView)rootView.findViewById(R.id.btn_cute_new_icon);
		// The badge on the funny tab stays visible until showFunnyCollages stores false under
		// cute_btn_first2.
		cuteNewIcon.setVisibility(isCuteBtnFirst()?View.VISIBLE:View.GONE);
		ImageView backButton = (ImageView)rootView.findViewById(R.id.iv_topbar_back);
		backButton.setOnClickListener(this);
		shareButton = (ImageView)rootView.findViewById(R.id.iv_topbar_jump);
		shareButton.setOnClickListener(this);
		saveButton = (ImageView)rootView.findViewById(R.id.iv_save_img);
		saveButton.setOnClickListener(this);
		//给图片显示界面的按钮添加selector，实现点击效果，目前只增加了5.0及5.0以上水波纹的点击效果
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			backButton.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
			shareButton.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
			saveButton.setBackgroundResource(R.drawable.ripple_round_preeditor_bg);
		}
		// 边框按钮
		bounderText = (BounderTextView)rootView.findViewById(R.id.btn_bounder);
		bounderText.setListener(this);
		// CollageView
		collageView = (CollageView)rootView.findViewById(R.id.collage_view);
		collageView.invalidate();
		collageView.setOnCellListener(this);
		// 图库布局
		rootView.findViewById(R.id.iv_topbar_left).setOnClickListener(this);
		rootView.findViewById(R.id.top_other_bucket).setOnClickListener(this);
		galleryContainer = rootView.findViewById(R.id.include_gallery_viewgroup);
		galleryLayout = (GalleryLayout)rootView.findViewById(R.id.layout_content_gallery);
		galleryLayout.setBackgroundColor(Color.WHITE);
		galleryLayout.setListener(this);
		collageListView = (CollageListView)rootView.findViewById(R.id.layout_dorgelayout);
		collageListView.setListener(this);
		// Runs asynchronously through the host's background poster, so the cells and the template
		// strip fill in after this method returns.
		loadCollageData();

		saveToastText = (TextView)rootView.findViewById(R.id.gallery_collage_save_toast_text);
		// Uses the context captured in onAttach, which is why attachment has to come first.
		pushInAnimation = AnimationUtils.loadAnimation(context, R.anim.push_in);
		pushOutAnimation = AnimationUtils.loadAnimation(context, R.anim.push_out);
		// Hides the toast when the push-out animation ends; hideToastRunnable starts that
		// animation only if the toast is still visible.
		pushOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				saveToastText.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		hideToastRunnable = new Runnable() {
			@Override
			public void run() {
				if (saveToastText.getVisibility() == View.VISIBLE) {
					saveToastText.startAnimation(pushOutAnimation);
				}
			}
		};

		// Default report values that match the starting template and border; user actions
		// overwrite them before they are sent on save or share.
		reportParams.put("Replace", "0");
		reportParams.put("Rotate", "0");
		reportParams.put("Specialeffect", "0");
		reportParams.put("Border", "1");
		reportParams.put("TemplateClass", "Gridcollage");
		reportParams.put("TemplateName", "collage/c_2_1");
		templateParams.put("TemplateClass", "Multi-Gridcollage");
		templateParams.put("TemplateName", "collage/c_2_1");

        // Logs the default border once, when the view is created, so that each session records a
        // border-use event.
        Map<String, String> params = new HashMap<>();
        params.put("Border", "1");
        AnalyticsLogger.logEvent(context.getApplicationContext(), "collage_editpage_Border_use", params);

		// The gift box is only set up when setActivity supplied an activity before the view was
		// created.
		if (hostActivity != null){
			showGiftBox();
		}
		return rootView;
	}

	/**
	 * Fetches the extra templates on a worker thread. A new thread is created only while
	 * loadThread is null, and a finished thread is never cleared, so in practice one fetch runs
	 * unless onDetach interrupted it first.
	 */
	private void loadTemplates(final boolean funny) {
		if (!templatesLoaded && (loadThread == null || !loadThread.isAlive())) {
			if (loadThread == null) {
				loadThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							//下载资源，handler
							if (callback != null) {
								int photoCount = photos.size();
								List<CollageTemplate> list = (List<CollageTemplate>)callback.request(1, photoCount);
								final int listLen = list.size();
								// With a single photo, every template can be used because the
								// photo repeats across cells. Every element is cast to
								// OnlineTemplate here, so the callback must return only that type.
								if (photoCount == 1) {
									// already downloaded online templates are taken over as local ones
									int i = 0;
									// Removing an item leaves i where it is, because the next item
									// shifts into slot i. For example, with [A(downloaded), B,
									// C(downloaded)]: A is moved, B is kept at i=0 and i becomes
									// 1, C is moved, and B remains.
									while (i < listLen && i < list.size()) {
										OnlineTemplate template = (OnlineTemplate)list.get(i);
										if (TemplateAssets.isDownloaded(context, template.getFileName())) {
											if (template.isFunny()) {
												funnyCollages.add(((OnlineTemplate)list.remove(i)).toTemplate());
											} else {
												normalCollages.add(((OnlineTemplate)list.remove(i)).toTemplate());
											}
											continue;
										}
										i++;
									}

									// Templates that have not been downloaded stay online, so
									// tapping one in the strip starts its download in
									// onTemplateClick.
									for (CollageTemplate template : list) {
										if (template.isFunny()) {
											funnyCollages.add(template);
										} else {
											normalCollages.add(template);
										}
									}
								} else {
									// With several photos, only templates whose cell count equals
									// the photo count are kept, and templates with zero cells are
									// skipped.
									for (int i = 0; i < listLen && list.size() > 0 && i < list.size(); i++) {
										CollageTemplate template = list.get(i);
										if ( (template.getImageCount() == photoCount || photoCount == 1) && template.getImageCount() != 0) {
											if (template.isFunny()) {
												funnyCollages.add(template);
											} else {
												normalCollages.add(template);
											}
										}
									}
								}

								// List and tab state can only change on the UI thread; if the
								// fragment has lost its activity by then, the resulting exception
								// is caught by the outer handler.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											templatesLoaded = true;
											// Saves the scroll offset before replacing the list
											// and restores it afterwards, so merging the templates
											// does not move the strip.
											final int oldX = collageListView.getScrollX();
											if (funny) {
												collageListView.setTemplates(funnyCollages, templateIndex);
												gridTabButton.setSelected(false);
												funnyTabButton.setSelected(true);
											} else {
												collageListView.setTemplates(normalCollages, templateIndex);
												gridTabButton.setSelected(true);
												funnyTabButton.setSelected(false);
											}
											collageListView.scrollTo(oldX, 0);
										}catch (NullPointerException e){

										}catch (Exception e){

										}
									}
								});
							}
						}catch (NullPointerException e){

						}catch (Exception e){

						}
					}
				});
				loadThread.start();
			}
		}
	}

	/**
	 * Decodes the photos and loads the bundled templates on the callback's background runner, then
	 * restores the last used tab and template on the UI thread.
	 */
	private void loadCollageData() {
		if (callback != null) {
			callback.postBackground(new Runnable() {
				@Override
				public void run() {
					PerfTrace.start("getImageBmp");
					try {
						if (photos != null) {
							imageCount = photos.size();
							// The array is created before any decoding because loadBitmap reads
							// its length to pick the decode size.
							imageBitmaps = new Bitmap[photos.size()];
							if (imageBitmaps != null && imageCount != 0) {
								int loadIndex = 0;
								for (PhotoInfo photoInfo: photos) {
									if (photoInfo != null)
										imageBitmaps[loadIndex++] = loadBitmap(photoInfo.path);
								}
							} else {
								// An empty photo list stops the load here, so no templates are
								// shown.
								return;
							}
						}
					}catch (NullPointerException e){
						e.printStackTrace();
						return;
					}

					PerfTrace.stop("getImageBmp");

					if (photos != null && !photos.isEmpty()) {
						int photoCount = photos.size();
						PerfTrace.start("getTemplateCollages");
						List<CollageTemplate> list = TemplateLoader.loadTemplates(context.getApplicationContext(), photoCount);
						if (list.size() != 0) {
							for (CollageTemplate template:list) {
								if (template.isDisabled()) {
									continue;
								}

								if (template.isFunny()) {
									// The lists are created lazily, so a category with no
									// templates keeps its list null.
									if (funnyCollages == null) {
										funnyCollages = new ArrayList<CollageTemplate>();
									}
									funnyCollages.add(template);
								} else {
									if (normalCollages == null) {
										normalCollages = new ArrayList<CollageTemplate>();
									}
									normalCollages.add(template);
								}
							}

							PerfTrace.stop("getTemplateCollages");

							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// request(2) must return a non-null Boolean, because it is
										// unboxed here.
										boolean bFunny = (Boolean)callback.request(2);
										String tName = (String)callback.request(3);
										List<CollageTemplate> list = bFunny ? funnyCollages : normalCollages;
										int tIndex = 0;
										if (!TextUtils.isEmpty(tName)) {
											// find last style if has
											for (int i = list.size() - 1; i >= 0; i--) {
												if (list.get(i).getName().equals(tName)) {
													tIndex = i;
													break;
												}
											}
										}
										// the tab of the last saved style opens, at its template
										if (bFunny) {
											showFunnyCollages(tIndex);
										} else {
											collageListView.setTemplates(normalCollages, tIndex);
											gridTabButton.setSelected(true);
											funnyTabButton.setSelected(false);
											// After the bundled normal templates are shown, the
											// online ones are fetched and merged. The funny branch
											// does the same inside showFunnyCollages.
											loadTemplates(false);
										}
										//如果是第一次进入Collage，让List View自动滑动一段按钮控件宽度的距离
										// Auto-scrolls the tab strip once, only while this config
										// value is 0.
										if(AppConfig.getInstance().getInt("dorge20161208") == 0) {
											autoScrollTabs(true);
										}
									}
								});
							}
						}
					}
				}
			});
		}
	}


	/**
	 * Returns true until saveBooleanPref stores false under cute_btn_first2.
	 */
	private boolean isCuteBtnFirst() {
		if( prefs == null) prefs = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		return prefs.getBoolean("cute_btn_first2",true);
	}

	/**
	 * apply() writes to disk asynchronously, so the value can be read back at once, but it may not
	 * be on disk yet.
	 */
	private void saveBooleanPref(String name,boolean value) {
		if( prefs == null) prefs = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name,value);
		editor.apply();
	}
	/**
	 * A call made while the toast is already visible does nothing. Otherwise the toast shows and
	 * any pending hide is replaced by one that runs 2000 ms later.
	 */
	public void showSaveToast(boolean bSucceed) {
		if (saveToastText.getVisibility() != View.VISIBLE) {
			saveToastText.setVisibility(View.VISIBLE);
			saveToastText.startAnimation(pushInAnimation);
			saveToastText.setText(bSucceed ? R.string.edit_save_succeed : R.string.file_save_failed);
			if (handler != null) {
				handler.removeCallbacks(hideToastRunnable);
				handler.postDelayed(hideToastRunnable, 2000);
			}
		}
	}

	/**
	 * Decodes within 1024x1024, or within 800x800 when more than 2 photos are loaded; for example,
	 * 3 photos use 800. A null path returns null.
	 */
	private Bitmap loadBitmap(String path) {

		int w = 1024;
		int h = 1024;
		Bitmap bmp = null;

		if (path != null) {
			try {
				if (imageBitmaps != null && imageBitmaps.length > 2) {
					w = 800;
					h = 800;
				}
			}catch (NullPointerException e){
			}catch (Exception ex){
			}
			bmp = BitmapUtil.decodeFile(path, w, h);
		}

		return bmp;
	}

	/**
	 * Resolves the bucket on a new thread, loading the bucket list first if needed, then shows the
	 * first bucket with a matching id on the UI thread. If none matches, it shows the general
	 * photos. currentPage becomes 1 right away, before that thread finishes.
	 */
	public void showBucket(int id){

		new Thread (new Runnable(){

			@Override
			public void run() {
				// The bucket list is queried from the content resolver only once and reused
				// afterwards; refreshBuckets replaces it.
				buckets = buckets == null ? GalleryUtil.getBuckets(context.getContentResolver()) : buckets;
				// the fragment may have been detached while the query ran
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				boolean showed = false;
				for (final BucketInfo bucket : buckets) {

					if (bucket.id == id) {

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bucketId = bucket.id;
								bucketName = bucket.name;
								galleryLayout.showBucketPhotos(bucket);
							}
						});
						showed = true;
						break;
					}
				}
				if (!showed) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// show general photos
							galleryLayout.showBucketPhotos(null);
						}
					});
				}
			}

		}, "showPhotoThreadCollage").start();
		currentPage = 1;
	}


	/**
	 * Switches the gallery to the bucket list and sets page 2; a null list changes nothing.
	 */
	private void showBucketList(List<BucketInfo> buckets){

		if (buckets != null){
			galleryLayout.showBuckets(buckets);
			currentPage = 2;
		}
	}

	/**
	 * The callback is set only when the context implements CollageCallback; without it, loading
	 * and the save and share requests do nothing.
	 */
	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		this.context = context;
		if (context instanceof CollageCallback) {
			callback = (CollageCallback)context;
		}
	}

	/**
	 * Stops the template thread, releases the views, then recycles the source bitmaps and the
	 * per-cell overrides so that their memory is freed at once.
	 */
	@Override
	public void onDetach() {

		super.onDetach();
		try {
			if (loadThread != null && loadThread.isAlive()) {
				loadThread.interrupt();
				loadThread = null;
			}
		}catch (Exception e){

		}

		downloadingIds.clear();

		if (collageView != null) {
			collageView.release();
		}
		// The cache loop below reuses imageLen, so it removes and recycles the cached bitmaps for
		// cell keys 0 to imageLen-1 before clear() empties the map.
		int imageLen = 0;
		try {
			imageLen = imageBitmaps.length;
			collageListView.release();
			for (int i = 0; i < imageLen; i++) {
				if (imageBitmaps[i] != null && !imageBitmaps[i].isRecycled()) {
					imageBitmaps[i].recycle();
				}
			}
			imageBitmaps = null;
		}catch (NullPointerException e){

		}catch (Exception ex){

		}
		for (int i = 0; i < imageLen; i++) {
			Bitmap bp = cachedBitmaps.remove(Integer.valueOf(i));
			if (bp != null && !bp.isRecycled()) {
				bp.recycle();
			}
		}
		cachedBitmaps.clear();
		if (giftBox != null) {
			giftBox.destroy();
			giftBox = null;
		}
	}

	/**
	 * Counts as shown on the bucket-list page, or whenever the container has any visibility other
	 * than INVISIBLE.
	 */
	public boolean isGalleryShown() {
		return currentPage == 2 || galleryContainer.getVisibility() != View.INVISIBLE;
	}

	/**
	 * From the bucket list this returns to the bucket's photos; from the photos it closes the
	 * gallery and enables save and share again.
	 */
	public void backFromGallery() {

		if (currentPage == 2) {
			showBucket(bucketId);
		} else {
			topBarLayout.setVisibility(View.VISIBLE);
			galleryContainer.setVisibility(View.INVISIBLE);
			saveButton.setEnabled(true);
			shareButton.setEnabled(true);
		}
	}

	@Override
	public void onClick(View sender) {

		int id = sender.getId();
		if (id == R.id.iv_topbar_back) {
			// With unsaved edits, it hides the border panel, deselects the cell and asks for
			// confirmation; otherwise it leaves at once.
			if (modified) {
				notifyBounder(View.GONE, null);
				clearCollage();
				showBackDialog();
			} else {
				getActivity().onBackPressed();
			}
			AnalyticsLogger.logEvent(context, "collage_editpage_back_click");
		} else if ( (id == R.id.iv_topbar_jump) || (id == R.id.iv_save_img) ) {
			if (callback != null) {
				// The first argument is true for the share button and false for save, and the
				// modified flag is passed along as it stands.
				callback.onSaveRequested(id == R.id.iv_topbar_jump, modified);
				collageView.deselectCell();
			}
			String eventName = (id == R.id.iv_topbar_jump) ? "collage_editpage_share_click" : "collage_editpage_save_click";
			AnalyticsLogger.logEvent(context, eventName, reportParams);
		} else if (id == R.id.btn_dorge) {
			// The grid tab always reopens at template 0 and shows the border control, which
			// showFunnyCollages hides.
			collageListView.setTemplates(normalCollages, 0);
			gridTabButton.setSelected(true);
			funnyTabButton.setSelected(false);
			bounderText.setVisibility(View.VISIBLE);
			reportParams.put("TemplateClass", "Gridcollage");
			templateParams.put("TemplateClass", "Multi-Gridcollage");
			//化统计
			AnalyticsLogger.logEvent(context, "collage_editpage_Gridcollage_click");
		} else if (id == R.id.btn_cute) {
			showFunnyCollages(0);
            AnalyticsLogger.logEvent(context, "collage_editpage_Funnycollage_click");
		} else if (id == R.id.iv_topbar_left) {

			// Page 1 closes the gallery and restores the editor bar, while page 2 goes back from
			// the bucket list to the current bucket's photos.
			switch (currentPage) {
			case 1:
				galleryContainer.setVisibility(View.INVISIBLE);
				topBarLayout.setVisibility(View.VISIBLE);
				saveButton.setEnabled(true);
				shareButton.setEnabled(true);
				break;
			case 2:
				showBucket(bucketId);
				break;
			default:
				break;
			}
		} else if (id == R.id.three_btn_right || id == R.id.top_other_bucket) {
			// Layout type 1 switches to the bucket list once buckets are known, and type 2 reopens
			// the current bucket.
			switch (galleryLayout.getType()) {
			case 1:
				if (buckets != null) showBucketList(buckets);
				break;
			case 2:
				showBucket(bucketId);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears the new badge for good, hides the border control because funny templates use no
	 * border setting, shows the funny list at tIndex and starts merging the online templates.
	 */
	private void showFunnyCollages(int tIndex) {
		//cute按钮右上角new图标
		if( cuteNewIcon.getVisibility() == View.VISIBLE) {
			cuteNewIcon.setVisibility(View.GONE);
			saveBooleanPref("cute_btn_first2", false);
		}
		bounderText.setVisibility(View.GONE);
		collageListView.setTemplates(funnyCollages, tIndex);
		gridTabButton.setSelected(false);
		funnyTabButton.setSelected(true);
		reportParams.put("TemplateClass", "Funnycollage");
		templateParams.put("TemplateClass", "Funnycollage");
		loadTemplates(true);
	}

	/**
	 * Confirming clears modified before going back, and cancelling only closes the dialog and
	 * keeps the edits.
	 */
	public void showBackDialog() {
		final Dialog dialog = new Dialog(context, R.style.Theme_dialog);
		dialog.setContentView(R.layout.dialog_back);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.ripple_bg);
			dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.ripple_bg);
		} else {
			dialog.findViewById(R.id.back_dialog_confirm).setBackgroundResource(R.drawable.dialog_text_black_selector);
			dialog.findViewById(R.id.back_dialog_cancel).setBackgroundResource(R.drawable.dialog_text_black_selector);
		}
		dialog.findViewById(R.id.back_dialog_confirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				modified = false;
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.back_dialog_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Fetching the composed bitmap counts as saving, so modified is reset here.
	 */
	public Bitmap getCollageImage() {

		modified = false;
        return collageView.getCollageBitmap();
	}

	/**
	 * Opens the gallery at the bucket of the selected cell's photo. With no selection, -1 % size
	 * is -1, get throws, and the last bucketId is used instead.
	 */
	public void showGallery() {

		galleryContainer.setVisibility(View.VISIBLE);
		topBarLayout.setVisibility(View.INVISIBLE);
		saveButton.setEnabled(false);
		shareButton.setEnabled(false);

        try {
            showBucket ( photos.get(selectedCell % photos.size()).bucketId );
        } catch (Exception ex) {
            showBucket(bucketId);
        }
		if (callback != null) {
			callback.onBounderChanged(View.GONE, null);
		}
	}

	/**
	 * The animated path calls replaceImage, which onPhotoClick uses; effects use the plain
	 * setImage path. A null or recycled bitmap leaves the cell and modified as they were.
	 */
	private void setCellImage(Bitmap bp, boolean animated) {

		if (bp != null && !bp.isRecycled() && collageView != null) {
			if (animated) {
				collageView.replaceImage(bp, selectedCell);
			} else {
				collageView.setImage(bp, selectedCell);
			}
			modified = true;
		}
	}

	/**
	 * Rotation steps by 90 degrees and wraps around; for example, 270 becomes 0.
	 */
	public void rotateCollage() {

		if (collageView != null) {
			collageView.setRotate((collageView.getRotate() + 90) % 360);
			modified = true;
			reportParams.put("Rotate", "1");
		}
	}

	/**
	 * Swaps the downloaded template into the position of the online entry it replaces, keeping its
	 * place in the list. This is synchronized because download callbacks and the loader thread
	 * both modify these lists.
	 */
	private synchronized void replaceTemplate(CollageTemplate srcTemplate, CollageTemplate destTemplate) {

		if (srcTemplate != null && destTemplate != null) {
			List<CollageTemplate> list = srcTemplate.isFunny() ? funnyCollages : normalCollages;
			int len = list.size();
			for (int i = 0; i < len; i++) {
				if (list.get(i).equals(srcTemplate)) {
					list.remove(i);
					list.add(i, destTemplate);
					break;
				}
			}
		}
	}

	/**
	 * An online template is downloaded as a zip into the app's files directory and swapped in for
	 * the online entry; a local template is applied to the collage at once.
	 */
	@Override
	public void onTemplateClick(final CollageTemplate template, final CollageListItemView itemView, final int index) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				itemView.setBackgroundResource(R.drawable.ripple_bg);
			}
			if (template instanceof OnlineTemplate) {
				final OnlineTemplate onlineTemplate = (OnlineTemplate)template;
				final String id = onlineTemplate.getUrl();

				File downloadDir = new File(getContext().getFilesDir().getAbsolutePath() + "/new_collage_list/");
				try {
					// A non-directory at that path is deleted so that mkdir can create the folder.
					if (!downloadDir.isDirectory()) {
						boolean res = downloadDir.delete();
						Log.d("collage_dl", "del file /collage_list/ res=" + res);
					}
					if (!downloadDir.exists()) {
						boolean res = downloadDir.mkdir();
						Log.d("collage_dl", "mkdir /collage_list/ res=" + res);
					}
				}catch (Exception e){

				}

				String savePath = downloadDir.getAbsolutePath() + "/" + onlineTemplate.getFileName();
				if (!com.melnetor.util.AppUtil.isNetworkConnected(context)) {
					ToastUtil.show(getContext(), R.string.sns_msg_network_unavailable);
				} else {
					// The URL serves as the download key, so tapping a template again while it
					// downloads does nothing.
					if (!downloadingIds.contains(id)) {
						Log.d("collage_dl", "download " + onlineTemplate.getFileName());
						itemView.showProgress(0);
						downloader.download(getContext().getApplicationContext(), new Downloader.DownloadCallback() {
							@Override
							public void onSuccess() {
								itemView.hideProgress();
								downloadingIds.remove(id);
								replaceTemplate(template, onlineTemplate.toTemplate());
								// The strip is rebuilt only once no other download is still
								// running, and it scrolls to the template that was tapped.
								if (downloadingIds.size() == 0) {
									collageListView.setTemplates(template.isFunny() ? funnyCollages : normalCollages, index);
									collageListView.scrollToPosition(index);
								}
							}

							@Override
							public void onFailure(String info) {
								itemView.showFailure(info);
								downloadingIds.remove(id);
								Log.d("collage_dl", "onDownloadFailed " + info);
							}

							@Override
							public void onProgress(int progress) {
								itemView.showProgress(progress);
							}
						}, id, savePath + ".zip");
						downloadingIds.add(id);
					}
				}
			} else {
				int templateSize = template.getImageCount();

				// With a single photo, overrides and effects for cells beyond the new template's
				// cell count are discarded. Keys 8 down to 0 are checked, so a 4-cell template
				// drops keys 4 to 8.
				if (imageCount == 1) {
					for (int i = 8; i >= 0; i--) {
						if (i >= templateSize) {
							effectsByCell.remove(Integer.valueOf(i));
							Bitmap bp = cachedBitmaps.remove(Integer.valueOf(i));
							if (bp != null && !bp.isRecycled()) {
								bp.recycle();
							}
						}
					}
				}
				notifyBounder(View.GONE, null);

				if (template != null) {
					bounderText.reset();
					if (collageView.setTemplate(template)) {

						// If the photos are not decoded yet, the template is set but its cells
						// stay empty.
						if (imageBitmaps == null || imageBitmaps.length == 0) return;
						// Each cell takes its override if one exists, else a source photo by
						// modulo; 2 photos in 4 cells give photos 0, 1, 0, 1.
						for (int i = 0; i < templateSize; i++) {
							Bitmap bp = cachedBitmaps.get(Integer.valueOf(i));

							if (bp == null) {
								bp = imageBitmaps[i % imageBitmaps.length];
							}

							collageView.setImage(bp, i, false);
						}
						// Funny templates start with border 0 and the others with border 1, which
						// matches the default report value of "1".
						collageView.setBounder(template.isFunny() ? 0 : 1);
						modified = true;
						reportParams.put("TemplateName", template.getPath());
						templateIndex = index;
						templateParams.put("TemplateName", template.getPath());

                        Map<String, String> params = new HashMap<>();
                        params.put("TemplateClass", templateParams.get("TemplateClass"));
                        params.put("TemplateName", template.getPath());
                        AnalyticsLogger.logEvent(context.getApplicationContext(), "collage_editpage_Template_use", params);
					}
				}
			}
		}catch (Exception e){

		}
	}


	/**
	 * The collage view reports the selected cell here, and effects, gallery replacement and
	 * getCurrentBitmap all read it.
	 */
	@Override
	public void onCellSelected(int index) {
		selectedCell = index;
	}

	@Override
	public void onShowBounder(boolean showBounder, RectF rect) {
		notifyBounder(showBounder ? View.VISIBLE : View.GONE, rect);
	}

	/**
	 * The collage view can set or clear the unsaved-edit flag directly.
	 */
	@Override
	public void onModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Keeps the cell-indexed state in step with a drag swap. With one photo, every cell shares
	 * imageBitmaps[0], so only the overrides and effects move. A recycled override is dropped, not
	 * moved.
	 */
	@Override
	public void onCellsSwapped(int index1, int index2) {

		try {
			if (imageBitmaps != null) {
				if (imageBitmaps.length != 1) {
					Bitmap swapBitmap = imageBitmaps[index1];
					imageBitmaps[index1] = imageBitmaps[index2];
					imageBitmaps[index2] = swapBitmap;
					Collections.swap(photos, index1, index2);
				}

				Bitmap b1 = cachedBitmaps.remove(Integer.valueOf(index1));
				Bitmap b2 = cachedBitmaps.remove(Integer.valueOf(index2));

				if (b2 != null && !b2.isRecycled()) {
					cachedBitmaps.put(index1, b2);
				}
				if (b1 != null && !b1.isRecycled()) {
					cachedBitmaps.put(index2, b1);
				}

				Filter f1 = effectsByCell.remove(Integer.valueOf(index1));
				Filter f2 = effectsByCell.remove(Integer.valueOf(index2));

				if (f2 != null) {
					effectsByCell.put(Integer.valueOf(index1), f2);
				}
				if (f1 != null) {
					effectsByCell.put(Integer.valueOf(index2), f1);
				}
			}
		}catch (Exception ex){

		}
	}

	/**
	 * Border notices are held back while the gallery is visible, so the border panel cannot show
	 * over it.
	 */
	private void notifyBounder(int visibility, RectF rect) {

		if (galleryContainer.getVisibility() != View.VISIBLE && callback != null) {
			callback.onBounderChanged(visibility, rect);
		}
	}

	/**
	 * Puts the picked photo into the selected cell. With a single source photo, every cell shares
	 * it, so all overrides and effects are cleared and the whole collage is refreshed. Otherwise
	 * only the selected cell is replaced.
	 */
	@Override
	public void onPhotoClick(final PhotoInfo photoInfo) {
		galleryContainer.setVisibility(View.INVISIBLE);
		topBarLayout.setVisibility(View.VISIBLE);
		saveButton.setEnabled(true);
		shareButton.setEnabled(true);

		notifyBounder(View.VISIBLE, null);

		if (selectedCell != -1) {
			try {
				if (imageBitmaps[selectedCell % imageBitmaps.length] != null && !imageBitmaps[selectedCell % imageBitmaps.length].isRecycled()) {
					imageBitmaps[selectedCell % imageBitmaps.length].recycle();
				}
			}catch (Exception e){

			}
			// Keeps photos aligned with imageBitmaps so that later swaps and gallery lookups find
			// the right entry.
			photos.remove(selectedCell % imageBitmaps.length);
			photos.add(selectedCell % imageBitmaps.length, photoInfo);

			if (imageBitmaps.length == 1) {
				for (Bitmap bp : cachedBitmaps.values()) {
					if (bp != null && !bp.isRecycled()) {
						bp.recycle();
					}
				}
				cachedBitmaps.clear();
				effectsByCell.clear();

				imageBitmaps[0] = loadBitmap(photoInfo.path);
				collageView.setImage(imageBitmaps);
			} else {
				imageBitmaps[selectedCell] = loadBitmap(photoInfo.path);

				Bitmap bp = cachedBitmaps.remove(Integer.valueOf(selectedCell));
				if (bp != null && !bp.isRecycled()) {
					bp.recycle();
				}
				effectsByCell.remove(Integer.valueOf(selectedCell));
				setCellImage(imageBitmaps[selectedCell], true);
			}
			reportParams.put("Replace", "1");
		}
	}


	/**
	 * No photo is ever shown as checked, because a tap replaces the photo instead of toggling a
	 * selection.
	 */
	@Override
	public boolean isPhotoChecked(PhotoInfo photo) {

		return false;
	}

	@Override
	public void onPhotoLongClick(PhotoInfo photo) {

	}

	@Override
	public void onBucketClick(BucketInfo bucketInfo) {

		if (bucketInfo != null) {
			bucketName = bucketInfo.name;
			showBucket(bucketInfo.id);
		}
	}

	@Override
	public boolean isBucketSelected(BucketInfo bucketInfo) {

		// The bucket whose id matches the one last shown is highlighted.
		return (bucketId == bucketInfo.id);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the photo list when returning to the screen, so photos taken meanwhile appear.
		refreshBuckets();

		AnalyticsLogger.logEvent(context, "collage_edit_onresume");
	}

	@Override
	public void onPause() {
		// Cancels a pending automatic scroll of the strip so that it does not run after the pause.
		super.onPause();
		if (scrollRunnable != null) {
			handler.removeCallbacks(scrollRunnable);
			scrollRunnable = null;
		}
	}

	/**
	 * When the normal template strip is wider than the screen, it scrolls right by the overflow
	 * plus the border button's width after 300 ms, then back by the same amount after 600 ms. For
	 * example, 10 items of 100 px on a 720 px screen with an 80 px border give a distance of 360.
	 */
	private void autoScrollTabs(final boolean right) {
		final int tabsWidth = collageListView.getItemWidth() * normalCollages.size();
		if(AppConfig.getInstance().screenWidth > tabsWidth) {
			return;
		}
		//机器为手机的宽度
		final int screenWidth = AppConfig.getInstance().screenWidth;
		//开始滚动
		final int distance = tabsWidth - screenWidth + bounderText.getWidth();
		scrollRunnable = new Runnable() {
			@Override
			public void run() {
				int offset = right ? distance : -distance;
				collageListView.smoothScrollBy(offset, 0);
				if (right) {
					autoScrollTabs(false);
				}
			}
		};
		handler.postDelayed(scrollRunnable, right ? 300 : 600);
	}

	/**
	 * Queries the buckets again and shows the one whose name matches bucketName. This is skipped
	 * when the buckets were never loaded, when the layout type is not 1, or when the layout is
	 * already refreshing.
	 */
	private void refreshBuckets() {
		if (buckets == null || galleryLayout.getType() != 1
				|| galleryLayout.isRefreshing()) {
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				buckets = GalleryUtil.getBuckets(context.getContentResolver());
				// the fragment may have been detached while the query ran
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				for (final BucketInfo bucket : buckets) {
					if (bucket.name.equals(bucketName)) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bucketName = bucket.name;
								galleryLayout.showBucketPhotos(bucket);
							}
						});
						break;
					}
				}
			}
		}, "refreshPhotoList").start();
	}

	/**
	 * Ad-free users get the gift-box view hidden; otherwise the ad is created on a later pass of
	 * the main loop, after the view has been built.
	 */
	private void showGiftBox() {
		if(AppConfig.getInstance().isAdFree()){
			rootView.findViewById(R.id.box_ad).setVisibility(View.GONE);
		}else if(handler != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					giftBox = new GiftBoxAd(hostActivity,(ImageView)rootView.findViewById(R.id.box_ad));
				}
			});
		}
	}

}
