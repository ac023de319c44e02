/*
 * Builds and runs the main camera screen's controls on top of BaseViewMode. initControls inflates
 * the top and bottom layouts, binds the buttons and wires many of them to one shared click
 * listener. That listener switches on the view id to toggle effects or flash, start a capture,
 * open activities and log an analytics event. A slide-in more menu holds touch-capture, delay and
 * settings buttons plus blur and vignette toggles, and hides itself through hideRunnable three
 * seconds after the last tap. A horizontal collage list from CollageManager, which this object
 * listens to until release, feeds selectCollage, which updates the preview, icons and saved index;
 * night mode swaps icon tables in place.
 */
package com.taldetix.autostamper.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.collage.CollageConfig;
import com.melnetor.collage.CollageListItemView;
import com.melnetor.collage.CollageManager;
import com.melnetor.config.FeatureFlags;
import com.melnetor.event.EventActivity;
import com.melnetor.filter.FilterGroup;
import com.melnetor.filter.FilterItem;
import com.melnetor.filter.FilterManager;
import com.melnetor.filter.FilterSurface;
import com.melnetor.filter.FilterView;
import com.melnetor.gallery.GalleryActivity;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.DeviceUtil;
import com.melnetor.util.EffectSettings;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.preview.PreviewLoader;
import com.taldetix.autostamper.setting.SettingActivity;
import com.taldetix.autostamper.viewmode.BaseViewMode;
import com.taldetix.autostamper.viewmode.CollageAdapter;
import com.taldetix.autostamper.viewmode.TopMoreListView;

import java.util.HashMap;
import java.util.List;

public class CameraControls extends BaseViewMode implements CollageManager.Listener {
	/**
	 * Created in initMoreMenu; when run it starts the hide animation only if the more menu is
	 * visible. Every interaction removes it before posting it again with a 3000 ms delay, so at
	 * most one delayed hide is pending.
	 */
	private Runnable hideRunnable;
	public RotateImageView galleryButton;
	public RotateImageView collageButton;
	public RotateImageView moreButton;
	public RotateImageView flashButton;
	public RotateImageView switchCameraButton;
	public RotateImageView eventButton;
	public RotateImageView backButton;
	protected CollageConfig selectedCollage;

