/*
 * Adapts the shared camera controls for the makeup camera. Filter selection, saved-collage restore
 * and pause handling are turned off, panel id 0 only hides the bottom panels, and the bottom list
 * shows collages instead of filters. Selecting a collage resets the activity's collageIndex. The
 * gallery opens with a flag and the makeup folder name, and its result comes back to
 * MKCameraActivity under request code 4610.
 */
package com.taldetix.autostamper.makeup;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.collage.CollageListItemView;
import com.melnetor.collage.CollageConfig;
import com.melnetor.collage.CollageManager;
import com.melnetor.filter.FilterView;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.util.CommonUtil;
import com.facebook.FacebookSdk;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.CameraActivity;
import com.taldetix.autostamper.camera.CameraControls;
import com.taldetix.autostamper.viewmode.CollageAdapter;

import java.util.HashMap;
import java.util.List;

public class MakeupCameraFilterController extends CameraControls {

	public MakeupCameraFilterController(CameraActivity context,
			FilterView filter) {
		super(context, filter);
	}

	@Override
	protected void restoreSavedCollage() {
		// do nothing
	}

	@Override
	public void onResume() {
		super.onResume();
		// The filter's new tag is hidden on every resume, after the base resume has run.
		rootView.findViewById(R.id.tag_new_btn_filter).setVisibility(View.GONE);
	}

	@Override
	protected void initViews() {
		super.initViews();
	}

	@Override
	public void onPause() {
		// do nothing
	}

	@Override
	public int selectFilter(int index, int direction) {
		// do nothing
		return 0;
	}

	@Override
	public void hideAllPanels() {
		hideBottomPanels();
	}

	@Override
	public void showPanel(int id) {
		if (id == 0) {
			hideBottomPanels();
		} else {
			super.showPanel(id);
		}
	}

	@Override
	public void openGallery() {
		AnalyticsLogger.logEvent(FacebookSdk.getApplicationContext(),"beautyCamera_gallery_click");
		Intent intent = new Intent(cameraActivity, GalleryActivity.class);
		intent.putExtra("fromMKCamera", true);
		// The cast requires that the controller belongs to MKCameraActivity; its
		// initCameraController is the one that constructs this controller.
		if(!TextUtils.isEmpty( ((MKCameraActivity)cameraActivity).makeupFolderName )) {
			intent.putExtra("makeup_resfolder_name", ((MKCameraActivity)cameraActivity).makeupFolderName );
		}
		cameraActivity.startActivityForResult(intent, 4610);
	}

	@Override
	public void initControls() {
		super.initControls();
		selectFilter(0, 1);
	}
	
	@Override
	public void showHint(String text, int textSize) {
		// Hints whose text equals either of these two labels are dropped, and any other text is
		// shown. The text must be non-null.
		if( !text.equals("原画") && !text.equals("Origin") ) {
			super.showHint(text, textSize);
		}
	}
	
	@Override
	protected void initCollageList() {

		// The shot counter is reset before the list is built; a collage click resets it again.
		cameraActivity.collageIndex = 0;
		filterRecyclerView = (RecyclerView) rootView.findViewById(R.id.a21);
		previewImage = (ImageView) rootView.findViewById(R.id.a1m);
		
		boolean isNew = appConfig.hasNewTag("collage_new");
		if (isNew) {
		}
		List<CollageConfig> list = CollageManager
				.getInstance(appConfig.appContext).getCollages();
		// With no collages, no adapter is set and the activity's collageConfig keeps its old
		// value.
		if (list.size() == 0) {
			return;
		}
		// Keeps the activity's current collage selected when its id is in the list, and falls back
		// to the first entry otherwise. Example: a current id that matches the third entry gives
		// selectPos 2.
		int selectPos = 0;
		if (cameraActivity.collageConfig != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getId().equals(cameraActivity.collageConfig.getId())) {
					selectPos = i;
					break;
				}
			}
		}
		cameraActivity.collageConfig = list.get(selectPos);
		// The unlock dialog receives the position selected when the list was built, not the
		// position of the locked collage that was clicked.
		final int selectedIndex = selectPos;
		bottomPanel = new CollageAdapter(cameraActivity,
				list, selectPos,
				new CollageListItemView.OnCollageClickListener() {

					@Override
					public void onLockedCollageClick(CollageConfig collage) {
						selectedCollage = collage;
						switch (collage.getLockType()) {
						// Only lock type 1 shows the share-to-unlock dialog and logs the event; a
						// click on any other lock type does nothing beyond recording
						// selectedCollage.
						case 1: {
							showUnlockDialog(cameraActivity, R.string.share_to_unlock_collage_hint, selectedIndex);

							HashMap<String, String> values = new HashMap<String, String>();
							values.put("event_name", "click locked collage");
							AnalyticsLogger.logEvent(appConfig.appContext, "share_to_unlock_collage", values);
							break;
						}
						default:
							break;
						}
					}

					@Override
					public void onCollageClick(CollageConfig collage) {
						cameraActivity.collageIndex = 0;
						cameraActivity.isRetake = false;
						selectCollage(collage);
					}
				});
		LinearLayoutManager layoutManager = new LinearLayoutManager(
				cameraActivity);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
				// Reversed in right-to-left locales, so the list starts from the right.
				layoutManager.setReverseLayout(CommonUtil.isRtl());
		filterRecyclerView.setLayoutManager(layoutManager);

		filterRecyclerView.setAdapter(bottomPanel);
		// Scrolls so the selected collage is visible when the panel opens.
		filterRecyclerView.scrollToPosition(selectPos);
	}
}
