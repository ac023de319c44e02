/*
 * Runs the photo edit screen shown after a capture. One shared click listener drives the top and
 * bottom bar buttons: it saves, shares, finishes or toggles the beauty and filter panels. The busy
 * flag is set when a save starts, blocks further clicks, and is cleared by onSaveFinished. The
 * constructor picks the start filter and beauty level before initEditorViews builds the bars,
 * selects that filter without a hint and wires the watermark. The watermark is placed only after
 * the filter view reports the image bounds, and adjustLayout recolours and resizes the bars
 * depending on whether the image fills the screen height.
 */
package com.taldetix.autostamper.editor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melnetor.analytics.AnalyticsLogger;
import com.melnetor.filter.Filter;
import com.melnetor.filter.FilterView;
import com.melnetor.share.ShareActivity;
import com.melnetor.util.CommonUtil;
import com.melnetor.util.DensityUtil;
import com.melnetor.util.NetworkUtil;
import com.melnetor.util.ShopNewTagManager;
import com.taldetix.autostamper.R;
import com.taldetix.autostamper.camera.CameraManager;
import com.taldetix.autostamper.camera.RotateImageView;
import com.taldetix.autostamper.viewmode.BaseViewMode;
import com.ufotosoft.watermark.WatermarkCallbacks;
import com.ufotosoft.watermark.WatermarkItem;
import com.ufotosoft.watermark.WatermarkLayoutHelper;
import com.ufotosoft.watermark.WatermarkListView;
import com.ufotosoft.watermark.WatermarkManager;

import java.util.HashMap;

/**
 * Fields such as activity, appConfig, filterAdapter, actionButton, rootView, watermarkView and the
 * panels come from BaseViewMode, since they are used here without being declared.
 */
public class PreEditorMode extends BaseViewMode {

    /**
     * Assigned only outside done mode, so it stays null in done mode; adjustLayout checks for null
     * before using it.
     */
    private RelativeLayout bottomBar;

    private ImageView backButton;
    private ImageView shareButton;
    private ImageView saveButton;

    /**
     * When true, the share and save buttons are hidden, the action button shows the done icon, and
     * the share and camera clicks save and show a tip instead of opening the share screen.
     */
    private boolean doneMode = false;

    /**
     * Panel ids passed to showPanel; the watermark code also passes 4 and 5 as literals.
     */
    private static final int PANEL_NONE = 0;
    private static final int PANEL_BEAUTY = 1;
    private static final int PANEL_FILTER = 2;

    /**
     * True while a save is running; every click on clickListener returns at once until
     * onSaveFinished clears it.
     */
    private boolean busy = false;
    /**
     * Both stay null until the first onImageLayoutDone call fills them, and positionWatermark
     * reads both.
     */
    private Rect imageRect, watermarkListRect;
    private float aspectRatio = 0.75F;

    /**
     * Monitor held while clickListener reads busy at the start of each click.
     */
    private Object lock = new Object();
    private CameraManager cameraManager;
    /**
     * When true, the layout callback neither sets the watermark icon nor plays an entry animation.
     */
    private boolean hideWatermark;
    /**
     * Last position reported by the watermark list's selection listener.
     */
    private int selectedWatermark;

