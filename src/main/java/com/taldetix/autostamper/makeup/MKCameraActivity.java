/*
 * A camera screen for makeup. It hides the collage, beautify, filter and shuffle buttons, adds a
 * help button and an animated guide tip to the panel, and sends each captured photo to
 * MakeupActivity. The makeup resource folder name comes in as an intent extra in initViews and is
 * passed on to the editor; the controller reads the same field when it opens the gallery. An
 * editor or gallery result whose toback names another class is passed up, and this screen closes.
 */
package com.taldetix.autostamper.makeup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.StorageUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.FileNameUtil;
import com.melnetor.util.NetworkUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.AppUtil;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.CameraActivity;
import com.taldetix.autostamper.makeup.model.MakeupRepository;

import java.io.File;

public class MKCameraActivity extends CameraActivity{

	private ImageView helpTipImage;
	private RelativeLayout cameraTipLayout;
	public ObjectAnimator tipAnimator = null;
	private RelativeLayout panelLayout;
	private View guideView;
	
	/**
	 * Null unless the launching intent carried makeup_resfolder_name;
	 * MakeupCameraFilterController.openGallery also reads it.
	 */
	public String makeupFolderName = null;

	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.taldetix.autostamper.makeup.MKCameraActivity");
		// Must follow super.onCreate, because initTipViews uses cameraController and
		// the rl_panel view.
		super.onCreate(savedInstanceState); 
		initTipViews();
	}

	public void initViews() {
		super.initViews();
		filterView.setBeauty(0);
		if( getIntent().hasExtra("makeup_resfolder_name") ) {
			makeupFolderName = getIntent().getStringExtra("makeup_resfolder_name");
		}
	}

	@Override
	protected void showHelpGuide() {
	}

	/**
	 * The guide and tip views are looked up only after the tips layout has been added to the
	 * panel, so views from that layout can be found through findViewById.
	 */
	private void initTipViews() {

		cameraController.collageButton.setVisibility(View.GONE);
		cameraController.beautifyButton.setVisibility(View.GONE);
		cameraController.filterButton.setVisibility(View.GONE);
		cameraController.shuffleButton.setVisibility(View.GONE);

		panelLayout = (RelativeLayout) findViewById(R.id.rl_panel);
		RelativeLayout tipsLayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.mkcamera_tips, panelLayout, false);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		tipsLayout.setLayoutParams(lp);
		panelLayout.addView(tipsLayout);
		// The help button is built in code and pinned to the panel's bottom-right corner with
		// margins of 25dp at the bottom and 10dp at the right.
		helpTipImage = new ImageView(this);
		helpTipImage.setImageResource(R.drawable.mkcamera_help_tip_selector);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.bottomMargin = DensityUtil.dpToPx(this, 25);
		layoutParams.rightMargin = DensityUtil.dpToPx(this, 10);
		panelLayout.addView(helpTipImage, layoutParams);
		guideView = findViewById(R.id.tip_dialog_guide);
		cameraTipLayout = (RelativeLayout) findViewById(R.id.tip_dialog_camera_rl);
		// Tapping the visible guide backdrop plays the hide animation, and that animation sets the
		// guide to GONE when it ends.
		guideView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (guideView.getVisibility() == View.VISIBLE) {
					showTip(false);
				}
			}
		});

		// swallow clicks so they don't reach the guide overlay
		cameraTipLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});

		helpTipImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The guide opens only when a network is available; otherwise the tap does
				// nothing.
				if (NetworkUtil.isAvailable()) {
					guideView.setVisibility(View.VISIBLE);
					showTip(true);
				}
			}
		});

		findViewById(R.id.dialog_tip_image_bottom_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						showTip(false);
					}
				});

		// Shows the guide only while the stored flag is true, then stores false so later launches
		// skip it.
		if (settingsStore.getBoolean("mkcamera_guide_first")) {
			guideView.setVisibility(View.VISIBLE);
			settingsStore.putBoolean("mkcamera_guide_first", false);
		}
		
		new MakeupRepository(getApplicationContext()).loadResources();
	}

	/**
	 * Animates the tip over 500 ms between an offset near the help button and its laid-out
	 * position, scaling from 0 to 1 when shown and from 1 to 0 when hidden. The offset is half the
	 * screen minus fixed dp amounts. Example: on a 1080x1920 screen at 3x density, btnPosx = 540 -
	 * 60 - 30 = 450 and btnPosy = 960 - 393 - 30 = 537.
	 */
	public void showTip(boolean isShow) {

		int halfWidth = settingsStore.screenWidth / 2;
		int btnPosx = halfWidth - DensityUtil.dpToPx(this, 20) - DensityUtil.dpToPx(this, 10);

		int camera_tip_height = DensityUtil.dpToPx(this, 20)
				+ DensityUtil.dpToPx(this, 111);

		int halfHeight = settingsStore.screenHeight / 2;

		int btnPosy = halfHeight - camera_tip_height - DensityUtil.dpToPx(this, 10);

		// Hiding uses the showing values in reverse, so scale and translation end exactly where
		// showing started.
		float fromX = isShow ? 0f : 1f;
		float toX = 1f - fromX;
		float fromY = fromX;
		float toY = 1f - fromY;
		int startX = isShow ? btnPosx : 0;
		int endX = isShow ? 0 : btnPosx;
		int startY = isShow ? btnPosy : 0;
		int endY = isShow ? 0 : btnPosy;

		PropertyValuesHolder holderScaleX = PropertyValuesHolder.ofFloat(
				"scaleX", fromX, toX);
		PropertyValuesHolder holderScaleY = PropertyValuesHolder.ofFloat(
				"scaleY", fromY, toY);
		PropertyValuesHolder holderTranslationX = PropertyValuesHolder.ofFloat(
				"translationX", startX, endX);
		PropertyValuesHolder holderTranslationY = PropertyValuesHolder.ofFloat(
				"translationY", startY, endY);

		tipAnimator = ObjectAnimator.ofPropertyValuesHolder(
				cameraTipLayout, holderScaleX, holderScaleY, holderTranslationX,
				holderTranslationY);
		tipAnimator.setDuration(500);
		// Only the hide path changes visibility when the animation ends; before showing, the
		// callers set the guide to VISIBLE themselves.
		tipAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				if (!isShow) {
					guideView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
		tipAnimator.start();
	}

	@Override
	protected void initCameraController() {
		cameraController = new MakeupCameraFilterController(this, filterView);
	}

	@Override
	public void onFilterScroll(int progress) {
		// Do nothing
	}

	@Override
	public void onBackPressed() {
		// Back closes an open guide with the hide animation instead of leaving the screen.
		if (guideView.getVisibility() == View.VISIBLE) {
			showTip(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void openEditor(Uri uri, String path) {

		AnalyticsLogger.logEvent(getApplicationContext(), "beautyCamera_capture_click");

		boolean mirror = false;
		// Mirroring applies only to front-camera shots, and then follows the stored setting.
		if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
			mirror = settingsStore.isMirrorEnabled();

		Intent intent = new Intent(this, MakeupActivity.class);
		intent.setData(uri);
		intent.putExtra("crop",
				(deviceOrientation == 90 || deviceOrientation == 270));
		intent.putExtra("path", path);
		intent.putExtra("share_from_activity", 1);
		intent.putExtra("mirror", mirror);
		if(!TextUtils.isEmpty(makeupFolderName)) {
			intent.putExtra("makeup_resfolder_name", makeupFolderName);
		}
		startActivityForResult(intent, 4609);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 4609:
		case 4610:
			// Editor results (4609) and gallery results (4610) are handled the same way. A toback
			// that names another class is copied into this screen's result and the screen
			// finishes, which passes the request further up. When toback names this class, the
			// screen stays open.
			if (data != null && data.hasExtra("toback")) {
				if (!getClass().getCanonicalName().equals(
						data.getStringExtra("toback"))) {
					Intent intent = new Intent();
					intent.putExtra("toback", data.getStringExtra("toback"));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void showGalleryShortcutIfNeeded() {}
	
	@Override
	protected void saveCapturedPicture(byte[] jpeg) {
		Uri uri = null;
		String path;
		// Album saves go through the media store with a file name built from the current time. If
		// that fails, a toast is shown and uri stays null.
		if (storageSettings.isSaveToAlbum()) {
			long nowtime = System.currentTimeMillis();
			path = FileNameUtil.createFileName(nowtime);
			StorageUtil.prepare();
			try {

				uri = StorageUtil.addImage(
						getContentResolver(), path, nowtime, null, jpeg, 0, 0);
			} catch (Exception e) {
				ToastUtil.show(settingsStore.appContext,
						R.string.file_save_failed);
			}
		} else {
			// Otherwise the JPEG goes to app-private storage named after collageIndex, so with
			// index 0 it is written to 0.jpg and replaces any earlier file of that name.
			path = getFilesDir().getAbsolutePath() + "/" + collageIndex
					+ ".jpg";
			CommonUtil.saveToFile(jpeg, path);

			uri = Uri.fromFile(new File(path));
		}
		AppUtil.recordCapture(getApplicationContext());
		openEditor(uri, path);
	}
	
	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.taldetix.autostamper.makeup.MKCameraActivity");
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.taldetix.autostamper.makeup.MKCameraActivity");
		super.onStart();
	}

}