	/**
	 * Indexed by cameraActivity.flashModeIndex, in the same order as flashModes (off, on).
	 * applyTheme overwrites these entries in place, so the icon arrays are per-instance mutable
	 * state rather than constants.
	 */
	private int[] flashIcons = { R.drawable.d2, R.drawable.qw };
	private int[] flashIconsAlt = { R.drawable.d8, R.drawable.ri };
	/**
	 * One entry per more-menu button, matched by position with moreMenuButtonIds and
	 * moreMenuButtons. updateTouchScreenIcons rewrites entries 0 and 1 before initMoreMenu applies
	 * them to the buttons.
	 */
	private int[] moreMenuIcons = { R.drawable.io, R.drawable.on, R.drawable.g1 };
	/**
	 * delayIcons, delayBarIcons and delayValues share one index from getDelayIndex: index 2 means
	 * a 5 second timer, icon oo in the menu and o6 on the bar. delayBarIcons[0] is 0, so with no
	 * delay the bar button's image is cleared.
	 */
	public int[] delayIcons = { R.drawable.on, R.drawable.oq, R.drawable.oo, R.drawable.op };
	public int[] delayBarIcons = { 0, R.drawable.o5, R.drawable.o6, R.drawable.o4 };
	public int[] blurIcons = { R.drawable.b1, R.drawable.nx };
	public int[] filterIcons = { R.drawable.cr };
	private int[] switchIcons = { R.drawable.b3 };
	private int[] backIcons = { R.drawable.el };
	public int[] delayValues = { 0, 3, 5, 10 };
	/**
	 * Index 0 is shown when touch capture ends up off, index 1 when it ends up on, as chosen in
	 * more-menu case 0.
	 */
	public int[] touchScreenIcons = { R.drawable.io, R.drawable.a2_ };
	/**
	 * Strings passed to setFlashMode: flashModeIndex 0 selects off and 1 selects on.
	 */
	public String[] flashModes = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON };

	private int[] moreMenuButtonIds = { R.id.a17, R.id.a18, R.id.a19 };
	/**
	 * Filled during construction by initMoreMenu; updateOrientation reads every slot without a
	 * null check.
	 */
	private RotateImageView[] moreMenuButtons = new RotateImageView[moreMenuIcons.length];
	public boolean visibleFlag = true;
	public boolean isSquareRatio = false;

	private double zoomLevel = 0;

	private Animation showMoreAnimation = null;
	private Animation hideMoreAnimation = null;
	/**
	 * True from the start to the end of the hide animation. hideMoreMenu does nothing while it is
	 * set, so a second hide is not queued partway through the slide-out.
	 */
	private boolean isAnimatingMoreMenu = false;
	/**
	 * Each case either returns early, which logs nothing, or sets event to a name that is logged
	 * once at the end, or sets it to null to skip the log.
	 */
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Handler handler = CameraControls.this.rootView.getHandler();
			String event;
			switch (view.getId()) {
			case R.id.a15:
				// Blur toggling is ignored while the camera must reopen, controls are disabled or
				// the camera is opening. Returning here also skips the analytics event.
				if (CameraControls.this.cameraActivity.needReopenCamera || CameraControls.this.controlsDisabled
						|| CameraControls.this.cameraActivity.isOpeningCamera()) {
					return;
				}
				if (handler != null) {
					// Restarts the auto-hide timer so the more menu stays open three seconds after
					// this tap.
					handler.removeCallbacks(CameraControls.this.hideRunnable);
					handler.postDelayed(CameraControls.this.hideRunnable, 3000L);
				}
				CameraControls.this.cameraActivity.filterView.getBlur();
				// The stored flag is read before it is flipped below. Off means turn blur on at
				// strength 1.0, on means set it to 0.0; the view changes first and the flag is
				// inverted after, so both stay in step.
				if (!EffectSettings.getInstance(CameraControls.this.cameraActivity).isBlurOn()) {
					CameraControls.this.showHint(CameraControls.this.cameraActivity.getResources().getString(R.string.blur_hint_open),
							25);
					CameraControls.this.cameraActivity.filterView.setBlur(1.0F);
					CameraControls.this.sideButtonOne.setImageResource(R.drawable.mu);
				} else {
					CameraControls.this.cameraActivity.filterView.setBlur(0.0F);
					CameraControls.this.sideButtonOne.setImageResource(R.drawable.ak);
					CameraControls.this.showHint(CameraControls.this.cameraActivity.getResources().getString(R.string.blur_hint_close),
							25);
				}
				EffectSettings.getInstance(CameraControls.this.cameraActivity)
						.setBlurOn(!EffectSettings.getInstance(CameraControls.this.cameraActivity).isBlurOn());
				event = "camera_click_blur";
				break;
			case R.id.a16:
				if (CameraControls.this.cameraActivity.needReopenCamera || CameraControls.this.controlsDisabled
						|| CameraControls.this.cameraActivity.isOpeningCamera()) {
					return;
				}
				if (handler != null) {
					handler.removeCallbacks(CameraControls.this.hideRunnable);
					handler.postDelayed(CameraControls.this.hideRunnable, 3000L);
				}
				CameraControls.this.cameraActivity.filterView.getVignette();
				// Same read-then-flip order as the blur case, applied to vignette and the second
				// side button.
				if (!EffectSettings.getInstance(CameraControls.this.cameraActivity).isVignetteOn()) {
					CameraControls.this.showHint(CameraControls.this.cameraActivity.getResources().getString(R.string.vignette_hint_open),
							25);
					CameraControls.this.cameraActivity.filterView.setVignette(1.0F);
					CameraControls.this.sideButtonTwo.setImageResource(R.drawable.a2h);
				} else {
					CameraControls.this.showHint(CameraControls.this.cameraActivity.getResources().getString(R.string.vignette_hint_close),
							25);
					CameraControls.this.cameraActivity.filterView.setVignette(0.0F);
					CameraControls.this.sideButtonTwo.setImageResource(R.drawable.g2);
				}
				EffectSettings.getInstance(CameraControls.this.cameraActivity)
						.setVignetteOn(!EffectSettings.getInstance(CameraControls.this.cameraActivity).isVignetteOn());
				event = "camera_click_vignette";
				break;
			case R.id.a1e:
				// A press while a photo is still being saved is ignored and logs nothing.
				if (CameraControls.this.cameraActivity.isSaving) {
					event = null;
					break;
				}
				// Panels close and the shutter is disabled before the capture. It stays disabled
				// until setCaptureButtonEnabled(true) is called, as in onPreviewStarted and
				// resetCaptureButton.
				CameraControls.this.hideAllPanels();
				CameraControls.this.setCaptureButtonEnabled(false);
				CameraControls.this.setTimerIcon(false);
				if (CameraControls.this.cameraActivity.isFastSelfieMode()) {
					// The capture event is logged here with its fast-selfie state, so event is
					// left null below and no second log happens.
					AnalyticsLogger.logEvent(CameraControls.this.cameraActivity, "camera_click_capture_part2", "fastSelfie", "on");
				} else {
					AnalyticsLogger.logEvent(CameraControls.this.cameraActivity, "camera_click_capture_part2", "fastSelfie", "off");
				}
				if (handler != null) {
					// takePicture is posted rather than called, so it runs on a later pass of the
					// view's handler, after the panel and button changes above. With no handler,
					// because the view is not attached, no picture is taken.
					handler.post(new Runnable() {
						@Override
						public void run() {
							CameraControls.this.cameraActivity.takePicture();
						}
					});
				}
				event = null;
				break;
			case R.id.a1r: {
				// The event button clears its new badge once and records it as seen, then opens
				// EventActivity with request code 1.
				View newBadge = CameraControls.this.rootView.findViewById(R.id.mz);
				if (newBadge.getVisibility() == View.VISIBLE) {
					newBadge.setVisibility(View.GONE);
					CameraControls.this.settings.markBadgeSeen("shop_AAA_new");
				}
				Intent intent = new Intent(CameraControls.this.cameraActivity, EventActivity.class);
				CameraControls.this.cameraActivity.startActivityForResult(intent, 1);
				event = "camera_click_event";
				break;
			}
			case R.id.a1u:
				CameraControls.this.hideAllPanels();
				// flashModeIndex is stepped with a bound of flashIcons.length - 1, which is 1. The
				// new value then indexes both the icon tables and flashModes.
				CameraControls.this.cameraActivity.flashModeIndex = CameraControls.this.wrapIncrement(
						CameraControls.this.cameraActivity.flashModeIndex, CameraControls.this.flashIcons.length - 1);
				// The back camera shows the alt icon set and the front camera shows the plain set.
				CameraControls.this.flashButton.setImageResource(CameraControls.this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
						? CameraControls.this.flashIconsAlt[CameraControls.this.cameraActivity.flashModeIndex]
						: CameraControls.this.flashIcons[CameraControls.this.cameraActivity.flashModeIndex]);
				// On the front camera, when DeviceUtil reports that flash needs the torch,
				// switching to on lights the torch. Every other case, including off on such
				// devices, passes the mode string to setFlashMode.
				if (CameraControls.this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT && DeviceUtil.needsTorchForFlash()
						&& CameraControls.this.flashModes[CameraControls.this.cameraActivity.flashModeIndex].equals("on")) {
					CameraControls.this.cameraActivity.turnOnTorch();
				} else {
					CameraControls.this.cameraActivity.setFlashMode(
							CameraControls.this.flashModes[CameraControls.this.cameraActivity.flashModeIndex]);
				}
				event = "camera_click_flash";
				break;
			case R.id.a1v:
				// No switch happens while a countdown runs, and panels stay as they are. A camera
				// that is still opening is checked only after the panels are hidden.
				if (CameraControls.this.cameraActivity.countdownController.isCounting()) {
					event = null;
					break;
				}
				CameraControls.this.hideAllPanels();
				if (CameraControls.this.cameraActivity.isOpeningCamera()) {
					event = null;
					break;
				}
				// cameraId still holds the current camera here, so the icon is for the camera
				// about to open. Leaving the back camera shows the plain set and enables flash.
				// Leaving the front camera shows the alt set and enables flash only when
				// settings.hasFrontCamera is true; otherwise it shows index 0.
				if (CameraControls.this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
					CameraControls.this.flashButton.setImageResource(
							CameraControls.this.flashIcons[CameraControls.this.cameraActivity.flashModeIndex]);
					CameraControls.this.flashButton.setEnabled(true);
				} else {
					CameraControls.this.flashButton.setImageResource(CameraControls.this.flashIconsAlt[CameraControls.this.settings.hasFrontCamera
							? CameraControls.this.cameraActivity.flashModeIndex : 0]);
					CameraControls.this.flashButton.setEnabled(CameraControls.this.settings.hasFrontCamera);
				}
				event = "camera_click_switchcamera";
				CameraControls.this.cameraActivity.switchCamera();
				break;
			case R.id.a1w:
				// The more button toggles the menu, hides the a1x view and stores camera_top_more
				// as false.
				if (CameraControls.this.moreListView.getVisibility() == View.VISIBLE) {
					CameraControls.this.hideMoreMenu();
				} else {
					CameraControls.this.showMoreMenu();
				}
				CameraControls.this.topContainer.findViewById(R.id.a1x).setVisibility(View.INVISIBLE);
				CameraControls.this.settings.putBoolean("camera_top_more", false);
				event = "camera_click_more";
				break;
			case R.id.a23:
				CameraControls.this.hideAllPanels();
				CameraControls.this.openGallery();
				event = "camera_click_gallery";
				break;
			case R.id.a27:
				// With the collage list visible, showPanel(0) is called. Otherwise showPanel(3) is
				// called, the collage button is marked selected and the collage badge is cleared
				// once and recorded as seen.
				if (CameraControls.this.filterRecyclerView.getVisibility() == View.VISIBLE) {
					CameraControls.this.showPanel(0);
				} else {
					CameraControls.this.showPanel(3);
					CameraControls.this.collageButton.setSelected(true);
					View newBadge = CameraControls.this.rootView.findViewById(R.id.a28);
					if (newBadge.getVisibility() == View.VISIBLE) {
						newBadge.setVisibility(View.GONE);
						CameraControls.this.settings.markBadgeSeen("collage_new");
					}
				}
				event = "camera_click_collage";
				break;
			default:
				event = null;
				break;
			}
			if (event != null) {
				AnalyticsLogger.logEvent(CameraControls.this.settings.context, event);
			}
		}
	};
	/**
	 * Shared CameraManager from getInstance. It holds the filter index and count, the timer delay
	 * and the touch-capture flag that this class reads and writes.
	 */
	CameraManager cameraSettings;
	public CameraActivity cameraActivity;

	/**
	 * When the art-filter flag is on, the filters/art group and its Smoke items are dropped from
	 * FilterManager's shared lists, then the new total is stored and the lists are refreshed. List
	 * contains and remove compare by equals, so freshly built instances act as lookup keys.
	 * initControls runs after this, so selectFilter sees the updated list.
	 */
	public CameraControls(CameraActivity cameraActivity, FilterView filterView) {
		super(cameraActivity, filterView, 1);
		cameraSettings = CameraManager.getInstance(cameraActivity.getApplicationContext());
		this.cameraActivity = cameraActivity;
		if (FeatureFlags.isEnabled(this.cameraActivity.getApplicationContext(), FeatureFlags.ART_FILTER)) {
			FilterItem smoke1 = new FilterItem(this.cameraActivity, "filters/art/Smoke");
			FilterItem smoke2 = new FilterItem(this.cameraActivity, "filters/art/Smoke");

			if (FilterManager.getFilterGroups().contains(new FilterGroup(this.cameraActivity, "filters/art"))) {
				FilterManager.getFilterGroups().remove(new FilterGroup(this.cameraActivity, "filters/art"));
				if (FilterManager.getFilterItems().contains(smoke1)) {
					FilterManager.getFilterItems().remove(smoke1);
				}
				if (FilterManager.getFilterItems().contains(smoke2)) {
					FilterManager.getFilterItems().remove(smoke2);
				}
			}
			cameraSettings.setFilterCount(FilterManager.getAllFilters().size());
			FilterManager.refresh();
		}

		initControls();
	}

	@Override
	public void onResume() {
		// Only when the base reports type 1 and state 1 is selectedCollage, the item last clicked
		// while locked, applied again from the first cell. restoreSavedCollage may then override
		// it with the saved collage before the menu and collage badge are hidden and the base
		// resumes.
		if (this.viewModeType == 1 && this.viewModeState == 1) {
			this.cameraActivity.collageIndex = 0;
			this.cameraActivity.isRetake = false;
			selectCollage(this.selectedCollage);
		}
		restoreSavedCollage();
		// On resume the more menu is closed without animation.
		if (this.moreListView.getVisibility() == View.VISIBLE)
			this.moreListView.setVisibility(View.GONE);
		this.rootView.findViewById(R.id.a28).setVisibility(View.GONE);
		super.onResume();
	}

	/**
	 * The saved collage is applied again only when the list is non-empty and still contains the
	 * activity's current config. The saved index is clamped into range: a saved 7 with 5 collages
	 * becomes 4, and a negative one becomes 0. The list scrolls only for index 3 or more.
	 */
	protected void restoreSavedCollage() {
		List<CollageConfig> list = CollageManager.getInstance(this.cameraActivity.getApplication())
				.getCollages();
		if ((list.size() > 0) && (list.contains(this.cameraActivity.collageConfig))) {
			int index = this.collagePrefs.getSavedCollageIndex();
			if (index < 0) {
				index = 0;
			} else if (index >= list.size()) {
				index = list.size() - 1;
			}

			selectCollage(list.get(index));

			if (this.filterRecyclerView != null && index >= 3) {
				this.filterRecyclerView.scrollToPosition(index);
			}
		}
		// The adapter is refreshed even when no collage was selected above.
		if (this.bottomPanel != null) {
			this.bottomPanel.notifyDataSetChanged();
		}
	}

	/**
	 * Runs once, from the constructor. It inflates the layouts and binds views to fields, then
	 * sets up, in order, the timer, the more menu (which uses the base's delayButton), the collage
	 * list and the filter selection. Many later methods dereference the fields set here.
	 */
	public void initControls() {
		View.inflate(this.cameraActivity, R.layout.fm, this.topContainer);
		View.inflate(this.cameraActivity, R.layout.fy, this.bottomContainer);
		this.fastSelfieButton.setOnClickListener(this.controlClickListener);
		this.galleryButton = (RotateImageView) this.leftContainer.findViewById(R.id.a23);
		this.galleryButton.setOnClickListener(this.controlClickListener);
		this.leftContainer.findViewById(R.id.a22).setVisibility(View.VISIBLE);
		this.collageButton = (RotateImageView) this.rightContainer.findViewById(R.id.a27);
		this.collageButton.setOnClickListener(this.controlClickListener);
		this.rightContainer.findViewById(R.id.a26).setVisibility(View.VISIBLE);
		this.backButton = (RotateImageView) this.topContainer.findViewById(R.id.a1t);
		this.eventButton = (RotateImageView) this.topContainer.findViewById(R.id.a1r);
		this.eventButton.setOnClickListener(this.controlClickListener);
		this.topContainer.findViewById(R.id.a1q).setVisibility(View.GONE);
		this.topContainer.findViewById(R.id.mz).setVisibility(View.GONE);
		this.topContainer.findViewById(R.id.a1s).setVisibility(View.VISIBLE);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CameraControls.this.cameraActivity.finish();
			}
		});
		// For an external-intent launch the event button and two top views are hidden. When the
		// launch also comes from the web, the right-side a26 view is hidden too.
		if (this.cameraActivity.fromExternalIntent) {
			this.eventButton.setVisibility(View.INVISIBLE);
			this.topContainer.findViewById(R.id.a1s).setVisibility(View.GONE);
			this.topContainer.findViewById(R.id.a1q).setVisibility(View.GONE);
			if (this.cameraActivity.fromWeb) {
				this.rightContainer.findViewById(R.id.a26).setVisibility(
						View.GONE);
			}
		}
		boolean badgeState = this.settings.hasBadgeBeenSeen("shop_AAA_new");
		if (!badgeState) {
		}
		this.flashButton = (RotateImageView) this.topContainer.findViewById(R.id.a1u);
		// Initial flash icon: the back camera uses the alt set, at index 0 when
		// settings.hasFrontCamera is false, and the front camera uses the plain set.
		this.flashButton
				.setImageResource(this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? this.flashIconsAlt[this.settings.hasFrontCamera ? this.cameraActivity.flashModeIndex
						: 0]
						: this.flashIcons[this.cameraActivity.flashModeIndex]);
		this.flashButton.setOnClickListener(this.controlClickListener);
		this.switchCameraButton = (RotateImageView) this.topContainer.findViewById(R.id.a1v);
		this.switchCameraButton.setOnClickListener(this.controlClickListener);
		// With a single camera the switch button stays disabled.
		if (Camera.getNumberOfCameras() < 2)
			this.switchCameraButton.setEnabled(false);
		this.moreButton = (RotateImageView) this.topContainer.findViewById(R.id.a1w);
		this.moreButton.setOnClickListener(this.controlClickListener);
		// The a1x view, which a tap on the more button also hides, is hidden here when fast selfie
		// is not supported.
		if (!this.settings.supportsFastSelfie()) {
			this.topContainer.findViewById(R.id.a1x).setVisibility(View.INVISIBLE);
		}
		// External-intent launches get no thumbnail loader. thumbnailLoader stays unset there, so
		// setPreviewImage does nothing.
		if (this.cameraActivity.fromExternalIntent) {
			this.galleryButton.setEnabled(false);
			this.leftContainer.findViewById(R.id.a22).setVisibility(View.GONE);
		} else {
			this.thumbnailLoader = new PreviewLoader(this.cameraActivity.getResources(),
					this.galleryButton, this.cameraActivity.contentResolver);
			this.thumbnailLoader.bind(this.galleryButton);
		}
		applyTimerSettings();
		initMoreMenu();
		initCollageList();
		// Registers for onReloadCollages; release removes the listener again.
		CollageManager.getInstance(this.settings.context).addListener(this);
		// Restores the stored filter index, with 1 as the direction argument.
		selectFilter(this.cameraSettings.getFilterIndex(), 1);
		final int position = getInitialPosition();
		// The selection is posted to the activity's handler so it runs after the setup above. A position of
		// 0 skips it.
		if (position > 0) {
			this.cameraActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					CameraControls.this.bottomPanel.selectPosition(position);
				}
			});
		}
	}

	/**
	 * Returning 0 means initControls posts no initial selection.
	 */
	protected int getInitialPosition() {
		return 0;
	}

	/**
	 * Rotates every control with animation. Single buttons are null-checked, but the menu and
	 * beauty-level arrays are walked without checks. The preview rotates only for an absent or
	 * single-cell collage; a collage with a cell count of 4 keeps preview rotation 0.
	 */
	public void updateOrientation(int orientation) {
		if (this.galleryButton != null)
			this.galleryButton.setOrientation(orientation, true);
		if (this.collageButton != null)
			this.collageButton.setOrientation(orientation, true);
		if (this.eventButton != null)
			this.eventButton.setOrientation(orientation, true);
		if (this.flashButton != null)
			this.flashButton.setOrientation(orientation, true);
		if (this.switchCameraButton != null)
			this.switchCameraButton.setOrientation(orientation, true);
		if (this.moreButton != null)
			this.moreButton.setOrientation(orientation, true);
		if (this.backButton != null)
			this.backButton.setOrientation(orientation, true);
		if (this.delayButton != null)
			this.delayButton.setOrientation(orientation, true);
		if (this.shuffleButton != null)
			this.shuffleButton.setOrientation(orientation, true);
		if (this.filterButton != null)
			this.filterButton.setOrientation(orientation, true);
		if (this.sideButtonOne != null)
			this.sideButtonOne.setOrientation(orientation, true);
		if (this.sideButtonTwo != null)
			this.sideButtonTwo.setOrientation(orientation, true);
		if (this.beautifyButton != null)
			this.beautifyButton.setOrientation(orientation, true);

		for (int i = 0; i < moreMenuIcons.length; i++) {
			moreMenuButtons[i].setOrientation(orientation, true);
		}
		for (int i = 0; i < this.beautyLevelIds.length; i++)
			this.beautyLevelButtons[i].setOrientation(orientation, true);
		if (this.cameraActivity.countdownText != null) {
			this.cameraActivity.countdownText.setOrientation(orientation);
		}
		if (this.addHintView != null) {
			this.addHintView.setRotation(orientation);
		}
		if (this.filterView != null)
			if ((this.cameraActivity.collageConfig == null) || (this.cameraActivity.collageConfig.getCellCount() <= 1)) {
			this.filterView.setPreviewRotation(orientation);
			} else {
				this.filterView.setPreviewRotation(0);
			}
	}

	/**
	 * Copies the stored timer delay into the countdown controller when the activity already has
	 * one.
	 */
	private void applyTimerSettings() {
		if (this.cameraActivity.countdownController != null) {
			this.cameraActivity.countdownController.setDelay(this.cameraSettings.getTimerDelay());
		}
	}

	/**
	 * A missing uri or bitmap shows the c1 icon. Otherwise the loader receives both, with false as
	 * its third argument.
	 */
	public void setPreviewImage(Uri uri, Bitmap bitmap) {
		if (this.thumbnailLoader != null) {
			if ((uri == null) || (bitmap == null)) {
				this.galleryButton.setImageResource(R.drawable.c1);
			} else {
				this.thumbnailLoader.load(uri, bitmap, false);
			}
		}
	}

	/**
	 * With an empty list it returns early, leaving bottomPanel and the activity's collageConfig
	 * unchanged. Otherwise it picks an index, stores that config on the activity and installs a
	 * new CollageAdapter, so each call from onReloadCollages rebuilds the strip from scratch.
	 */
	protected void initCollageList() {
		this.filterRecyclerView = (RecyclerView) this.rootView.findViewById(R.id.a21);
		this.previewImage = (ImageView) this.rootView.findViewById(R.id.a1m);
		boolean has = this.settings.hasBadgeBeenSeen("collage_new");
		if (has) {
		}
		List<CollageConfig> list = CollageManager.getInstance(this.settings.context)
				.getCollages();
		int size = list.size();
		if (size == 0)
			return;
		// This is the same clamp as in restoreSavedCollage. An already configured collage with a matching
		// path then wins over the saved position.
		int index = this.collagePrefs.getSavedCollageIndex();
		if (index < 0) {
			index = 0;
		} else if (index >= size) {
			index = size - 1;
		}
		if (this.cameraActivity.collageConfig != null) {
			for (int i = 0; i < size; i++) {
				if (list.get(i).getPath()
						.equals(this.cameraActivity.collageConfig.getPath())) {
					index = i;
					break;
				}
			}
		}
		this.cameraActivity.collageConfig = list.get(index);
		// A final copy of the start index for the unlock dialog in the locked-click callback.
		final int position = index;
		CollageAdapter adapter = new CollageAdapter(this.cameraActivity,
				list,
				index,
				new CollageListItemView.OnCollageClickListener() {
					@Override
					public void onCollageClick(CollageConfig item) {
						// A normal pick restarts at the first cell and clears retake before the
						// collage is applied.
						CameraControls.this.cameraActivity.collageIndex = 0;
						CameraControls.this.cameraActivity.isRetake = false;
						CameraControls.this.selectCollage(item);
					}

					@Override
					public void onLockedCollageClick(CollageConfig item) {
						// The locked item is remembered for onResume. Only lock type 1 shows the
						// share-to-unlock dialog and logs an event; other types do nothing more.
						CameraControls.this.selectedCollage = item;
						switch (item.getLockType()) {
						default:
							break;
						case 1:
							CameraControls.this.showUnlockDialog(CameraControls.this.cameraActivity,
									R.string.share_to_unlock_collage_hint,
									position);
							HashMap<String, String> values = new HashMap<String, String>();
							values.put("event_name", "click locked collage");
							AnalyticsLogger.logEvent(CameraControls.this.settings.context,
									"share_to_unlock_collage",
									values);
							break;
						}
					}

				});
		this.bottomPanel = adapter;
		LinearLayoutManager manager = new LinearLayoutManager(this.cameraActivity);
		// The list is reversed in right-to-left layouts.
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		manager.setReverseLayout(CommonUtil.isRtl());
		this.filterRecyclerView.setLayoutManager(manager);
		this.filterRecyclerView.setAdapter(adapter);
		// Positions 0 to 2 leave the list at its start; from 3 on, the list scrolls to the
		// selection.
		if (index >= 3) {
			this.filterRecyclerView.scrollToPosition(index);
		}
	}

	/**
	 * Stores the item on the activity, then uses collageIndex to fetch that cell's preview bitmap,
	 * emoji, cover, zoom variant and aspect ratio. The item is dereferenced through collageConfig
	 * on the first lines, so it must not be null. A change in squareness switches the preview mode
	 * and the styling, then analytics are logged and the list index is saved.
	 */
	protected void selectCollage(CollageConfig item) {
		this.cameraActivity.collageConfig = item;
		this.previewImage.setImageBitmap(this.cameraActivity.collageConfig.getPreviewBitmap(this.cameraActivity.collageIndex));
		this.cameraActivity.collageConfig.prepare();
		this.cameraActivity.previewSizeView.setEmoji(this.cameraActivity.collageConfig
				.getEmoji(this.cameraActivity.collageIndex));
		this.cameraActivity.previewSizeView.setCover(this.cameraActivity.collageConfig
				.getCover(this.cameraActivity.collageIndex));
		setZoomLevel(this.cameraActivity.collageConfig.getVariant(this.cameraActivity.collageIndex));
		setAspectRatio(this.cameraActivity.collageConfig.getAspectRatio(this.cameraActivity.collageIndex));

		if (item != null) {
			boolean squareRatio = CommonUtil.isSquareRatio((float) item.getAspectRatio());
			// Only a change in squareness runs this switch, so picking another collage of the same
			// shape skips it. The hint overlay stays visible until onSurfaceReady schedules its
			// removal.
			if (this.isSquareRatio != squareRatio) {
				this.isSquareRatio = squareRatio;
				this.cameraActivity.hintOverlay.setVisibility(View.VISIBLE);
				this.cameraActivity.previewDisplayManager.setSurfaceListener(new FilterSurface.SurfaceListener() {
					@Override
					public void onSurfaceReady() {
						// Removing any pending MESSAGE_CLEAR_HINT first leaves a single delayed message, sent
						// 500 ms after the latest surface-ready callback. onPause and flushTracker
						// also remove it.
						CameraControls.this.cameraActivity.handler.removeMessages(CameraActivity.MESSAGE_CLEAR_HINT);
						CameraControls.this.cameraActivity.handler.sendEmptyMessageDelayed(
								CameraActivity.MESSAGE_CLEAR_HINT, 500L);
					}
				});
				this.cameraActivity.previewDisplayManager.setSquareMode(squareRatio);

				this.collageButton.setImageResource(squareRatio ? R.drawable.b_
						: R.drawable.ba);
				this.filterButton.setImageResource(squareRatio ? R.drawable.az
						: R.drawable.b0);
				this.beautyIconSet = (squareRatio ? this.beautyLevelHdSelectorIcons
						: this.beautyLevelSelectorIcons);
				// beautyLevel indexes the newly chosen icon set, so the beauty button keeps its
				// level across the switch.
				this.beautifyButton.setImageResource(this.beautyIconSet[this.beautyLevel]);
				// Square mode makes the panels transparent; otherwise they are white with alpha
				// 0xB3, about 70% opacity.
				this.beautyLevelLayout.setBackgroundColor(squareRatio ? Color.TRANSPARENT
						: Color.parseColor("#B3ffffff"));
				this.filterPanel.setBackgroundColor(squareRatio ? Color.TRANSPARENT : Color.parseColor("#B3ffffff"));
				if (squareRatio)
					this.filterRecyclerView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("collage_path", this.cameraActivity.collageConfig.getPath());
		values.put("water_mark", this.settings.getWatermarkType() + "");
		values.put("cell_count", this.cameraActivity.collageConfig.getCellCount() + "");
		AnalyticsLogger.logEvent(this.settings.context, "camera_select_collage", values);

		String ratio = null;
		String path = this.cameraActivity.collageConfig.getPath();
		if (path != null) {
			// Only these three paths log a preview_ratio_use event; any other path logs nothing
			// extra.
			if (path.equals("collage/1_1_1_1"))
				ratio = "1x1";
			else if (path.equals("collage/4_3_1_1"))
				ratio = "4x3";
			else if (path.equals("collage/16_9_1_1")) {
				ratio = "16x9";
			}
			if (ratio != null) {
				AnalyticsLogger.logEvent(this.cameraActivity.getApplicationContext(),
						"preview_ratio_use",
						"rateo_name",
						ratio);
			}
		}
		// If looking up or saving the index throws, the exception is ignored and the previously
		// saved index stays.
		try {
			int index = CollageManager.getInstance(this.cameraActivity.getApplication())
					.indexOf(item);
			this.collagePrefs.saveCollageIndex(index);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the level and passes it to the preview. In night mode it also picks the theme: a
	 * level of 0.87 or more calls applyTheme(false) and anything lower calls applyTheme(true), so
	 * 0.9 gives the light theme and 0.5 the dark one.
	 */
	public void setZoomLevel(double level) {
		this.zoomLevel = level;

		this.cameraActivity.previewSizeView.setZoomLevel((float) level);

		if (this.nightMode) {
			if (level >= 0.87d)
				applyTheme(false);
			else
				applyTheme(true);
		}
	}

	@Override
	protected void hideBottomPanels() {
		super.hideBottomPanels();
		this.filterRecyclerView.setVisibility(View.GONE);
		this.collageButton.setSelected(false);
		hideMoreMenu();
	}

	@Override
	public int selectFilter(int index, int direction) {
		return super.selectFilter(index, direction);
	}

	@Override
	public void flushTracker() {
		super.flushTracker();
		this.cameraActivity.handler.removeMessages(CameraActivity.MESSAGE_CLEAR_HINT);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.cameraActivity.handler.removeMessages(CameraActivity.MESSAGE_CLEAR_HINT);
	}

	@Override
	public void initFilterList() {
		super.initFilterList();
	}

	/**
	 * Tapping the menu background hides the menu at once, and the hide animation ends by setting
	 * it GONE. Each of the three buttons restarts the auto-hide timer and acts by position: 0
	 * toggles touch capture, 1 steps the timer delay and 2 opens settings. The blur and vignette
	 * side buttons inside the menu go to controlClickListener and are restored from
	 * EffectSettings.
	 */
	private void initMoreMenu() {
		this.moreListView = (TopMoreListView) this.bottomContainer.findViewById(R.id.a32);
		this.moreListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Runs hideRunnable directly, so the hide animation starts without waiting for the
				// timer.
				CameraControls.this.hideRunnable.run();
			}
		});
		this.showMoreAnimation = AnimationUtils.loadAnimation(this.settings.context,
				R.anim.m);
		this.hideMoreAnimation = AnimationUtils.loadAnimation(this.settings.context,
				R.anim.l);
		this.hideMoreAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				CameraControls.this.isAnimatingMoreMenu = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility changes only when the animation ends, so the menu still counts as
				// visible, and isPanelShowing stays true, while it slides out.
				CameraControls.this.moreListView.setVisibility(View.GONE);
				CameraControls.this.isAnimatingMoreMenu = false;
			}
		});
		this.hideRunnable = new Runnable() {
			@Override
			public void run() {
				if (CameraControls.this.moreListView.getVisibility() == View.VISIBLE) {
					CameraControls.this.moreListView
							.startAnimation(CameraControls.this.hideMoreAnimation);
				}
			}
		};
		// Runs before the loop so the icons put on the buttons reflect the stored touch and delay
		// settings.
		updateTouchScreenIcons();
		for (int index = 0; index < moreMenuIcons.length; index++) {
			this.moreMenuButtons[index] = ((RotateImageView) this.moreListView
					.findViewById(this.moreMenuButtonIds[index]));

			this.moreMenuButtons[index].setImageResource(moreMenuIcons[index]);

			final int position = index;
			this.moreMenuButtons[index].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same guards as the blur button: no action and no event while the camera must
					// reopen, controls are disabled or the camera is opening.
					if (CameraControls.this.cameraActivity.needReopenCamera) {
						return;
					}
					if (CameraControls.this.controlsDisabled) {
						return;
					}
					if (CameraControls.this.cameraActivity.isOpeningCamera()) {
						return;
					}
					Handler handler = CameraControls.this.rootView.getHandler();
					if (handler != null) {
						handler.removeCallbacks(CameraControls.this.hideRunnable);
						handler.postDelayed(CameraControls.this.hideRunnable, 3000L);
					}
					String event = null;
					switch (position) {
					case 0:
						// touchValue is the icon index for the state after the toggle: currently
						// on gives 0, currently off gives 1.
						int touchValue = CameraControls.this.cameraSettings.isTouchScreen()
								? 0 : 1;
						CameraControls.this.moreMenuButtons[position].setImageResource(CameraControls.this.touchScreenIcons[touchValue]);
						CameraControls.this.cameraSettings.setTouchScreen(!CameraControls.this.cameraSettings.isTouchScreen());

						if (CameraControls.this.flashModes[touchValue].equals("on"))
							CameraControls.this.showHint(CameraControls.this.cameraActivity.getResources().getString(R.string.touch_screen_hint_open),
									20);
						else {
							CameraControls.this.showHint(CameraControls.this.cameraActivity.getResources().getString(R.string.touch_screen_hint_close),
									20);
						}
						event = "camera_click_touchscreen";
						break;
					case 1:
						// The next index comes from wrapIncrement with a bound of
						// delayIcons.length - 1, which is 3. That one index then selects the menu
						// icon, the bar icon and the seconds that are stored and passed to the
						// countdown.
						int delayIndex = CameraControls.this.wrapIncrement(CameraControls.this.getDelayIndex(),
								CameraControls.this.delayIcons.length - 1);
						CameraControls.this.moreMenuButtons[position].setImageResource(CameraControls.this.delayIcons[delayIndex]);
						CameraControls.this.delayButton.setImageResource(CameraControls.this.delayBarIcons[delayIndex]);
						CameraControls.this.cameraSettings.setTimerDelay(CameraControls.this.delayValues[delayIndex]);
						if (CameraControls.this.cameraActivity.countdownController != null) {
							CameraControls.this.cameraActivity.countdownController.setDelay(CameraControls.this.delayValues[delayIndex]);
						}
						// A non-zero delay shows its seconds as a hint; a delay of 0 shows none.
						if (CameraControls.this.delayValues[delayIndex] > 0) {
							CameraControls.this.showHint("" + CameraControls.this.delayValues[delayIndex],
									50);
						}
						event = "camera_click_delaytime";
						break;
					case 2:
						Intent intent = new Intent(CameraControls.this.cameraActivity,
								SettingActivity.class);
						// Settings open with request code 5.
						CameraControls.this.cameraActivity.startActivityForResult(intent, 5);
						event = "camera_click_setting";
						break;
					}
					if (event != null)
						AnalyticsLogger.logEvent(CameraControls.this.settings.context, event);
				}

			});
		}
		this.sideButtonOne = (RotateImageView) this.moreListView.findViewById(R.id.a15);
		this.sideButtonOne.setOnClickListener(this.controlClickListener);
		// Blur and vignette are applied at full strength when stored on. When they are off, the
		// buttons keep their layout icons and the view is left untouched.
		if (EffectSettings.getInstance(this.cameraActivity).isBlurOn()) {
			this.sideButtonOne.setImageResource(R.drawable.mu);
			this.cameraActivity.filterView.setBlur(1.0F);
		}
		this.sideButtonTwo = (RotateImageView) this.moreListView.findViewById(R.id.a16);
		this.sideButtonTwo.setOnClickListener(this.controlClickListener);
		if (EffectSettings.getInstance(this.cameraActivity).isVignetteOn()) {
			this.sideButtonTwo.setImageResource(R.drawable.a2h);
			this.cameraActivity.filterView.setVignette(1.0F);
		}
	}

	/**
	 * Writes the stored state into moreMenuIcons before initMoreMenu uses them. Slot 0 changes
	 * only when touch capture is on, while slot 1 always follows the delay; the base's delay bar
	 * icon is set from the same index.
	 */
	private void updateTouchScreenIcons() {
		if (this.cameraSettings.isTouchScreen()) {
			moreMenuIcons[0] = R.drawable.a2_;
		}
		moreMenuIcons[1] = delayIcons[getDelayIndex()];
		this.delayButton.setImageResource(delayBarIcons[getDelayIndex()]);
	}

	/**
	 * A menu that is already visible is left alone. Otherwise showPanel(0) runs first, then the
	 * menu animates in and the auto-hide is scheduled for 3000 ms later.
	 */
	private void showMoreMenu() {
		if (this.moreListView.getVisibility() != View.VISIBLE) {
			showPanel(0);
			this.moreListView.setVisibility(View.VISIBLE);
			this.moreListView.startAnimation(this.showMoreAnimation);

			Handler handler = this.rootView.getHandler();
			if (handler != null) {
				handler.removeCallbacks(this.hideRunnable);
				handler.postDelayed(this.hideRunnable, 3000L);
			}
		}
	}

	/**
	 * Hides through hideRunnable posted to the view's handler rather than run inline. It is
	 * skipped when the menu is already hidden, the hide is mid-animation or the view has no
	 * handler.
	 */
	private void hideMoreMenu() {
		if ((this.moreListView.getVisibility() == View.VISIBLE) && (!this.isAnimatingMoreMenu)) {
			Handler handler = this.rootView.getHandler();
			if (handler != null) {
				handler.removeCallbacks(this.hideRunnable);
				handler.post(this.hideRunnable);
			}
		}
	}

	// maps the stored delay in seconds to its position in delayValues
	private int getDelayIndex() {
		int index = this.cameraSettings.getTimerDelay();
		switch (index) {
		case 3:
			index = 1;
			break;
		case 5:
			index = 2;
			break;
		case 10:
			index = 3;
			break;
		// A stored 0 reaches here and stays 0; any other unlisted value is returned unchanged.
		default:
			break;
		}
		return index;
	}

	@Override
	public void enableControls() {
		super.enableControls();
		this.backButton.setEnabled(true);
		this.moreButton.setEnabled(true);
		this.galleryButton.setEnabled(true);
		this.flashButton.setEnabled(this.settings.hasFrontCamera || (this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT));
		if ((!this.settings.hasFrontCamera) && (this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK))
			this.flashButton.setImageResource(R.drawable.re);
		else {
			this.flashButton.setImageResource(this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? this.flashIconsAlt[this.cameraActivity.flashModeIndex]
					: this.flashIcons[this.cameraActivity.flashModeIndex]);
		}
		if (Camera.getNumberOfCameras() < 2) {
			this.switchCameraButton.setEnabled(false);
			this.switchCameraButton.setImageResource(R.drawable.nz);
		} else {
			this.switchCameraButton.setEnabled(true);
			this.switchCameraButton.setImageResource(switchIcons[0]);
		}
	}

	@Override
	public void disableControls() {
		super.disableControls();
		this.flashButton.setEnabled(false);
		this.switchCameraButton.setEnabled(false);
		this.galleryButton.setEnabled(false);
		this.moreButton.setEnabled(false);
		this.backButton.setEnabled(false);
	}

	@Override
	public void closePanel() {
		hideMoreMenu();
		showPanel(0);
	}

	@Override
	public boolean isPanelShowing() {
		return (this.moreListView.getVisibility() == View.VISIBLE)
				|| (this.filterRecyclerView.getVisibility() == View.VISIBLE) || super.isPanelShowing();
	}

	/**
	 * Besides closing the panels, makes the shuffle button visible again.
	 */
	public void hideAllPanels() {
		hideBottomPanels();
		this.shuffleButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The gallery opens with request code 11 and extras telling it to enter edit from the gallery.
	 */
	protected void openGallery() {
		Intent intent = new Intent(this.cameraActivity, GalleryActivity.class);
		intent.putExtra("enter_edit", "gallery");
		intent.putExtra("shareActivityCallFromGallery", 1);
		this.cameraActivity.startActivityForResult(intent, 11);
	}

	/**
	 * Chooses the icon the same way enableControls does: the back camera with
	 * settings.hasFrontCamera false gets re, otherwise the back camera gets the alt set and the
	 * front camera the plain set. The enabled state is not changed here.
	 */
	public void updateFlashIcon() {
		this.flashButton.setImageResource(this.cameraActivity.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? this.settings.hasFrontCamera ? this.flashIconsAlt[this.cameraActivity.flashModeIndex]
				: R.drawable.re
				: this.flashIcons[this.cameraActivity.flashModeIndex]);
	}

	@Override
	public void selectDefaultFilter() {
		super.selectDefaultFilter();
		CameraManager cameraSettings = CameraManager
				.getInstance(this.cameraActivity.getApplication());
		this.bottomPanel.selectPosition(cameraSettings.getLastFilterIndex());
		if (this.filterRecyclerView != null){
			int index = collagePrefs.getSavedCollageIndex();
			this.filterRecyclerView.scrollToPosition(index + 1);
		}
	}

	//Collage Loading hook
	@Override
	public void onReloadCollages() {
		initCollageList();
	}

	/**
	 * Only a non-zero bottom rect shorter than 111 dp becomes the preview's bottom margin. The
	 * progress layout always gets the new height and is placed so its bottom meets the rect: a
	 * preview of 1600, a rect of 200 and a progress height of 100 give a topMargin of 1300.
	 */
	public void adjustPreviewLayout(int bottomRectHeight, int newProgressLayoutHeight,
			int newPreviewHeight) {
		if ((DensityUtil.dpToPx(this.cameraActivity, 111.0F)) > bottomRectHeight
				&& bottomRectHeight != 0) {
			RelativeLayout preview = (RelativeLayout) this.rootView.findViewById(R.id.a1p);
			RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) preview.getLayoutParams();
			previewParams.bottomMargin = bottomRectHeight;
			preview.setLayoutParams(previewParams);
		}

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.progressLayout.getLayoutParams();
		lp.height = newProgressLayoutHeight;
		lp.topMargin = newPreviewHeight - (bottomRectHeight + newProgressLayoutHeight);

		this.progressLayout.setLayoutParams(lp);
	}

	/**
	 * Read by setZoomLevel and set by setNightMode.
	 */
	public boolean nightMode = false;

	/**
	 * Also sets isFullScreen and applies the theme. When night mode turns on it reruns
	 * setZoomLevel for the current cell, so the 0.87 threshold can choose the light theme; that
	 * path needs a non-null collageConfig.
	 */
	public void setNightMode(boolean isNightMode) {
		this.nightMode = isNightMode;
		this.isFullScreen = isNightMode;
		applyTheme(this.nightMode);
		if(this.nightMode) {
			setZoomLevel(this.cameraActivity.collageConfig.getVariant(this.cameraActivity.collageIndex));
		}
	}

	/**
	 * Overwrites the shared icon tables in place, so later lookups by index use the chosen theme,
	 * and sets the top bar background, where 0 clears it. It then refreshes the more, flash,
	 * switch and back icons. Index 1 of the flash and blur tables is the same in both themes.
	 */
	protected void applyTheme(boolean dark) {
		if (dark) {
			this.flashIcons[0] = R.drawable.d3;
			this.flashIcons[1] = R.drawable.qw;
			this.flashIconsAlt[0] = R.drawable.d9;
			this.flashIconsAlt[1] = R.drawable.ri;
			this.blurIcons[0] = R.drawable.b2;
			this.blurIcons[1] = R.drawable.nx;
			this.filterIcons[0] = R.drawable.cs;
			this.switchIcons[0] = R.drawable.b4;
			this.backIcons[0] = R.drawable.em;
			this.topContainer.setBackgroundResource(R.drawable.o3);
		} else {
			this.flashIcons[0] = R.drawable.d2;
			this.flashIcons[1] = R.drawable.qw;
			this.flashIconsAlt[0] = R.drawable.d8;
			this.flashIconsAlt[1] = R.drawable.ri;
			this.blurIcons[0] = R.drawable.b1;
			this.blurIcons[1] = R.drawable.nx;
			this.filterIcons[0] = R.drawable.cr;
			this.switchIcons[0] = R.drawable.b3;
			this.backIcons[0] = R.drawable.el;
			this.topContainer.setBackgroundResource(0);
		}
		this.moreButton.setImageResource(this.blurIcons[0]);
		updateFlashIcon();
		// With fewer than two cameras the switch button is disabled and gets the nz icon.
		// Otherwise only its icon changes, and enabling is left to enableControls.
		if (Camera.getNumberOfCameras() < 2) {
			this.switchCameraButton.setEnabled(false);
			this.switchCameraButton.setImageResource(R.drawable.nz);
		} else {
			this.switchCameraButton.setImageResource(this.switchIcons[0]);
		}
		this.backButton.setImageResource(this.backIcons[0]);
	}

	public void selectEmojiCollage() {
		bottomPanel.selectPath("1_1_2_2 _emoji");
	}

	/**
	 * Has an effect only in fast-selfie mode: timer true gives icon fl and false gives ym; the
	 * capture click passes false.
	 */
	public void setTimerIcon(boolean timer){
		if(this.cameraActivity.isFastSelfieMode()){
			this.fastSelfieButton.setImageResource(timer? R.drawable.fl :R.drawable.ym);
		}
	}

	/** The preview runs: the shutter takes presses again. */
	public void onPreviewStarted() {
		setCaptureButtonEnabled(true);
	}

	/** Enables the shutter again; timer picks the fast-selfie timer icon. */
	public void resetCaptureButton(boolean timer) {
		setCaptureButtonEnabled(true);
		setTimerIcon(timer);
	}

	/** The current collage cell's width over height, framed on the preview. */
	public void setAspectRatio(double ratio) {
		this.cameraActivity.previewSizeView.setAspectRatio((float) ratio);
	}

	/** The number of filters changed (a filter came from the store): the list is rebuilt. */
	public void updateFilterCount(int count) {
		this.cameraSettings.setFilterCount(count);
		FilterManager.refresh();
		this.filterAdapter.notifyDataSetChanged();
	}

	/**
	 * Unregisters from CollageManager, pairing the addListener in initControls, and removes every
	 * pending callback and message on the base's handler.
	 */
	public void release() {
		CollageManager.getInstance(this.settings.context).removeListener(this);
		this.handler.removeCallbacksAndMessages(null);
	}
}