    /**
     * Attached to the share, save, back, action, beauty, filter and camera buttons, and dispatches
     * on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            synchronized (lock) {
                if (busy) return;
            }

            // Cases that set this are logged once after the switch; the beauty and filter cases
            // log their own events directly.
            String logEvent = null;
            Log.d("PreEditor", "onClick");
            switch (v.getId()) {
                case R.id.back_image:
                    logEvent = "preview_click_back";
                    backButton.setImageResource(R.drawable.close_pressed);
                    try {
                        // onBackPressed can throw IllegalStateException; it is printed so that a
                        // back click does not crash the screen.
                        activity.onBackPressed();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.share_image:
                    // In done mode the share id saves and reports the result through
                    // onSaveFinished instead of sharing.
                    if (doneMode) {
                        busy = true;
                        logEvent = null;
                        ((PreEditorActivity) activity).saveImage(new PreEditorActivity.SaveCallback() {
                            @Override
                            public void onSaved(String pathName, Uri imgUri) {
                                // A save counts as failed only when both path and Uri are null;
                                // either one being non-null is treated as success.
                                if (pathName == null && imgUri == null) {
                                    onSaveFinished(false);
                                } else {
                                    onSaveFinished(true);
                                }
                            }
                        });
                        // Returning here skips the AnalyticsLogger call at the end, so a done-mode
                        // save logs nothing.
                        return;
                    }
                    // Outside done mode this shows the pressed share icon, which saveAndShare sets
                    // back to normal when its save returns.
                    actionButton.setImageResource(R.drawable.share_pressed);
                    logEvent = "preview_click_share";
                    saveAndShare();
                    break;
                case R.id.takePic:
                    logEvent = "preview_click_save";
                    shareButton.setImageResource(R.drawable.done_pressed_top);
                    // The callback finishes the activity whatever the save returned, because it
                    // ignores both arguments.
                    busy = true;

                    ((PreEditorActivity) activity).saveImage(new PreEditorActivity.SaveCallback() {
                        @Override
                        public void onSaved(String pathName, Uri imgUri) {
                            ((PreEditorActivity) activity).finishWithResult();
                        }
                    });
                    break;
                case R.id.ctpercent:
                    // Toggles the beauty panel; the hint is the level-hint text followed by the
                    // level, so level 2 gives that text with "2" appended.
                    if (beautyLevelLayout.getVisibility() == View.VISIBLE) {
                        showPanel(PANEL_NONE);
                    } else {
                        String promptText = activity.getResources().getString(R.string.makeup_level_hint);
                        showHint(promptText + beautyLevel, 20);
                        showPanel(PANEL_BEAUTY);
                        beautifyButton.setImageResource(beautyIconSet[beautyLevel]);
                        beautifyButton.setSelected(true);
                    }
                    AnalyticsLogger.logEvent(appConfig.appContext, "preedit_click_beautify");
                    break;
                case R.id.ctfilter:
                    // Toggles the filter panel and keeps the filter button's selected state in
                    // step with it.
                    if (filterPanel.getVisibility() == View.VISIBLE) {
                        showPanel(PANEL_NONE);
                        filterButton.setSelected(false);
                    } else {
                        showPanel(PANEL_FILTER);
                        filterButton.setSelected(true);

                        View tag = rootView.findViewById(R.id.tag_new_btn_filter);
                        // The first time the panel opens while the new tag shows, the tag is
                        // hidden, the "filter_new" flag is cleared and the list scrolls to the
                        // aurora filter.
                        if (tag.getVisibility() == View.VISIBLE) {
                            tag.setVisibility(View.GONE);
                            appConfig.clearNewTag("filter_new");

                            scrollToAuroraFilter();
                        }
                    }
                    AnalyticsLogger.logEvent(appConfig.appContext, "preedit_click_filter");
                    break;
                case R.id.iv_save_img:
                    logEvent = "preview_click_save";
                    // saveImage is called only when NetworkUtil reports available, and onResume
                    // sets that flag to false.
                    if(NetworkUtil.isAvailable()){
                        ((PreEditorActivity) activity).saveImage(new PreEditorActivity.SaveCallback() {
                            @Override
                            public void onSaved(String pathName, Uri imgUri) {
                                if (pathName == null && imgUri == null) {
                                    onSaveFinished(false);
                                } else {
                                    onSaveFinished(true);
                                }
                            }
                        });
                    }

                    // The watermark event is logged with the watermark index as text whether or
                    // not the save above ran, and the click event is logged after the switch.
                    boolean watermarkEnabled = appConfig.isWatermarkEnabled();
                    Log.i("devlog","pre="+watermarkEnabled);
                    if (watermarkEnabled) {
                    int watermarkIndex = appConfig.getWatermarkIndex();
                    HashMap<String, String> flurry = new HashMap<String, String>();
                    flurry.put("watermark_name", Integer.toString(watermarkIndex));
                    AnalyticsLogger.logEvent(activity, "preedit_watermark_save_click", flurry);
                    }

                    break;
                case R.id.iv_pre_editor_bottom_camery:
                    // This does nothing unless NetworkUtil reports a connection; in done mode it
                    // saves like the share id, otherwise it closes panels and saves then shares.
                    if(NetworkUtil.isConnected()){
                        if (doneMode) {
                            busy = true;
                            logEvent = null;
                            ((PreEditorActivity) activity).saveImage(new PreEditorActivity.SaveCallback() {
                                @Override
                                public void onSaved(String pathName, Uri imgUri) {
                                    if (pathName == null && imgUri == null) {
                                        onSaveFinished(false);
                                    } else {
                                        onSaveFinished(true);
                                    }
                                }
                            });
                            return;
                        }
                        closePanel();
                        actionButton.setImageResource(R.drawable.share_pressed);
                        saveAndShare();
                        AnalyticsLogger.logEvent(activity, "preedit_saveShare_click");

                    }


                    break;
            }

            // Only cases that leave logEvent set reach this; the done-mode branches return before
            // it.
            if (logEvent != null)
                AnalyticsLogger.logEvent(appConfig.appContext, logEvent);
        }
    };

    // suppresses the hint for the initial filter
    private boolean firstRun = true;
    /**
     * Set at the end of the first onImageLayoutDone, so the watermark entry animation plays on
     * that first layout only.
     */
    private boolean layoutReady = false;
    /**
     * Set by adjustLayout and read only when initEditorViews builds the bottom bar.
     */
    private boolean whiteBackground = false;

    /**
     * Looks up the filter by display name; if no name matches, the current filter index is left as
     * it was.
     */
    public PreEditorMode(PreEditorActivity context, FilterView previewFilterView,
                         String filterName, float initBeautyLevel, boolean doneMode,
                         boolean hideWatermark, float aspectRatio) {
        super(context, previewFilterView, 2);
        this.hideWatermark = hideWatermark;
        this.aspectRatio = aspectRatio;
        cameraManager = CameraManager.getInstance(context.getApplicationContext());
        for (int index = 0; index < filterAdapter.getFilterCount(); index ++) {
            if (filterAdapter.getFilter(index).getName().equals(filterName)) {
                appConfig.currentFilterIndex = index;
                cameraManager.setFilterIndex(index);
                break;
            }
        }
        // Converts the level into a step index by truncation, e.g. 0.5 gives 2 and 0.6 gives 2.4,
        // which becomes 2. The result indexes beautyIconSet and beautyLevelButtons, so it must be
        // within their length.
        beautyLevel = (int) (initBeautyLevel / 0.25F);
        this.doneMode = doneMode;
        // Runs last because the view setup reads doneMode and beautyLevel, which are set just
        // above.
        initEditorViews();
    }

    private void initEditorViews() {
        // Fills the base class's top bar container with the normal top layout before its buttons
        // are looked up.
        View.inflate(activity, R.layout.view_mode_normal_top, topBarContent);
        // View elevation exists only from API 21, so older devices keep a flat top bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topBar.setElevation(DensityUtil.dpToPx(activity, 4.0F));
        }

        shareButton = (ImageView) topBarContent.findViewById(R.id.share_image);
        shareButton.setOnClickListener(clickListener);

        saveButton = (ImageView) topBarContent.findViewById(R.id.iv_save_img);
        saveButton.setOnClickListener(clickListener);

        // In done mode only the back button stays visible in the top bar.
        if (doneMode) {
            shareButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);
        }

        backButton = (ImageView) topBarContent.findViewById(R.id.back_image);
        backButton.setOnClickListener(clickListener);

        // The listener is attached to the action button in both modes, but outside done mode the
        // button is gone.
        if (!doneMode) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setImageResource(R.drawable.pre_editor_done_selector);
        }
        actionButton.setOnClickListener(clickListener);

        // Outside done mode the base bottom bar's children are replaced by the pre-editor buttons;
        // in done mode beautifyButton and filterButton keep the base class views.
        if (!doneMode) {
            bottomBar = (RelativeLayout) rootView.findViewById(R.id.bottom_btn_rl);
            bottomBar.removeAllViews();
            View.inflate(activity, R.layout.view_mode_pre_editor_bottom_btn, bottomBar);
            beautifyButton = (RotateImageView) bottomBar.findViewById(R.id.ctpercent);
            beautifyButton.setOnClickListener(clickListener);
            filterButton = (RotateImageView) bottomBar.findViewById(R.id.ctfilter);
            bottomBar.findViewById(R.id.ctfilter).setOnClickListener(clickListener);
            bottomBar.findViewById(R.id.iv_pre_editor_bottom_camery).setOnClickListener(clickListener);
            if (whiteBackground) bottomBar.setBackgroundColor(Color.WHITE);
            // Shows the shop's new tag only when ShopNewTagManager has a new item; any exception
            // is printed and ignored.
            try {
                ImageView btnShop = (ImageView) bottomBar.findViewById(R.id.tag_new_btn_shop);
                if (ShopNewTagManager.getInstance(activity).hasNewItem())
                    btnShop.setVisibility(View.VISIBLE);
                else
                    btnShop.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // beautify button
        beautifyButton.setImageResource(beautyIconSet[beautyLevel]);
        // Starts unselected; the beauty click selects it when the panel opens.
        beautifyButton.setSelected(false);

        // beautify level buttons
        for (int i = 0; i < beautyLevelNormalIcons.length; i++) {
            // Every level button is reset to its normal icon, then the current level's button gets
            // its pressed icon.
            beautyLevelButtons[i].setImageResource(beautyLevelNormalIcons[i]);
        }
        beautyLevelButtons[beautyLevel].setImageResource(beautyLevelPressedIcons[beautyLevel]);

        // select the initial filter without a hint
        selectFilter(cameraManager.getFilterIndex(), 1);
        // Called after the filter is selected, so watermark wiring sees the chosen filter already
        // applied.
        initWatermark();
        // Runs before applyDoneMode, so done mode gets the last say on the views.
        setEditing(false);

        if (doneMode)
            applyDoneMode();
    }

    /**
     * Shows or hides the new tag on the shop button.
     */
    public void updateShopNewTag(){
        // Same check as in initEditorViews, so the tag can be refreshed after the bar is built;
        // exceptions are printed and ignored.
        try {
            ImageView btnShop = (ImageView) bottomBar.findViewById(R.id.tag_new_btn_shop);
            if (ShopNewTagManager.getInstance(activity).hasNewItem())
                btnShop.setVisibility(View.VISIBLE);
            else
                btnShop.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The save button skips saveImage until this flag is set to true again.
        NetworkUtil.setAvailable(false);
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void closePanel() {
        // Closing the panel means showing none of them.
        showPanel(PANEL_NONE);
    }

    private void hideWatermarkList() {
        // The list is set to GONE first, and the push-out animation still plays on it.
        watermarkList.setVisibility(View.GONE);
        watermarkList.startAnimation(pushOutAnim);
    }

    // the save is over: clicks are taken again and the tip tells the result
    private void onSaveFinished(boolean ok) {
        // Clearing busy lets clicks through again before the tip is shown.
        busy = false;
        showSaveTips(ok);
    }

    // save, then open the share screen; a failed save only shows its tip
    private void saveAndShare() {
        ((PreEditorActivity) activity).saveImage(new PreEditorActivity.SaveCallback() {
            @Override
            public void onSaved(String pathName, Uri imgUri) {
                if (pathName == null && imgUri == null) {
                    actionButton.setImageResource(R.drawable.share_normal);
                    onSaveFinished(false);
                    return;
                }
                Intent intent = new Intent(activity, ShareActivity.class);
                intent.setData(imgUri);
                intent.putExtra("shareImagePath", pathName);
                // When the activity's launchSource is 2, the extra is added with the same value 2.
                if (((PreEditorActivity) activity).launchSource == 2) {
                    intent.putExtra("shareActivityCallFromGallery", 2);
                }
                activity.startActivityForResult(intent, 0);
                actionButton.setImageResource(R.drawable.share_normal);
            }
        });
    }

    /**
     * All watermark wiring happens only when the activity returns a watermark item; with null, the
     * list gets neither listeners nor a current index.
     */
    protected void initWatermark() {
        // watermark list
        watermarkList = (WatermarkListView) rootView.findViewById(R.id.watermark_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The list follows the app's right-to-left setting; setLayoutDirection needs API 17.
            watermarkList.setLayoutDirection(CommonUtil.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        }
        final WatermarkItem item = ((PreEditorActivity) activity).getWatermark();
        if (item != null) {
            // This callback can run on each image layout: it sets alpha and icon, registers the
            // watermark click, rebuilds both rects and repositions the watermark.
            filterView.setOnImageLayoutDoneListener(new FilterView.OnImageLayoutDoneListener() {
                @Override
                public void onImageLayoutDone(RectF rectF) {

                    // Watermark index 0 makes the view fully transparent; any other index makes it
                    // opaque.
                    if (appConfig.getWatermarkIndex() == 0) {
                        watermarkView.setAlpha(0);
                    } else {
                        watermarkView.setAlpha(255);
                    }

                    if (!hideWatermark)
                        watermarkView.setImageResource(WatermarkManager.getWatermarks().get(appConfig.getWatermarkIndex()).iconResId);
                    // animEnter fades in over 500 ms, while animShow blinks from 0 to 1, back to 0
                    // and to 1 over 1500 ms.
                    ObjectAnimator animEnter = ObjectAnimator.ofFloat(watermarkView, "Alpha", 0, 1);
                    animEnter.setDuration(500);
                    ObjectAnimator animShow = ObjectAnimator.ofFloat(watermarkView, "Alpha", 0, 1, 0, 1);
                    animShow.setDuration(1500);
                    // Only before the first layout, and only when the watermark is shown: the very
                    // first show blinks, then opens panel 5 when it ends and stores count 1 in the
                    // "water" preferences. Later shows just fade in.
                    if (!layoutReady && !hideWatermark) {
                        if (appConfig.firstWatermarkShow) {
                            appConfig.firstWatermarkShow = false;
                            animShow.start();
                            animShow.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    showPanel(5);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                            activity.getSharedPreferences("water", Context.MODE_PRIVATE).edit().putInt("count", 1).apply();
                        } else {
                            animEnter.start();
                        }
                    }
                    // Tapping the watermark toggles the list: a visible list is hidden and panels
                    // close; otherwise panel 4 opens and the list view is logged.
                    watermarkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (watermarkList.getVisibility() == View.VISIBLE) {
                                hideWatermarkList();
                                showPanel(PANEL_NONE);
                            } else {
                                showPanel(PANEL_NONE + 4);
                                HashMap<String, String> flurry = new HashMap<String, String>();
                                flurry.put("activity", "PreEditor");
                                AnalyticsLogger.logEvent(appConfig.appContext, "watermark_show_list", flurry);
                            }
                        }
                    });
                    // The image bounds are truncated to ints, e.g. left 12.7 becomes 12. The list
                    // rect uses the image's horizontal bounds but the filter view's full top and
                    // bottom.
                    imageRect = new Rect((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                    watermarkListRect = new Rect((int)rectF.left, filterView.getTop(), (int)rectF.right, filterView.getBottom());
                    // keepWatermarkPosition is used once: when set, this layout skips
                    // repositioning and clears the flag so the next layout repositions.
                    if (!((PreEditorActivity) activity).keepWatermarkPosition) {
                        positionWatermark(item);
                    } else {
                        ((PreEditorActivity) activity).keepWatermarkPosition = false;
                    }
                    layoutReady = true;
                }
            });
            // The list starts at the saved watermark index, matching the icon that the layout
            // callback loads.
            watermarkList.setCurrentIndex(appConfig.getWatermarkIndex());
            // The list's down button hides the list and closes every panel, like a second tap on
            // the watermark.
            watermarkList.setDownClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    watermarkList.setVisibility(View.GONE);
                    watermarkList.startAnimation(pushOutAnim);
                    showPanel(PANEL_NONE);
                }
            });
            watermarkList.setOnWatermarkSelectedListener(new WatermarkCallbacks.OnWatermarkSelectedListener() {
                @Override
                public void onWatermarkSelected(WatermarkItem item, int position) {
                    // The position is recorded before the view changes; position 0 hides the
                    // watermark by alpha, just as the layout callback does.
                    selectedWatermark = position;

                    if (position == 0) {
                        watermarkView.setAlpha(0);
                    } else {
                        watermarkView.setAlpha(255);
                    }
                    watermarkView.setImageResource(item.iconResId);
                    positionWatermark(item);
                    try {

                        // The stored index comes from indexOf on the manager's list, which gives
                        // -1 for an item that is not in it; exceptions from either call are
                        // swallowed.
                        appConfig.setWatermarkIndex(WatermarkManager.getWatermarks().indexOf(item));
                        filterView.setWatermark(WatermarkManager.getWatermarks().indexOf(item));
                    } catch (Exception e) {

                    }

                }
            });
        }
    }

    private void positionWatermark(WatermarkItem item) {
        // Needs imageRect and watermarkListRect, which are set only in onImageLayoutDone; the
        // computed rect is copied into the view's margins and size.
        Rect rect = WatermarkLayoutHelper.computeWatermarkRect(activity.getResources(), item, imageRect, watermarkListRect);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) watermarkView.getLayoutParams();
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        watermarkView.setLayoutParams(params);
    }

    /**
     * Steps from the requested index in the given direction until it reaches a filter whose type
     * and lock type are both 0, then applies it, resets strength, marks it selected and returns
     * the index it settled on.
     */
    @Override
    public int selectFilter(int filterIndex, int direction) {
        Filter filter = filterAdapter.getFilter(filterIndex);
        // skip filters of a non-zero type and those still locked
        while (filter.getType() != 0 || filter.getLockType() != 0) {
            // Adding the filter count keeps the index non-negative when direction is -1; with 10
            // filters, index 0 and direction -1 give (0 - 1 + 10) % 10 = 9, and direction 1
            // from index 9 wraps to 0.
            filterIndex = (filterIndex + direction + filterAdapter.getFilterCount()) % filterAdapter.getFilterCount();
            filter = filterAdapter.getFilter(filterIndex);
        }
        // The stored index is the one reached after skipping, which may differ from the argument.
        appConfig.currentFilterIndex = filterIndex;
        ((PreEditorActivity) activity).applyFilter(filterAdapter.getFilter(filterIndex));
        // reset the filter strength
        filterView.setStrength(0.7F);
        filterAdapter.setSelectedIndex(filterIndex);

        // The first call, from initEditorViews, shows no hint; every later selection shows the
        // filter's display name.
        if (firstRun) {
            firstRun = false;
        } else {
            showHint(filterAdapter.getFilter(filterIndex).getDisplayName(), 30);
        }
        refreshVisibleFilterItems();
        return appConfig.currentFilterIndex;
    }

    // layout adjustment
    public void adjustLayout(final RectF rectF) {

        // Posted to the UI thread because it changes views and layout params and may be called
        // from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The full-screen branch runs when the image covers the whole screen height. With
                // a screen height of 1920, top 0 and bottom 1920 take this branch, while top 240
                // and bottom 1680 take the else branch.
                if(rectF.top <= 0 && rectF.bottom >= appConfig.screenHeight) {
                    CameraManager.getInstance(activity).setLightTheme(false);
                    filterAdapter.notifyDataSetChanged();
                    //layout size
                    watermarkList.getLayoutParams().height = DensityUtil.dpToPx(activity, 130);
                    if(bottomBar != null)
                        bottomBar.getLayoutParams().height = DensityUtil.dpToPx(activity, 190);
                    filterPanel.getLayoutParams().height = DensityUtil.dpToPx(activity, 105);
                    beautyLevelLayout.getLayoutParams().height = DensityUtil.dpToPx(activity, 95);

                    backButton.setImageResource(R.drawable.close_btn_white_selector);
                    filterButton.setImageResource(R.drawable.camera_filter_btn_hd_selector);
                    // The beauty icon set switches to the HD selector icons, so the later beauty
                    // click uses them too.
                    beautyIconSet = beautyLevelHdSelectorIcons;
                    beautifyButton.setImageResource(beautyIconSet[beautyLevel]);
                    
                    // transparent backgrounds
                    beautyLevelLayout.setBackgroundColor(Color.TRANSPARENT);
                    filterPanel.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    CameraManager.getInstance(activity).setLightTheme(true);
                    filterAdapter.notifyDataSetChanged();
                    // A positive top leaves space above the image, so the top bar turns white;
                    // otherwise the back button gets the white-style selector.
                    if(rectF.top > 0) {
                        topBar.setBackgroundColor(Color.WHITE);
                    } else {
                        backButton.setImageResource(R.drawable.close_btn_white_selector);
                    }
                    // Records the white background for when the bottom bar is built, and paints
                    // the bar now if it exists, since it stays null in done mode.
                    whiteBackground = rectF.bottom > 0;
                    if(rectF.bottom > 0 && bottomBar != null) {
                        bottomBar.setBackgroundColor(Color.WHITE);
                    }
                }
            }
        });
    }

}
